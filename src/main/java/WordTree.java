/*
 * Loads a packed letter tree from resources, then picks random six-letter words and finds every
 * word that can be spelled from a subset of their letters. The tree lives in parallel arrays:
 * flags[i] packs a letter index, a last-sibling bit (0x02) and a word-end bit (0x01), and nodes[i]
 * holds the index of the node's first child. release clears these arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class WordTree {
	private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";

	private String lastWord = "";
	private Vector currentWords;
	private Vector recentWords = new Vector(101);

	private int[] countsByLength;

	private byte[] treeData;
	private int pos;

	/**
	 * Zero means no children, which cannot be confused with a real child because index 0 starts
	 * the root run.
	 */
	private short[] nodes;
	private byte[] flags;
	private int nodeCount;

	private int[] letterIndex;

	public void load() throws IOException {
		loadTables();
	}

	private void loadTables() throws IOException {
		treeData = new byte[31131];
		pos = 0;
		DataInputStream input = new DataInputStream(this.getClass()
				.getResourceAsStream("/wordtree.bin"));
		input.readFully(treeData);
		input.close();

		nodes = new short[15565];
		flags = new byte[15565];
		nodeCount = 0;
		countsByLength = new int[6];

		buildTree(1);

		treeData = null;

		input = new DataInputStream(this.getClass().getResourceAsStream(
				"/letters.bin"));
		// letters.bin holds a count followed by that many ints, which randomWord reads as running
		// totals of six-letter words per starting letter.
		letterIndex = new int[input.readInt()];
		for (int i = 0; i < letterIndex.length; i++)
			letterIndex[i] = input.readInt();
		input.close();
	}

	public void release() {
		nodes = null;
		flags = null;
		nodeCount = 0;
		countsByLength = null;
		letterIndex = null;
	}

	private boolean buildTree(int level) throws IOException {
		int start = nodeCount;

		// Read all letters in this sequence
		char b;
		while (true) {
			// A run of letter bytes becomes consecutive sibling nodes; the first non-letter byte
			// ends the run, and it is '1' when the path leading to this run is itself a word.
			b = (char) treeData[pos++];

			int index = ALPHABET.indexOf(b);
			if (index != -1) {
				flags[nodeCount] = (byte) (index << 2);
				nodeCount++;
			} else
				break;
		}

		if (nodeCount > start) {
			// Terminate the sequence of bytes
			flags[nodeCount - 1] |= 0x02;

			// Process the children
			int i = start;
			while (true) {
				byte value = flags[i];
				int nodePos = nodeCount;
				// Each sibling's subtree is read depth-first from the bytes that follow; level is
				// the word length at sibling i and is tallied into countsByLength.
				boolean wordEnd = buildTree(level + 1);
				nodes[i] = nodeCount > nodePos ? (short) nodePos : (short) 0;

				if (wordEnd)
					flags[i] |= 0x01;

				if (wordEnd && level <= 6)
					countsByLength[level - 1]++;

				// Stop at where the letters end
				if ((value & 0x02) != 0)
					break;

				i++;
			}
		}

		return b == '1';
	}

	public String randomWord() {
		// Picks from the six-letter words only; fillWord counts them from 1, so index runs 1 to n.
		int index = GameMidlet.randomInt(countsByLength[5] - 1) + 1;

		// Find the last starting letter whose word count lies below 'index'
		int letterNum = 0, base = letterIndex[0];

		// Example: running totals {0, 40, 95, ...} with index 50 choose root node 1 with base 40,
		// and fillWord stops at the tenth six-letter word below it.
		for (int i = 1; i < letterIndex.length; i++) {
			if (index > letterIndex[i]) {
				letterNum = i;
				base = letterIndex[i];
			} else
				break;
		}

		char[] word = new char[6];
		fillWord(word, 0, 6, letterNum, base, index);
		return new String(word, 0, 6);
	}

	private int fillWord(char[] word, int pos, int len, int start, int n, int index) {
		char[] letters = ALPHABET.toCharArray();

		int i = start;
		while (true) {
			byte value = flags[i];

			// Letters are written at pos during a depth-first walk; the pos-- before the next
			// sibling overwrites the last letter, so word is left holding the index-th word of
			// length len.
			word[pos++] = letters[(value & 0xfc) >> 2];

			// Count complete words of the requested length
			if (pos == len) {
				if ((value & 0x01) != 0) {
					n++;
					if (n == index) {
						return n;
					}
				}
			}

			// Does this node have any children?
			int nodePos = nodes[i];
			if (nodePos != 0) {
				n = fillWord(word, pos, len, nodePos, n, index);
				if (n == index) {
					return n;
				}
			}

			// Stop at the last sibling
			if ((value & 0x02) != 0) {
				break;
			}

			pos--;
			i++;
		}

		return n;
	}

	public String nextWord() {

		// Keep picking random words until one that was not used recently
		// has at least 10 anagrams
		while (true) {
			String word = randomWord();
			// Only words outside the last 100 accepted are tried; currentWords keeps each
			// candidate's result, but lastWord is set only once a candidate has ten or more.
			if (recentWords.indexOf(word) == -1) {
				currentWords = findAnagrams(word);

				if (currentWords.size() >= 10) {
					recentWords.addElement(word);
					if (recentWords.size() > 100)
						recentWords.removeElementAt(0);

					lastWord = word;

					return word;
				}
			}
		}

	}

	public Vector findAnagrams(String word) {
		// The same word in any letter case returns the cached vector itself rather than a new one.
		if (currentWords == null
				|| !lastWord.toLowerCase().equals(word.toLowerCase())) {
			Vector foundWords = new Vector();

			collectAnagrams(foundWords, word.toCharArray(), 0, 0);

			return foundWords;
		} else
			return currentWords;
	}

	private void collectAnagrams(Vector foundWords, char[] word, int pos,
			int nodePos) {
		for (int j = pos; j < 6; j++) {
			int i = nodePos;
			char c = word[j];
			// Each distinct letter is tried once per position, so repeated letters give no
			// duplicate words; the letter is swapped into pos, recorded if its node ends a word,
			// searched deeper, then swapped back.
			if (indexOfChar(word, pos, c) == j) {
				while (true) {
					byte value = flags[i];
					if (letterAt(value) == c) {
						short nextPos = nodes[i];

						word[j] = word[pos];
						word[pos] = c;

						if ((value & 0x01) != 0) {
							foundWords.addElement(new String(word, 0, pos + 1));
						}

						if (nextPos != 0) {
							collectAnagrams(foundWords, word, pos + 1, nextPos);
						}

						word[pos] = word[j];
						word[j] = c;

						break;
					} else if ((value & 0x02) != 0) {
						break;
					}

					i++;
				}
			}
		}
	}

	private int indexOfChar(char[] word, int pos, char letter) {
		for (int i = pos; i < word.length; i++) {
			if (word[i] == letter)
				return i;
		}
		return -1;
	}

	private char letterAt(int c) {
		return ALPHABET.charAt((c & 0xfc) >> 2);
	}

}
