/*
 * Checks GameData's storage rules on the RMS of an emulated MIDlet. start waits for the main menu,
 * so the MIDlet is running first. The tests assume an empty RMS, and two of them assert this at
 * the start.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** GameData's rules, on the RMS of a MIDlet started in MicroEmulator. */
public class GameDataTest extends PhoneTest {
	/**
	 * Only the session and score methods need an instance; all data is static.
	 */
	private final GameData data = new GameData();

	@Before
	public void start() throws Exception {
		phone.waitFor("Play");
	}

	@Test
	public void rankingKeepsTheFiveBestTotalsBestFirst() {
		assertNull(GameData.getRecords());
		GameData.enterName("ANA");
		GameData.enterName("BOB");
		int[] ana = { 50, 120, 30 };
		int[] bob = { 90, 200, 10, 70 };
		for (int i = 0; i < ana.length; i++) {
			data.markPlayed(0, ana[i]);
		}
		for (int i = 0; i < bob.length; i++) {
			data.markPlayed(1, bob[i]);
		}
		int[][] rows = GameData.getRecords();
		// ANA's 30 and BOB's 10 fall outside the five, and equal totals never occur here.
		assertArrayEquals(new int[][] { { 2, 200 }, { 1, 120 }, { 2, 90 }, { 2, 70 }, { 1, 50 } }, rows);
		// ANA is index 0, id 1, and holds 50 in the fifth row; 30 is not ranked, and BOB never
		// scored 50.
		assertTrue(GameData.isLevelWon(0, 50));
		assertFalse(GameData.isLevelWon(0, 30));
		assertFalse(GameData.isLevelWon(1, 50));
	}

	@Test
	public void personalBestMustBeatEveryEarlierTotal() {
		GameData.enterName("ANA");
		data.markPlayed(0, 100);
		assertTrue(data.isBestScore(0, 100));
		data.markPlayed(0, 80);
		assertFalse(data.isBestScore(0, 80));
		data.markPlayed(0, 100);
		// Equal to the earlier 100, so it is not a best.
		assertFalse(data.isBestScore(0, 100));
		data.markPlayed(0, 101);
		assertTrue(data.isBestScore(0, 101));
	}

	@Test
	public void deletingAPlayerMovesTheLaterOnesUp() {
		GameData.enterName("ANA");
		GameData.enterName("BOB");
		GameData.enterName("CID");
		data.recordScore(1, 1, 2, 3);
		// Reaction gets 3 + 30, memory 2 + 20 and arith 1 + 10, giving {33, 22, 11} below.
		data.recordScore(1, 10, 20, 30);
		// Eleven totals, so getRecords(2) shows only the last nine.
		for (int i = 1; i <= 11; i++) {
			data.markPlayed(2, i * 10);
		}
		// Removing ANA makes BOB id 1 and CID id 2, so each later check uses the shifted ids.
		data.markLevel(0);
		assertArrayEquals(new String[] { "BOB", "CID" }, GameData.getNames());
		assertArrayEquals(new long[] { 33, 22, 11 }, GameData.getRecords2(1));
		assertArrayEquals(new int[] { 30, 40, 50, 60, 70, 80, 90, 100, 110 }, GameData.getRecords(2));
		assertArrayEquals(new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1 }, GameData.getRecords(1));
		assertEquals(2, GameData.getRecords()[0][0]);
		data.markLevel(0);
		// The two remaining players are removed one by one, and an empty list reads as null.
		data.markLevel(0);
		assertNull(GameData.getNames());
	}

	@Test
	public void savedSessionLoadsUntilReset() {
		BrainCanvas canvas = phone.canvas;
		assertFalse(data.loadGame(canvas));
		canvas.selIndex = 2;
		canvas.playerName = "ANA";
		canvas.phase = 2;
		canvas.roundIndex = 3;
		canvas.correctCount = 1;
		canvas.arithScore = 40;
		canvas.memoryScore = 50;
		canvas.reactionScore = 60;
		data.saveGame(canvas);
		// Overwriting the fields shows that loadGame really restores them.
		canvas.selIndex = 0;
		canvas.playerName = null;
		canvas.phase = 1;
		canvas.roundIndex = 0;
		canvas.correctCount = 0;
		canvas.arithScore = 0;
		canvas.memoryScore = 0;
		canvas.reactionScore = 0;
		assertTrue(data.loadGame(canvas));
		assertEquals(2, canvas.selIndex);
		assertEquals("ANA", canvas.playerName);
		assertEquals(2, canvas.phase);
		assertEquals(3, canvas.roundIndex);
		assertEquals(1, canvas.correctCount);
		assertEquals(40, canvas.arithScore);
		assertEquals(50, canvas.memoryScore);
		assertEquals(60, canvas.reactionScore);
		GameData.reset();
		assertFalse(data.loadGame(canvas));
	}
}
