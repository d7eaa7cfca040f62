/*
 * Plays each exercise on the emulated phone. choose walks the menus to a level 3 exercise, begin
 * passes its opening screens, and then answer or solve gives a response. checkScore then reads the
 * score screen and waits for the area menu. Tests for the case where "None" is right, or for a
 * wrong expression, first reshape the exercise by reflection or by rebuilding its puzzle until
 * that case holds. This is done before begin, so the screen shows the reshaped puzzle.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each exercise played through in practice mode at level 3, from the main menu. */
public class ExercisesTest extends PhoneTest {
	/**
	 * Positions in the area menu, passed to practice as the number of down presses.
	 */
	private static final int CALCULATION = 0, MEMORY = 1, WORDS = 2;

	/** Reaches the exercise's info card, which names the level. */
	private GameScreen choose(int area, int exercise) throws Exception {
		GameScreen game = phone.practice(area, exercise, 3);
		phone.waitFor("Level 3");
		return game;
	}

	/** Answers with the lettered answer at index and checks the score screen and the area menu. */
	private void answer(GameScreen game, int index, int correct) throws Exception {
		phone.pick(game, index);
		checkScore(game, correct);
	}

	private void checkScore(GameScreen game, int correct) throws Exception {
		String shown = phone.score(game);
		assertTrue(shown, shown.contains("Correct: " + correct));
		// State 7 is the area menu; this label is one of its items, whichever area was played.
		phone.waitForState(7);
		phone.waitFor("Words and Logic");
	}

	@Test
	public void quizRightPieceScores() throws Exception {
		GameScreen game = choose(WORDS, 0);
		phone.waitFor("Sequence");
		phone.begin(game);
		// 30 is what one right lettered answer scores here.
		answer(game, Phone.rightAnswer(game), 30);
	}

	@Test
	public void quizWrongPieceScoresNothing() throws Exception {
		GameScreen game = choose(WORDS, 0);
		phone.begin(game);
		// Adding 1 modulo 4 picks a different option among the four, wrapping from 3 to 0.
		answer(game, (Phone.rightAnswer(game) + 1) % 4, 0);
		assertEquals(0, game.timeBonus);
	}

	@Test
	public void wordScrambleTypedBackScoresThreeAWord() throws Exception {
		GameScreen game = choose(WORDS, 1);
		phone.waitFor("Word");
		phone.begin(game);
		phone.solve(game);
		checkScore(game, 36);
	}

	@Test
	public void wordScrambleKeepsTheWordAfterAWrongOne() throws Exception {
		GameScreen game = choose(WORDS, 1);
		phone.begin(game);
		// Typing the first word without its first letter gives an answer that cannot match.
		String first = ((String[]) Phone.field(game, "words"))[0];
		phone.type(first.substring(1));
		phone.press(Phone.RIGHT_SOFT);
		// The typed buffer empties once the entry is taken; the word index must still be 0.
		while (BrainCanvas.typedBuf.length() > 0) {
			Thread.sleep(20);
		}
		assertEquals(0, ((Byte) Phone.field(game, "index")).byteValue());
		phone.type(first);
		phone.press(Phone.RIGHT_SOFT);
		// Typing the word in full moves the index on; the loop ends only when it leaves 0.
		while (((Byte) Phone.field(game, "index")).byteValue() == 0) {
			Thread.sleep(20);
		}
	}

	@Test
	public void memoryRightCountScores() throws Exception {
		GameScreen game = choose(MEMORY, 0);
		phone.waitFor("Number");
		phone.begin(game);
		phone.waitFor("How many times");
		answer(game, Phone.rightAnswer(game), 30);
	}

	@Test
	public void memoryNoneScoresWhenTheCountIsNotOffered() throws Exception {
		GameScreen game = choose(MEMORY, 0);
		// shown[1] is the count asked for. Choices count+1 to count+3 modulo 10 never equal it,
		// and -1 in slot 3 is the None option, shown as d).
		byte count = ((byte[]) Phone.field(game, "shown"))[1];
		byte[] choices = (byte[]) Phone.field(game, "choices");
		for (int i = 0; i < 3; i++) {
			choices[i] = (byte) ((count + 1 + i) % 10);
		}
		choices[3] = -1;
		phone.begin(game);
		phone.waitFor("d)None");
		answer(game, 3, 30);
	}

	@Test
	public void letterMemoryMissingLetterScores() throws Exception {
		GameScreen game = choose(MEMORY, 1);
		phone.waitFor("Letter");
		phone.begin(game);
		phone.waitFor("Which letter");
		answer(game, Phone.rightAnswer(game), 30);
	}

	@Test
	public void letterMemoryNoneScoresWhenTheLetterIsNotOffered() throws Exception {
		GameScreen game = choose(MEMORY, 1);
		// initLayout rebuilds the letters until the target is not among the options, so the -1
		// None option is the right one.
		while (((Boolean) Phone.field(game, "targetInOptions")).booleanValue()) {
			game.initLayout();
		}
		phone.begin(game);
		phone.waitFor("None");
		answer(game, Phone.indexOf(Phone.field(game, "options"), -1), 30);
	}

	@Test
	public void mathPuzzleRunningTotalScores() throws Exception {
		GameScreen game = choose(CALCULATION, 0);
		phone.waitFor("Running");
		phone.begin(game);
		phone.waitFor("What was the result?");
		answer(game, Phone.rightAnswer(game), 30);
	}

	@Test
	public void mathPuzzleNoneScoresWhenTheTotalIsNotOffered() throws Exception {
		GameScreen game = choose(CALCULATION, 0);
		short target = ((Short) Phone.field(game, "target")).shortValue();
		// setLevel rebuilds the puzzle until the None value, Short.MIN_VALUE, sits at index 3 and
		// the target is not offered.
		while (Phone.indexOf(Phone.field(game, "values"), Short.MIN_VALUE) != 3
				|| Phone.indexOf(Phone.field(game, "values"), target) != -1) {
			game.setLevel((byte) 3);
			target = ((Short) Phone.field(game, "target")).shortValue();
		}
		phone.begin(game);
		phone.waitFor("d)None");
		answer(game, 3, 30);
	}

	@Test
	public void calcPuzzleFilledToTheTargetScores() throws Exception {
		GameScreen game = choose(CALCULATION, 1);
		phone.waitFor("Fill");
		phone.begin(game);
		phone.solve(game);
		checkScore(game, 30);
	}

	@Test
	public void calcPuzzleEmptiesTheSlotsAfterAWrongExpression() throws Exception {
		GameScreen game = choose(CALCULATION, 1);
		// Rebuilds until some tile order misses the target, because order gives null when every
		// order hits it.
		while (Phone.order(game, false) == null) {
			game.initLayout();
		}
		phone.begin(game);
		phone.place(game, Phone.order(game, false));
		byte[][] operations = (byte[][]) Phone.field(game, "operations");
		// After a wrong expression, each slot's second entry is back to 0, no tile is selected,
		// the exercise waits for input again (state 2), and no bonus is given.
		for (int i = 0; i < operations.length; i++) {
			assertEquals(0, operations[i][1]);
		}
		assertArrayEquals(new boolean[5], (boolean[]) Phone.field(game, "selected"));
		assertEquals(2, game.state);
		assertFalse(game.hasBonus);
	}
}
