/*
 * Loads the dictionary before each test and checks the anagram search and the words that nextWord
 * deals.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class WordTreeTest {
	private WordTree tree = new WordTree();

	@Before
	public void load() throws Exception {
		tree.load();
	}

	@Test
	public void findAnagramsGivesEachWordOfTheLettersOnce() {
		// The result is sorted so that only its contents count: every word from the letters of
		// "garden", each once.
		List found = new ArrayList(tree.findAnagrams("garden"));
		Collections.sort(found);
		assertEquals(Arrays.asList("age", "aged", "and", "anger", "are", "danger", "dare", "dear", "drag", "ear",
				"earn", "end", "era", "garden", "gear", "grade", "grand", "near", "rag", "rage", "ran", "rang",
				"range", "ranged", "read", "red", "rend"), found);
	}

	@Test
	public void nextWordHasSixLettersTenAnswersAndNoRepeatInAHundred() {
		Set seen = new HashSet();
		// Over 100 draws, each word has six letters and at least ten answers, including itself,
		// and none comes twice.
		for (int i = 0; i < 100; i++) {
			String word = tree.nextWord();
			assertEquals(6, word.length());
			assertTrue(tree.findAnagrams(word).size() >= 10);
			assertTrue(tree.findAnagrams(word).contains(word));
			assertTrue(word, seen.add(word));
		}
	}
}
