/*
 * Checks WordListPanel's word order and guess results on panels built over blank 189-by-9 images.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class WordListPanelTest {
	private WordListPanel panel;

	@BeforeClass
	public static void phone() throws Exception {
		Phone.running();
	}

	private void deal(String... words) {
		Image strip = Image.createImage(189, 9);
		panel = new WordListPanel(strip, strip, 2, 21, 124, 74);
		panel.setWords(new Vector(Arrays.asList(words)));
	}

	@Test
	public void wordsAreKeptByLengthThenInTheOrderGiven() {
		// Shorter words come first, and words of one length keep their given order, so "tone"
		// stays before "note".
		deal("stone", "tone", "not", "tones", "ten", "one", "note");
		assertEquals(Arrays.asList("not", "ten", "one", "tone", "note", "stone", "tones"),
				Phone.get(panel, "words"));
	}

	@Test
	public void submitGuessFindsRepeatsAndMissesUntilSolved() {
		deal("not", "ten");
		// A new answer gives 1, a repeat -1 and a non-answer 0. The panel is solved only once
		// every word is found.
		assertEquals(1, panel.submitGuess("ten"));
		assertEquals(-1, panel.submitGuess("ten"));
		assertEquals(0, panel.submitGuess("net"));
		assertFalse(panel.isSolved());
		assertEquals(1, panel.submitGuess("not"));
		assertTrue(panel.isSolved());
	}
}
