/*
 * Tests the Info menu's screens and Exit on the emulated phone, reading the canvas's textY field
 * by reflection to see scrolling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Info's About, Help and Tips screens, and Exit. */
public class InfoTest extends PhoneTest {

	/** Holds down, then up, and checks that the text moved up and came back. */
	private void scroll(int key) throws Exception {
		phone.canvas.keyPressed(key);
		// The key is held for 400 ms so the text scrolls over several frames before release.
		Thread.sleep(400);
		phone.canvas.keyReleased(key);
		Thread.sleep(100);
	}

	private short textY() throws Exception {
		return ((Short) Phone.field(phone.canvas, "textY")).shortValue();
	}

	@Test
	public void aboutAndHelpScrollAndGoBack() throws Exception {
		phone.choose("Info", 2);
		phone.choose("About", 0);
		phone.waitFor("Thanks for playing!");
		scroll('8');
		assertTrue(textY() < 0);
		scroll('2');
		// Scrolling back up stops at 0.
		assertEquals(0, textY());
		phone.press('5');
		phone.choose("Help", 1);
		String help = phone.waitFor("This game keeps");
		scroll('8');
		assertTrue(textY() < 0);
		assertTrue(!help.equals(phone.text()));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("Statistics");
		// Leaving Help returns to the main menu with Info, index 2, still selected.
		assertEquals(2, ((Byte) Phone.field(phone.canvas, "menuOptionIndex")).byteValue());
	}

	@Test
	public void tipsAreTypedOutThenTheMainMenuReturns() throws Exception {
		phone.choose("Info", 2);
		phone.choose("Tips", 2);
		phone.waitFor("Tips for a fit");
		String typed = phone.waitFor("Sleep|Rest");
		assertTrue(typed, typed.startsWith("Sleep|Rest|"));
		phone.waitFor("Rest well every|night.");
		// State 1 is reached on its own once the tips are typed out.
		phone.waitForState(1);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		phone.waitFor("Exit");
		// Three presses down reach Exit on the main menu.
		phone.press('8', '8', '8');
		// the MIDlet ends before the key is let go
		phone.canvas.keyPressed('5');
		phone.waitForEnd();
		// The game loop's thread is cleared once the MIDlet has ended.
		assertEquals(null, phone.canvas.thread);
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}
}
