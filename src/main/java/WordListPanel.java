/*
 * Shows a list of hidden words as rows of letter tiles, grouped by length, and reveals a word's
 * tiles once submitGuess matches it. Words are stored lowercase until found and uppercase after,
 * so the case of the first letter records whether a word is solved. setWords sorts the words and
 * runs a layout-only pass to count rows. paint then draws from scrollOffset and adds a scroll bar
 * when the rows overflow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WordListPanel extends Widget {
	private Image blankImage, letterImage;
	private int cellWidth, cellHeight;
	private Vector words;
	private Vector wordOffsets;
	private int solvedCount;
	private boolean revealAll;
	private int scrollOffset;
	private int rowCount;

	public WordListPanel(Image blankImage, Image letterImage, int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		this.blankImage = blankImage;
		this.letterImage = letterImage;
		// Each tile image is a strip of 27 equal cells: cell 0 is drawn for a hidden letter and
		// cell k+1 for the k-th letter of the alphabet.
		this.cellWidth = blankImage.getWidth() / 27;
		this.cellHeight = blankImage.getHeight();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		scrollOffset = 0;
	}

	public void scrollUp() {
		if (rowCount <= visibleRowCount())
			return;

		scrollOffset = Math.max(scrollOffset - 1, 0);
		markDirty();
	}

	public void scrollDown() {
		if (rowCount <= visibleRowCount())
			return;

		scrollOffset = Math.min(scrollOffset + 1, rowCount - visibleRowCount());
		markDirty();
	}

	private int visibleRowCount() {
		// Uses the largest row pitch, which is the cell plus one pixel of spacing plus the
		// two-pixel gap between length groups: height 60 with 10-pixel cells gives 60 / 13 = 4
		// rows.
		return height / (cellHeight + 2 + 1);
	}

	/**
	 * Matching ignores case: returns -1 if the word was already found, 1 if it is newly found and
	 * marked solved, and 0 if it is not in the list.
	 */
	public int submitGuess(String guess) {
		String word = guess.toUpperCase();

		int index = words.indexOf(word);
		if (index != -1) // Already found
			return -1;

		word = guess.toLowerCase();

		index = words.indexOf(word);
		if (index != -1) {
			words.setElementAt(word.toUpperCase(), index);
			solvedCount++;

			markDirty();

			return 1;
		}

		return 0;
	}

	public boolean isSolved() {
		return solvedCount == words.size();
	}

	public void revealAllLetters() {
		revealAll = true;
		markDirty();
	}

	public int getWordCount() {
		if (words == null)
			return 0;
		else
			return words.size();
	}

	public void setWords(Vector words) {
		// Sort them by length
		int[] counts = new int[6];

		solvedCount = 0;
		revealAll = false;

		this.words = new Vector(words.size());
		for (int i = 0; i < words.size(); i++) {
			String word = (String) words.elementAt(i);

			int pos = 0;
			for (int j = 0; j < word.length(); j++) {
				// counts[j] holds how many words of length j+1 are already placed, so pos lands
				// after every word no longer than this one, keeping input order within a length:
				// with two 3-letter words and one 4-letter word placed, a new 3-letter word goes
				// in at 2. Word lengths must be 1 to 6 to index counts.
				pos += counts[j];
			}

			this.words.insertElementAt(word, pos);

			counts[word.length() - 1]++;
		}

		wordOffsets = new Vector(this.words.size());
		for (int i = 0; i < this.words.size(); i++) {
			String word = (String) this.words.elementAt(i);

			short[] offsets = new short[word.length()];
			for (int j = 0; j < word.length(); j++) {
				offsets[j] = (short) (("abcdefghijklmnopqrstuvwxyz".indexOf(word.charAt(j)) + 1) * cellWidth);
			}

			wordOffsets.addElement(offsets);
		}

		markDirty();

		scrollOffset = 0;

		// A dry run with no Graphics only computes rowCount.
		drawWords(null, 0);
	}

	public void paint(Graphics g) {
		if (!visible)
			return;

		// Remember the current clip
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// drawWords sets a new clip for every tile, which is why the clip is saved around this
		// call.
		drawWords(g, scrollOffset);

		// Restore the clip
		g.setClip(clipX, clipY, clipWidth, clipHeight);

		if (rowCount > visibleRowCount()) {
			// Draw the scroll bar
			int scrollRange = rowCount - visibleRowCount() + 1;

			int scrollHeight = (height - 8);
			// Worked example: 6 rows with 4 visible give 3 scroll positions, so on a 60-pixel
			// panel the thumb is 52 / 3 = 17 pixels tall.
			int thumbHeight = scrollHeight / scrollRange;
			int thumbY = scrollHeight * scrollOffset / scrollRange;

			g.setColor(0xffffff);
			// Three-line arrow shapes at the top and bottom of the right edge bracket the thumb
			// track.
			g.drawLine(x + width - 3, y, x + width - 3, y);
			g.drawLine(x + width - 4, y + 1, x + width - 2, y + 1);
			g.drawLine(x + width - 5, y + 2, x + width - 1, y + 2);

			g.drawLine(x + width - 3, y + height - 1, x + width - 3, y + height - 1);
			g.drawLine(x + width - 4, y + height - 2, x + width - 2, y + height - 2);
			g.drawLine(x + width - 5, y + height - 3, x + width - 1, y + height - 3);

			g.fillRect(x + width - 5, y + 4 + thumbY, 5, thumbHeight);
		}
	}

	private void drawWords(Graphics g, int scrollOffset) {
		if (words == null)
			return;

		int groupGap = 2;
		int x = this.x, y = this.y;
		// Keeps the rightmost 6 pixels free of tiles for the scroll bar.
		final int maxX = width - 5 - 1;

		int lastLength = 0;

		final int cellTotalWidth = cellWidth + 1;
		final int cellTotalHeight = cellHeight + 1;

		int row = 0;

		for (int i = 0; i < words.size(); i++) {
			String word = (String) words.elementAt(i);
			int len = word.length();

			boolean upperCase = Character.isUpperCase(word.charAt(0));

			final short[] offsets = (short[]) wordOffsets.elementAt(i);

			if (i > 0 && len != lastLength) {
				// Start a new row for each word length
				x = this.x;
				y += cellTotalHeight + groupGap;
				row++;
			}

			lastLength = len;

			// Check that the word will fit on this row
			if (x + cellTotalWidth * len > this.x + maxX) {
				x = this.x;
				y += cellTotalHeight;
				row++;
			}

			// Are we skipping this word because of scrolling?
			if (row <= scrollOffset)
				y = this.y;
			else if (g != null && y - this.y + cellHeight > height)
				return;

			// Rows up to scrollOffset all restart at the top, and only the row equal to
			// scrollOffset is drawn there, so later rows stack below it; while painting, the first
			// row whose bottom would pass the panel ends the pass.
			if (g != null && row >= scrollOffset) {
				if (upperCase || revealAll) {
					Image img = upperCase ? blankImage : letterImage;

					for (int j = 0; j < len; j++) {
						g.setClip(x, y, cellWidth, cellHeight);
						g.drawImage(img, x - offsets[j], y, Graphics.TOP | Graphics.LEFT);

						x += cellTotalWidth;
					}
				} else {
					for (int j = 0; j < len; j++) {
						g.setClip(x, y, cellWidth, cellHeight);
						g.drawImage(blankImage, x, y, Graphics.TOP | Graphics.LEFT);
						x += cellTotalWidth;
					}
				}
			} else
				x += cellTotalWidth * len;

			x += 2;
		}

		if (g == null) {
			// rowCount stays 0 when everything fits, which turns scrolling off.
			if (y - this.y + cellHeight <= height)
				rowCount = 0;
			else
				rowCount = row + 1;
		}
	}
}
