/*
 * Drives the running MIDlet end to end by key codes and checks the game's private fields through
 * Phone.get. Each test starts from Phone.restart, which empties the record store and lands on the
 * main menu with New Game focused. The spell and guess helpers pick rack balls by digit key.
 * runOutOfTime pushes elapsedMillis past the limit, so the game loop ends the round on its next
 * tick.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, through the running MIDlet, driven by keys. */
public class TwistMainTest {
	/**
	 * These must equal the numbers TwistMain keeps in its state field, or the awaits on state
	 * never succeed.
	 */
	private static final int INIT = 0, PLAYING = 1, ROUND_WON = 2, GAME_OVER = 3;

	private TwistMain game;

	@Before
	public void start() throws Exception {
		game = Phone.restart();
	}

	private int state() {
		return ((Integer) Phone.get(game, "state")).intValue();
	}

	private int score() {
		return ((Integer) Phone.get(game, "score")).intValue();
	}

	/**
	 * Returns -1 while the popup is hidden. The tests expect frame 0 after a miss, 1 when every
	 * answer is found, 2 for the longest word, 3 for a repeat, 4 at time up, 5 for the in-round
	 * confirm dialog and 6 for the reset question.
	 */
	private int popupFrame() {
		AnimatedSprite popup = (AnimatedSprite) Phone.item("ITEM_POPUP");
		return popup.isEnabled() ? popup.getFrame() : -1;
	}

	private Vector answers() {
		return (Vector) Phone.get(Phone.item("ITEM_WORD_LIST"), "words");
	}

	/**
	 * Ball frame 1 is 'a', so frame 3 gives 'c'.
	 */
	private static char letter(Widget ball) {
		return (char) ('a' + ((AnimatedSprite) ball).getFrame() - 1);
	}

	/**
	 * Sorting the letters lets two racks be compared regardless of their order.
	 */
	private static String sorted(String s) {
		char[] c = s.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	/** Waits for a round that startRound has laid out. */
	private void awaitRound() throws Exception {
		// The Enter button showing marks the end of the round's layout. The short sleep lets the
		// loop finish the switch before keys come, as Phone.awaitSwitch does.
		Phone.await(() -> state() == PLAYING && !Phone.item("ITEM_STATIC_LOADING").isEnabled()
				&& Phone.item("ITEM_BTN_ENTER").isEnabled());
		Thread.sleep(50);
	}

	/** New Game from the main menu, with New Game focused. */
	private void newRound() throws Exception {
		Phone.press(Phone.SELECT);
		awaitRound();
	}

	/** Picks the rack balls that spell word, by the digit keys of their positions. */
	private void spell(String word) throws Exception {
		// The rack is read again for each letter because a picked ball leaves its slot null. The
		// first slot holding the letter is used.
		for (int i = 0; i < word.length(); i++) {
			Widget[] rack = (Widget[]) Phone.get(game, "letterSlots");
			int k = 0;
			while (rack[k] == null || letter(rack[k]) != word.charAt(i))
				k++;
			// Slot k is key '1' + k, so a letter in the third slot is picked with '3'.
			Phone.press('1' + k);
		}
	}

	private void guess(String word) throws Exception {
		spell(word);
		Phone.press('#');
	}

	/**
	 * timeLimit is in seconds; for example, a limit of 150 sets elapsedMillis to 151000, one
	 * second past it.
	 */
	private void runOutOfTime() throws Exception {
		int limit = ((Integer) Phone.get(game, "timeLimit")).intValue();
		Phone.set(game, "elapsedMillis", Long.valueOf(limit * 1000L + 1000));
	}

	@Test
	public void startShowsMainMenuWithNewGameFocused() {
		assertTrue(Phone.item("ITEM_MENU_NEW").isEnabled());
		assertTrue(game.isFocused(Phone.item("ITEM_MENU_NEW")));
		assertFalse(Phone.item("ITEM_MENU_RESUME").isEnabled());

		// The text is drawn in the dark colour, its shadow one pixel lower in white.
		Image screen = Image.createImage(128, 128);
		Graphics g = screen.getGraphics();
		g.setColor(0x808080);
		g.fillRect(0, 0, 128, 128);
		Phone.item("ITEM_MENU_NEW").paint(g);
		int[] pixels = new int[128 * 128];
		screen.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		// Scanning from both ends finds the first and last non-grey pixels. The topmost must be
		// the black text and the bottommost its white shadow.
		int top = 0, bottom = pixels.length - 1;
		while ((pixels[top] & 0xFFFFFF) == 0x808080)
			top++;
		while ((pixels[bottom] & 0xFFFFFF) == 0x808080)
			bottom--;
		assertEquals(0, pixels[top] & 0xFFFFFF);
		assertEquals(0xFFFFFF, pixels[bottom] & 0xFFFFFF);
	}

	@Test
	public void newGameDealsSixLettersWhoseAnswersSetTheClock() throws Exception {
		newRound();
		final String letters = game.currentLetters();
		assertEquals(6, letters.length());
		Vector answers = answers();
		assertTrue(answers.size() >= 10);
		for (int i = 0; i < answers.size(); i++) {
			// Each matched letter is deleted from the copy, so no rack letter can serve twice in
			// one answer.
			StringBuffer left = new StringBuffer(letters);
			String word = (String) answers.elementAt(i);
			for (int j = 0; j < word.length(); j++) {
				int at = left.toString().indexOf(word.charAt(j));
				assertTrue(word + " from " + letters, at >= 0);
				left.deleteCharAt(at);
			}
		}
		// The limit is 60 seconds plus 10 for each answer, and one second is then spent. For
		// example, 12 answers give 180, so the clock shows 179.
		final int shown = 60 + 10 * answers.size() - 1;
		Phone.set(game, "elapsedMillis", Long.valueOf(1000));
		Phone.await(() -> ((NumberText) Phone.item("ITEM_MINUTES")).getValue() * 60
				+ ((NumberText) Phone.item("ITEM_SECONDS")).getValue() == shown);
	}

	@Test
	public void guessScoresRightWordsAndRejectsOthers() throws Exception {
		newRound();
		// Enter with nothing picked must neither show a popup nor score.
		Phone.press('#');
		assertEquals(-1, popupFrame());
		assertEquals(0, score());

		String word = (String) answers().elementAt(0);
		guess(word);
		// A word scores 10 times its length squared, so a four-letter word gives 160. The rack is
		// emptied after the guess.
		assertEquals(10 * word.length() * word.length(), score());
		assertEquals(0, (int) (Integer) Phone.get(game, "pickedCount"));

		guess(word);
		assertEquals(3, popupFrame());

		String letters = game.currentLetters();
		String wrong = null;
		// Tries ordered triples of distinct rack positions until one spells no answer in either
		// case. Both cases are checked because the list holds found words in upper case.
		for (int a = 0; wrong == null; a++)
			for (int b = 0; b < 6 && wrong == null; b++)
				for (int c = 0; c < 6 && wrong == null; c++) {
					String w = "" + letters.charAt(a) + letters.charAt(b) + letters.charAt(c);
					if (a != b && b != c && a != c && !answers().contains(w) && !answers().contains(w.toUpperCase()))
						wrong = w;
				}
		guess(wrong);
		assertEquals(0, popupFrame());
		assertEquals(10 * word.length() * word.length(), score());
	}

	@Test
	public void longestWordWinsTheRoundAndEveryAnswerEndsItAtOnce() throws Exception {
		newRound();
		// currentWord is the six-letter word: 10 × 6 × 6 = 360, plus 2000 for finding it.
		guess((String) Phone.get(game, "currentWord"));
		assertEquals(360 + 2000, score());
		assertEquals(2, popupFrame());

		// Because the six-letter word was found, time up gives ROUND_WON rather than GAME_OVER.
		// SELECT then deals a new round and keeps the score.
		runOutOfTime();
		Phone.await(() -> state() == ROUND_WON);
		assertTrue(Phone.item("ITEM_WORD_LIST").isEnabled());
		Phone.press(Phone.SELECT);
		awaitRound();
		assertEquals(360 + 2000, score());

		Vector answers = answers();
		// State is checked before each guess, so the round must stay open until the last answer,
		// which ends it at once with frame 1.
		for (int i = 0; i < answers.size(); i++) {
			assertEquals(PLAYING, state());
			guess((String) answers.elementAt(i));
		}
		assertEquals(ROUND_WON, state());
		assertEquals(1, popupFrame());
	}

	@Test
	public void rackKeysTwistClearAndSpellTheLastWord() throws Exception {
		newRound();
		String before = game.currentLetters();
		// '*' twists the rack into a new order of the same letters.
		Phone.press('*');
		assertNotEquals(before, game.currentLetters());
		assertEquals(sorted(before), sorted(game.currentLetters()));

		Widget second = ((Widget[]) Phone.get(game, "letterSlots"))[1];
		// '1' and '2' pick two balls and '7' puts back the last one picked, leaving one picked and
		// the second ball back in the rack.
		Phone.press('1', '2', '7');
		assertEquals(1, (int) (Integer) Phone.get(game, "pickedCount"));
		assertTrue(Arrays.asList((Widget[]) Phone.get(game, "letterSlots")).contains(second));

		// '7' again empties the pick. After the guess, '9' spells the last word again into
		// pickedTiles.
		Phone.press('7');
		String word = (String) answers().elementAt(0);
		guess(word);
		Phone.press('9');
		Widget[] picked = (Widget[]) Phone.get(game, "pickedTiles");
		String spelled = "";
		for (int i = 0; i < word.length(); i++)
			spelled += letter(picked[i]);
		assertEquals(word, spelled);

		// The replacement tree deals "stone" with itself as its only answer, so the next round has
		// five letters.
		Phone.set(game, "wordList", new WordTree() {
			public String nextWord() {
				return "stone";
			}

			public Vector findAnagrams(String word) {
				return new Vector(Arrays.asList(word));
			}
		});
		// Opens the in-round menu, moves down one entry and confirms twice, which awaitRound shows
		// starts a round.
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT, Phone.SELECT);
		awaitRound();
		assertEquals(5, game.currentLetters().length());
		// With only five slots, '6' has no ball to pick.
		Phone.press('6');
		assertEquals(0, (int) (Integer) Phone.get(game, "pickedCount"));
	}

	@Test
	public void wordListShowsGuessesScrollsAndCloses() throws Exception {
		// This seed deals a word with 36 answers, more than the list shows at once.
		Phone.set(GameMidlet.class, "random", new Random(6));
		newRound();
		String word = (String) answers().elementAt(0);
		guess(word);
		// '0' opens the word list, where the guessed word appears in upper case. DOWN and UP move
		// scrollOffset by one, and SELECT closes the list and brings back the Enter button.
		Phone.press('0');
		Widget list = Phone.item("ITEM_WORD_LIST");
		assertTrue(list.isEnabled());
		assertTrue(answers().contains(word.toUpperCase()));
		Phone.press(Phone.DOWN);
		assertEquals(1, (int) (Integer) Phone.get(list, "scrollOffset"));
		Phone.press(Phone.UP);
		assertEquals(0, (int) (Integer) Phone.get(list, "scrollOffset"));
		Phone.press(Phone.SELECT);
		assertFalse(list.isEnabled());
		assertTrue(Phone.item("ITEM_BTN_ENTER").isEnabled());
	}

	@Test
	public void timeUpEntersInitialsForAQualifyingScoreOrRevealsTheAnswers() throws Exception {
		newRound();
		guess((String) answers().elementAt(0));
		// The score is kept to check that the scoreboard row holds it.
		int score = score();
		runOutOfTime();
		Phone.await(() -> state() == GAME_OVER && popupFrame() == 4);
		final HighScores board = (HighScores) Phone.item("ITEM_SCOREBOARD");
		// Board state 1 is initials entry. DOWN turns the first letter to B, and the three SELECTs
		// step through the letters and commit, returning the board to state 0.
		Phone.await(() -> board.isEnabled() && board.getState() == 1);
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.SELECT);
		assertEquals(0, board.getState());
		assertEquals("BAA", ((String[]) Phone.get(board, "names"))[0]);
		assertEquals(score, ((int[]) Phone.get(board, "scores"))[0]);
		// SOFT_LEFT closes the board onto the word list, and SELECT there goes back to the menu in
		// INIT.
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(board.isEnabled());
		assertTrue(Phone.item("ITEM_WORD_LIST").isEnabled());
		Phone.press(Phone.SELECT);
		assertEquals(INIT, state());
		assertTrue(Phone.item("ITEM_MENU_NEW").isEnabled());

		// A round with no guesses scores 0, which never qualifies, so the board stays hidden and
		// the list reveals every answer.
		newRound();
		runOutOfTime();
		Phone.await(() -> state() == GAME_OVER && popupFrame() == 4);
		Phone.await(() -> Phone.item("ITEM_WORD_LIST").isEnabled());
		assertFalse(board.isEnabled());
		assertTrue((Boolean) Phone.get(Phone.item("ITEM_WORD_LIST"), "revealAll"));
		Phone.press(Phone.SELECT);
		assertTrue(Phone.item("ITEM_MENU_NEW").isEnabled());
	}

	@Test
	public void highScoresOpenFromTheMenuAndResetOnlyOnYes() throws Exception {
		// A 500 row is put in directly, and DOWN, SELECT from the menu opens the table.
		HighScores board = (HighScores) Phone.item("ITEM_SCOREBOARD");
		board.startEntry(500);
		board.insertScore();
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertTrue(board.isEnabled());
		// SOFT_RIGHT asks about a reset, with frame 6, and a second SOFT_RIGHT declines, keeping
		// 500. SOFT_RIGHT then SOFT_LEFT confirms, which clears the top row to 0.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(6, popupFrame());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(-1, popupFrame());
		assertEquals(500, ((int[]) Phone.get(board, "scores"))[0]);
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		assertEquals(0, ((int[]) Phone.get(board, "scores"))[0]);
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(board.isEnabled());
		assertTrue(Phone.item("ITEM_MENU_NEW").isEnabled());
	}

	@Test
	public void optionsSwitchSoundAndVibration() throws Exception {
		// The third menu entry opens the options with Sound focused. Each SELECT flips the setting
		// and its label, and the third option returns to the menu with Options focused.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		Label sound = (Label) Phone.item("ITEM_OPTION_SOUND");
		assertTrue(game.isFocused(sound));
		Phone.press(Phone.SELECT);
		assertFalse(GameCanvas.isSoundEnabled());
		assertEquals("Sound: Off", sound.text);
		Phone.press(Phone.SELECT);
		assertTrue(GameCanvas.isSoundEnabled());
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertFalse(GameCanvas.isVibraEnabled());
		assertEquals("Vibration: Off", ((Label) Phone.item("ITEM_OPTION_VIBRA")).text);
		Phone.press(Phone.SELECT);
		assertTrue(GameCanvas.isVibraEnabled());
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertFalse(sound.isEnabled());
		assertTrue(game.isFocused(Phone.item("ITEM_MENU_OPTIONS")));
	}

	@Test
	public void helpAndAboutOpenScrollAndClose() throws Exception {
		// Two DOWNs reach Options. Each pass presses DOWN once more, so the first pass opens Help
		// and the second, coming back with Help still focused, opens About.
		Phone.press(Phone.DOWN, Phone.DOWN);
		String[] titles = { "Help", "About" };
		for (int i = 0; i < titles.length; i++) {
			Phone.press(Phone.DOWN, Phone.SELECT);
			Phone.awaitSwitch(() -> game.currentScreen instanceof TextScreen);
			final TextScreen page = (TextScreen) game.currentScreen;
			assertEquals(titles[i], Phone.get(page, "title"));
			Phone.press(Phone.DOWN);
			// One DOWN moves the page two lines.
			assertEquals(2, (int) (Integer) Phone.get(page, "scrollTop"));
			Phone.press(Phone.UP);
			assertEquals(0, (int) (Integer) Phone.get(page, "scrollTop"));
			Phone.press(Phone.SOFT_LEFT);
			Phone.awaitSwitch(() -> game.currentScreen == game);
			assertTrue(Phone.item("ITEM_MENU_NEW").isEnabled());
		}
	}

	@Test
	public void inRoundMenuStopsTheClockAndAsksBeforeNewGameOrExit() throws Exception {
		newRound();
		// SOFT_RIGHT opens the in-round menu on Resume. elapsedMillis must not move while it
		// shows, and SELECT resumes.
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(game.isFocused(Phone.item("ITEM_MENU_RESUME")));
		long elapsed = ((Long) Phone.get(game, "elapsedMillis")).longValue();
		Thread.sleep(300);
		assertEquals(elapsed, ((Long) Phone.get(game, "elapsedMillis")).longValue());
		Phone.press(Phone.SELECT);
		assertFalse(Phone.item("ITEM_MENU_NEW").isEnabled());
		assertTrue(Phone.item("ITEM_BTN_ENTER").isEnabled());

		// The word is kept to show that confirming New Game deals a different one.
		final Object word = Phone.get(game, "currentWord");
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
		assertEquals(5, popupFrame());
		// The dialog paints its own frame of the popup sheet, also after a round reloaded it.
		Widget popup = Phone.item("ITEM_POPUP");
		Image screen = Image.createImage(128, 128);
		popup.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, popup.x + 1, popup.y + 1, 1, 1);
		assertNotEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(-1, popupFrame());
		assertTrue(Phone.item("ITEM_MENU_NEW").isEnabled());
		Phone.press(Phone.SELECT, Phone.SELECT);
		awaitRound();
		assertNotEquals(word, Phone.get(game, "currentWord"));

		// UP from Resume reaches the entry that asks before exiting. SOFT_RIGHT at its dialog
		// leaves the round playing, while SELECT then SOFT_LEFT ends the MIDlet.
		Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.SELECT);
		assertEquals(5, popupFrame());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(PLAYING, state());
		Phone.press(Phone.SELECT, Phone.SOFT_LEFT);
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() != game);
	}

	@Test
	public void exitSavesOptionsAndScoresForTheNextStart() throws Exception {
		HighScores board = (HighScores) Phone.item("ITEM_SCOREBOARD");
		board.startEntry(700);
		board.insertScore();
		// Opens Options, switches Sound off and leaves, then takes the fourth menu entry to exit.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.SOFT_RIGHT);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() != game);
		// Sound is set on again in memory, so the next start can only show it off by reading the
		// record store that Phone.start keeps.
		GameCanvas.setSoundEnabled(true);

		game = Phone.start();
		assertFalse(GameCanvas.isSoundEnabled());
		assertEquals("Sound: Off", ((Label) Phone.item("ITEM_OPTION_SOUND")).text);
		assertEquals(700, ((int[]) Phone.get(Phone.item("ITEM_SCOREBOARD"), "scores"))[0]);
	}

	@Test
	public void pausedTimeDoesNotCountAgainstTheClock() throws Exception {
		newRound();
		long elapsed = ((Long) Phone.get(game, "elapsedMillis")).longValue();
		// One second spent paused must add well under a second to elapsedMillis.
		game.pauseApp();
		Thread.sleep(1000);
		game.startApp();
		Thread.sleep(100);
		assertTrue(((Long) Phone.get(game, "elapsedMillis")).longValue() - elapsed < 500);
	}
}
