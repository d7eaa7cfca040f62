package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each exercise played through in practice mode at level 3, from the main menu. */
public class ExercisesTest {
	private static final int CALCULATION = 0, MEMORY = 1, WORDS = 2;
	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.start();
	}

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	private GameScreen choose(int area, int exercise) throws Exception {
		GameScreen game = phone.practice(area, exercise, 3);
		phone.waitFor("Level 3");
		return game;
	}

	/** Info card, how to play, then the exercise once its input wait is over. */
	private void play(GameScreen game) throws Exception {
		phone.press('5');
		phone.waitFor("How to play");
		phone.press('5');
		while (game.state != 2 || game.waiting) {
			Thread.sleep(20);
		}
	}

	/** Once the answers take keys, moves right to the one at index and selects it. */
	private void moveTo(GameScreen game, int index) throws InterruptedException {
		while (game.waiting) {
			Thread.sleep(20);
		}
		for (int i = 0; i < index; i++) {
			phone.press('6');
		}
		phone.press('5');
	}

	/**
	 * Confirms the hint, reads the score lines once the total is in, confirms them and expects
	 * the area menu. Returns the score screen.
	 */
	private String score(GameScreen game, int correct) throws Exception {
		while (game.state != 3) {
			Thread.sleep(20);
		}
		phone.press('5');
		String shown = phone.waitFor("Total: " + (correct + game.badCount));
		assertTrue(shown, shown.contains("Correct: " + correct));
		phone.press('5');
		phone.waitForState(7);
		phone.waitFor("Words and Logic");
		return shown;
	}

	private static int indexOf(byte[] values, int value) {
		int i = 0;
		while (values[i] != value) {
			i++;
		}
		return i;
	}

	@Test
	public void quizRightPieceScores() throws Exception {
		GameScreen game = choose(WORDS, 0);
		play(game);
		byte[] pattern = (byte[]) Phone.field(game, "pattern");
		moveTo(game, indexOf((byte[]) Phone.field(game, "options"), pattern[5]));
		score(game, 30);
	}

	@Test
	public void quizWrongPieceScoresNothing() throws Exception {
		GameScreen game = choose(WORDS, 0);
		play(game);
		byte[] pattern = (byte[]) Phone.field(game, "pattern");
		moveTo(game, (indexOf((byte[]) Phone.field(game, "options"), pattern[5]) + 1) % 4);
		assertTrue(score(game, 0).contains("Time bonus: 0"));
	}

	@Test
	public void wordScrambleTypedBackScoresThreeAWord() throws Exception {
		GameScreen game = choose(WORDS, 1);
		play(game);
		String[] words = (String[]) Phone.field(game, "words");
		for (int i = 0; i < words.length; i++) {
			phone.type(words[i]);
			phone.waitFor(words[i]);
			phone.press(Phone.RIGHT_SOFT);
			while (((Byte) Phone.field(game, "index")).byteValue() == i && game.state == 2) {
				Thread.sleep(20);
			}
		}
		score(game, 36);
	}

	@Test
	public void wordScrambleKeepsTheWordAfterAWrongOne() throws Exception {
		GameScreen game = choose(WORDS, 1);
		play(game);
		String first = ((String[]) Phone.field(game, "words"))[0];
		phone.type(first.substring(1));
		phone.press(Phone.RIGHT_SOFT);
		while (BrainCanvas.typedBuf.length() > 0) {
			Thread.sleep(20);
		}
		assertEquals(0, ((Byte) Phone.field(game, "index")).byteValue());
		phone.type(first);
		phone.press(Phone.RIGHT_SOFT);
		while (((Byte) Phone.field(game, "index")).byteValue() == 0) {
			Thread.sleep(20);
		}
	}

	@Test
	public void memoryRightCountScores() throws Exception {
		GameScreen game = choose(MEMORY, 0);
		play(game);
		phone.waitFor("How many times");
		byte[] shown = (byte[]) Phone.field(game, "shown");
		moveTo(game, indexOf((byte[]) Phone.field(game, "choices"), shown[1]));
		score(game, 30);
	}

	@Test
	public void memoryNoneScoresWhenTheCountIsNotOffered() throws Exception {
		GameScreen game = choose(MEMORY, 0);
		byte count = ((byte[]) Phone.field(game, "shown"))[1];
		byte[] choices = (byte[]) Phone.field(game, "choices");
		for (int i = 0; i < 3; i++) {
			choices[i] = (byte) ((count + 1 + i) % 10);
		}
		choices[3] = -1;
		play(game);
		phone.waitFor("d)None");
		moveTo(game, 3);
		score(game, 30);
	}

	@Test
	public void letterMemoryMissingLetterScores() throws Exception {
		GameScreen game = choose(MEMORY, 1);
		play(game);
		phone.waitFor("Which letter");
		byte target = ((Byte) Phone.field(game, "targetLetter")).byteValue();
		boolean offered = ((Boolean) Phone.field(game, "targetInOptions")).booleanValue();
		moveTo(game, indexOf((byte[]) Phone.field(game, "options"), offered ? target : -1));
		score(game, 30);
	}

	@Test
	public void letterMemoryNoneScoresWhenTheLetterIsNotOffered() throws Exception {
		GameScreen game = choose(MEMORY, 1);
		while (((Boolean) Phone.field(game, "targetInOptions")).booleanValue()) {
			game.initLayout();
		}
		play(game);
		phone.waitFor("None");
		moveTo(game, indexOf((byte[]) Phone.field(game, "options"), -1));
		score(game, 30);
	}

	@Test
	public void mathPuzzleRunningTotalScores() throws Exception {
		GameScreen game = choose(CALCULATION, 0);
		play(game);
		phone.waitFor("What was the result?");
		short target = ((Short) Phone.field(game, "target")).shortValue();
		short[] values = (short[]) Phone.field(game, "values");
		int right = 0;
		while (values[right] != target && values[right] != Short.MIN_VALUE) {
			right++;
		}
		moveTo(game, right);
		score(game, 30);
	}

	@Test
	public void mathPuzzleNoneScoresWhenTheTotalIsNotOffered() throws Exception {
		GameScreen game = choose(CALCULATION, 0);
		while (((short[]) Phone.field(game, "values"))[3] != Short.MIN_VALUE || offers(game)) {
			game.setLevel((byte) 3);
		}
		play(game);
		phone.waitFor("d)None");
		moveTo(game, 3);
		score(game, 30);
	}

	private static boolean offers(GameScreen game) throws Exception {
		short target = ((Short) Phone.field(game, "target")).shortValue();
		short[] values = (short[]) Phone.field(game, "values");
		for (int i = 0; i < values.length; i++) {
			if (values[i] == target) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void calcPuzzleFilledToTheTargetScores() throws Exception {
		GameScreen game = choose(CALCULATION, 1);
		play(game);
		place(game, order(game, true));
		score(game, 30);
	}

	@Test
	public void calcPuzzleEmptiesTheSlotsAfterAWrongExpression() throws Exception {
		GameScreen game = choose(CALCULATION, 1);
		while (order(game, false) == null) {
			game.initLayout();
		}
		play(game);
		place(game, order(game, false));
		byte[][] operations = (byte[][]) Phone.field(game, "operations");
		for (int i = 0; i < operations.length; i++) {
			assertEquals(0, operations[i][1]);
		}
		assertArrayEquals(new boolean[5], (boolean[]) Phone.field(game, "selected"));
		assertEquals(2, game.state);
		assertFalse(game.hasBonus);
	}

	/** Places the digit tiles in the given order into the slots from left to right. */
	private void place(GameScreen game, int[] tiles) throws Exception {
		int cursor = 0;
		for (int slot = 0; slot < tiles.length; slot++) {
			for (; cursor != tiles[slot]; cursor = (cursor + 1) % 5) {
				phone.press('6');
			}
			phone.press('5');
			while (game.animPhase == 1) {
				Thread.sleep(20);
			}
			phone.press('5');
		}
	}

	/**
	 * An order of the digit tiles whose expression, worked left to right, gives the target (right
	 * true) or does not (right false); null when there is none.
	 */
	private static int[] order(GameScreen game, boolean right) throws Exception {
		byte[] digits = (byte[]) Phone.field(game, "digits");
		byte[][] operations = (byte[][]) Phone.field(game, "operations");
		short target = ((Short) Phone.field(game, "target")).shortValue();
		for (int n = 0; n < 3125; n++) {
			int[] tiles = new int[5];
			boolean[] used = new boolean[5];
			boolean distinct = true;
			for (int i = 0, code = n; i < 5; i++, code /= 5) {
				tiles[i] = code % 5;
				distinct &= !used[tiles[i]];
				used[tiles[i]] = true;
			}
			if (distinct) {
				int result = digits[tiles[0]];
				for (int i = 1; i < 5; i++) {
					int digit = digits[tiles[i]];
					switch (operations[i][0]) {
					case 0: result += digit; break;
					case 1: result -= digit; break;
					case 2: result *= digit; break;
					default: result /= digit;
					}
				}
				if ((result == target) == right) {
					return tiles;
				}
			}
		}
		return null;
	}
}
