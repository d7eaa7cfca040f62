/*
 * Drives the player menus through the headless phone: creating a player by key entry, choosing
 * one, deleting one only after a confirming answer, and reading the progress, area and ranking
 * charts. Each test stores names and records through GameData before opening the menus, then
 * checks both the screen text and the stored arrays.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New, chosen and deleted players, and the statistics of the stored ones. */
public class PlayersTest extends PhoneTest {
	private final GameData data = new GameData();

	private void playerMenu() throws Exception {
		phone.choose("Play", 0);
		phone.choose("Session", 1);
		phone.waitFor("New player");
	}

	@Test
	public void newPlayerIsStoredWelcomedAndStartsTheSession() throws Exception {
		playerMenu();
		phone.choose("New player", 0);
		phone.waitFor("Use keys 2-9");
		phone.press(Phone.RIGHT_SOFT);
		// The short pause lets the right soft key be handled before the state is read.
		Thread.sleep(300);
		assertEquals(3, phone.state());
		phone.type("ANAX");
		// The '0' key takes back the last letter, so the X is dropped and the name shows as ANA.
		phone.press('0');
		phone.waitFor("ANA|--------");
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("ANA, press OK to");
		assertArrayEquals(new String[] { "ANA" }, GameData.getNames());
		phone.press('5');
		assertEquals(BrainTables.schedule[0][0][0], phone.waitForGame().getVariant());
	}

	@Test
	public void chosenPlayerIsWelcomed() throws Exception {
		GameData.enterName("ANA");
		GameData.enterName("BOB");
		playerMenu();
		phone.choose("Choose", 1);
		phone.choose("BOB", 1);
		phone.waitFor("BOB, press OK to");
		assertEquals(1, phone.canvas.selIndex);
	}

	@Test
	public void deletingAPlayerNeedsAYes() throws Exception {
		GameData.enterName("ANA");
		GameData.enterName("BOB");
		data.markPlayed(0, 50);
		data.markPlayed(1, 70);
		playerMenu();
		phone.choose("Delete", 2);
		phone.choose("ANA", 0);
		// Answer index 0 keeps the player, so both names remain; index 1 below confirms the
		// deletion.
		phone.choose("Are you", 0);
		phone.waitForState(2);
		assertEquals(2, GameData.getNames().length);
		phone.choose("Delete", 2);
		phone.choose("ANA", 0);
		phone.choose("Are you", 1);
		phone.waitForState(2);
		assertArrayEquals(new String[] { "BOB" }, GameData.getNames());
		// BOB's record survives the deletion unchanged, now as the only row.
		assertArrayEquals(new int[][] { { 1, 70 } }, GameData.getRecords());
		phone.choose("Choose", 1);
		String list = phone.waitFor("BOB");
		assertFalse(list, list.contains("ANA"));
	}

	@Test
	public void statisticsChartsAndRanking() throws Exception {
		GameData.enterName("ANA");
		GameData.enterName("BOB");
		data.recordScore(0, 10, 20, 30);
		data.markPlayed(0, 60);
		data.markPlayed(1, 90);
		phone.choose("Statistics", 1);
		phone.choose("Progress", 0);
		phone.choose("BOB", 0);
		String chart = phone.waitFor("(ANA)");
		// The progress axis runs from 300 down to 0 in steps of 50.
		assertTrue(chart, chart.startsWith("Progress|(ANA)|1|2|3|4|5|6|7|8|9|300|250|200|150|100|50|0"));
		phone.press('6');
		phone.waitFor("(BOB)");
		phone.press('4');
		phone.waitFor("(ANA)");
		phone.press('5');
		phone.choose("Areas", 1);
		phone.choose("BOB", 0);
		chart = phone.waitFor("(ANA)");
		// This axis runs from 100 down to 0 in sixths, rounded: 83, 67, 50, 33, 17.
		assertTrue(chart, chart.startsWith("Areas|(ANA)|Calc|Mem|Logic|100|83|67|50|33|17|0"));
		// The canvas holds the area totals in the reverse of the order recordScore received them.
		assertArrayEquals(new long[] { 30, 20, 10 }, (long[]) Phone.field(phone.canvas, "areaTotals"));
		// the statistics menu comes back on Areas
		phone.press('5');
		phone.choose("Ranking", 1);
		String table = phone.waitFor("Ranking");
		// BOB comes first because 90 beats 60.
		assertTrue(table, table.startsWith("Ranking|1)BOB|90|2)ANA|60"));
		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(1);
	}
}
