/*
 * Checks three things about the high-score table: which scores qualify, where a new row lands, and
 * that read gives back what write wrote. Each test gets a fresh 128-by-121 board. Scores go in
 * through the enter helper, and the private names and scores arrays are read back with Phone.get.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoresTest {
	private HighScores board;

	@BeforeClass
	public static void phone() throws Exception {
		// HighScores needs MicroEmulator's device, so the MIDlet is started once before any board
		// is built.
		Phone.running();
	}

	@Before
	public void emptyTable() {
		board = new HighScores(128, 121);
	}

	/**
	 * The initials are set before startEntry, and insertScore then commits the row with them.
	 */
	private void enter(String initials, int score) {
		board.setInitials(initials);
		board.startEntry(score);
		board.insertScore();
	}

	private String[] names() {
		return (String[]) Phone.get(board, "names");
	}

	@Test
	public void qualifiesOnlyAboveTheLowestRow() {
		// On an empty board 0 is rejected but 1 qualifies, so a score must beat the lowest row
		// strictly; after eight rows of 100, 100 fails and 101 passes.
		assertFalse(board.qualifies(0));
		assertTrue(board.qualifies(1));
		for (int i = 0; i < 8; i++)
			enter("TOP", 100);
		assertFalse(board.qualifies(100));
		assertTrue(board.qualifies(101));
	}

	@Test
	public void insertScoreKeepsOlderTiesAboveAndDropsTheLastRow() {
		// Ties keep the older row above, so ONE stays over TWO. LOW at 0 lands below the AAA rows
		// already there, in the last row, and NEG at -5 falls off the eight rows.
		enter("ONE", 500);
		enter("TWO", 500);
		enter("LOW", 0);
		enter("NEG", -5);
		assertEquals("ONE", names()[0]);
		assertEquals("TWO", names()[1]);
		assertEquals("AAA", names()[6]);
		assertEquals("LOW", names()[7]);
		assertEquals(8, board.getCount());
	}

	@Test
	public void readGivesBackWhatWriteWrote() throws Exception {
		enter("ABC", 1234);
		// The table is written to bytes and read into a new board, so the values can only have
		// come through the stream.
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		board.write(new DataOutputStream(written));
		board = new HighScores(128, 121);
		board.read(new DataInputStream(new ByteArrayInputStream(written.toByteArray())));
		assertEquals("ABC", board.getInitials());
		assertEquals("ABC", names()[0]);
		assertEquals(1234, ((int[]) Phone.get(board, "scores"))[0]);
	}
}
