package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Sessions for a stored player, pause and resume, and a session left and taken up again. */
public class SessionTest extends PhoneTest {

	@Before
	public void start() throws Exception {
		GameData.enterName("ANA");
	}

	/** Play, Session, Choose player, ANA, and OK on the welcome. */
	private GameScreen startSession() throws Exception {
		phone.choose("Play", 0);
		phone.choose("Session", 1);
		phone.choose("Choose", 1);
		phone.choose("ANA", 0);
		phone.waitFor("ANA, press OK to");
		phone.press('5');
		return phone.waitForGame();
	}

	@Test
	public void twoSkippedExercisesEndTheSessionAndItsTotalIsStored() throws Exception {
		GameScreen game = startSession();
		long[] areas = new long[3];
		for (int round = 0; round < 6; round++) {
			while (round > 0 && (phone.game() == game || phone.game() == null)) {
				Thread.sleep(20);
			}
			game = phone.game();
			assertEquals(BrainTables.schedule[0][round][0], game.getVariant());
			phone.begin(game);
			switch (game.getVariant()) {
			case 1:
			case 5:
				phone.solve(game);
				break;
			case 2:
			case 4:
				// skipped: a wrong answer scores nothing
				phone.pick(game, (Phone.rightAnswer(game) + 1) % 4);
				break;
			default:
				phone.pick(game, Phone.rightAnswer(game));
			}
			phone.score(game);
			areas[game.subtitleId == 20 ? 0 : game.subtitleId == 15 ? 1 : 2] += game.getScoreSum();
		}
		phone.waitFor("Two exercises skipped");
		phone.press('5');
		int total = (int) (areas[0] + areas[1] + areas[2]);
		String shown = phone.waitFor("New personal best!");
		assertTrue(shown, shown.endsWith(" " + total + "|OK") || shown.endsWith("|" + total + "|OK"));
		assertArrayEquals(new int[] { total, -1, -1, -1, -1, -1, -1, -1, -1 }, GameData.getRecords(1));
		assertArrayEquals(areas, GameData.getRecords2(1));
		phone.press('5');
		phone.waitForState(1);
	}

	@Test
	public void lastRoundOfPhaseThreeEndsWithARankingPlaceWhenNotAPersonalBest() throws Exception {
		GameData data = new GameData();
		data.markPlayed(0, 1000);
		phone.quit();
		BrainCanvas left = phone.canvas;
		left.selIndex = 0;
		left.phase = 3;
		left.roundIndex = (byte) (BrainTables.schedule[2].length - 2);
		left.arithScore = 100;
		data.saveGame(left);
		phone = phone.restart();
		phone.choose("Play", 0);
		phone.choose("Continue", 0);
		GameScreen game = phone.waitForGame();
		assertEquals(BrainTables.schedule[2][BrainTables.schedule[2].length - 1][0], game.getVariant());
		phone.begin(game);
		phone.solve(game);
		phone.score(game);
		phone.waitFor("All three phases");
		phone.press('5');
		int total = 100 + game.getScoreSum();
		String shown = phone.waitFor("Among the best");
		assertTrue(shown, shown.endsWith(" " + total + "|OK") || shown.endsWith("|" + total + "|OK"));
		assertEquals(total, GameData.getRecords(1)[1]);
	}

	/** Pauses with the left soft key, waits, and takes the same exercise up again with Continue. */
	private void pauseAndContinue(GameScreen game, long millis) throws Exception {
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("Statistics");
		assertEquals(6, game.state);
		Thread.sleep(millis);
		phone.choose("Play", 0);
		phone.choose("Continue", 0);
		assertSame(game, phone.waitForGame());
	}

	/** A practice exercise at level 3, paused on how to play, taken up again and started. */
	private GameScreen startAfterAPause(int area, int exercise, long millis) throws Exception {
		GameScreen game = phone.practice(area, exercise, 3);
		phone.press('5');
		phone.waitFor("How to play:");
		pauseAndContinue(game, millis);
		phone.waitFor("How to play:");
		phone.press('5');
		return game;
	}

	@Test
	public void pausedExerciseContinuesWhereItStopped() throws Exception {
		GameScreen game = startAfterAPause(2, 0, 0);
		while (game.state != 2 || game.waiting) {
			Thread.sleep(20);
		}
		// longer than the 10 s the quiz gives at level 3: the time left stays
		pauseAndContinue(game, 10000);
		Thread.sleep(300);
		assertEquals(2, game.state);
		phone.pick(game, Phone.rightAnswer(game));
		assertTrue(phone.score(game).contains("Correct: 30"));
	}

	/** Running Total's screen with the number at index: the start number has no operator. */
	private static String number(GameScreen game, int index) throws Exception {
		byte[] cell = ((byte[][]) Phone.field(game, "cells"))[index];
		return (index == 0 ? "" : String.valueOf("+-x:".charAt(cell[0]))) + cell[1] + "|Running|";
	}

	@Test
	public void pausedPlaybackGoesOnFromTheNumberItLeft() throws Exception {
		// longer than one number of the playback
		GameScreen game = startAfterAPause(0, 0, 3000);
		// the first second of play, with the clock held at 20
		String shown = phone.waitFor("|20|");
		assertTrue(shown, shown.startsWith(number(game, 0)));
		while (((Byte) Phone.field(game, "cellIndex")).byteValue() != 2
				|| !((Boolean) Phone.field(game, "flashing")).booleanValue()) {
			Thread.sleep(5);
		}
		pauseAndContinue(game, 3000);
		phone.waitFor(number(game, 2));
		assertEquals(2, ((Byte) Phone.field(game, "cellIndex")).byteValue());
		phone.pick(game, Phone.rightAnswer(game));
		assertTrue(phone.score(game).contains("Correct: 30"));
	}

	@Test
	public void pausedExerciseGivesWayToANewSessionAfterAYes() throws Exception {
		GameScreen game = startSession();
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("Statistics");
		phone.choose("Play", 0);
		phone.choose("New session", 1);
		phone.choose("Are you", 0);
		phone.waitFor("Continue");
		phone.choose("New session", 1);
		phone.choose("Are you", 1);
		phone.waitFor("Practice");
		assertNull(phone.game());
		assertEquals(6, game.state);
	}

	@Test
	public void sessionLeftByExitGoesOnAfterTheNextStart() throws Exception {
		startSession();
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("Statistics");
		phone.canvas.reactionScore = 17;
		phone.press('8', '8', '8');
		// Exit: the MIDlet ends before the key is let go
		phone.canvas.keyPressed('5');
		phone.waitForEnd();
		phone = phone.restart();
		phone.choose("Play", 0);
		phone.choose("Continue", 0);
		assertEquals(BrainTables.schedule[0][1][0], phone.waitForGame().getVariant());
		assertEquals(0, phone.canvas.selIndex);
		assertEquals(17, phone.canvas.reactionScore);
		assertEquals(1, phone.canvas.phase);
	}
}
