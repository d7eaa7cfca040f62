/*
 * Checks that the splash state gives way to state 0 with an empty screen, and that the main menu
 * then ends with Play, Statistics, Info and Exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest extends PhoneTest {

	@Test
	public void splashThenMainMenuFromTextTable() throws Exception {
		while (phone.state() == -1) {
			Thread.sleep(10);
		}
		assertEquals(0, phone.state());
		assertTrue(phone.screen().isEmpty());
		phone.waitFor("Play");
		List<String> shown = phone.screen();
		assertEquals(Arrays.asList("Play", "Statistics", "Info", "Exit"), shown.subList(shown.size() - 4, shown.size()));
	}
}
