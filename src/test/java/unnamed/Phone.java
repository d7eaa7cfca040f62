package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.renrolia.games.brain.BrainMIDlet;

/**
 * Starts BrainMIDlet headless in MicroEmulator, presses keys on its canvas and reads the text it
 * paints into a recording Graphics.
 */
final class Phone {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int KEY_DOWN = '8';
	static final int KEY_SELECT = '5';

	final MIDlet midlet;
	final BrainCanvas canvas;

	private Phone(MIDlet midlet, BrainCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	static Phone start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", BrainMIDlet.class.getName() });
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof BrainCanvas) {
				return new Phone(midlet, (BrainCanvas) Display.getDisplay(midlet).getCurrent());
			}
			Thread.sleep(20);
		}
		throw new AssertionError("MIDlet did not start");
	}

	/** Presses and releases each key in turn, giving the game loop time to take it. */
	void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			canvas.keyPressed(key);
			Thread.sleep(20);
			canvas.keyReleased(key);
			Thread.sleep(80);
		}
	}

	/** Waits until the screen shows a line that holds the text, and returns the whole screen. */
	String waitFor(String text) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		String shown;
		do {
			shown = text();
			if (shown.contains(text)) {
				return shown;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no \"" + text + "\" on " + shown);
	}

	/** Waits for the menu that shows the text, then moves down index items and selects. */
	void choose(String shown, int index) throws Exception {
		waitFor(shown);
		for (int i = 0; i < index; i++) {
			press(KEY_DOWN);
		}
		press(KEY_SELECT);
	}

	/** From the main menu: Play, Practice, the area, the exercise and the level. */
	GameScreen practice(int area, int exercise, int level) throws Exception {
		choose("Play", 0);
		choose("Practice", 0);
		choose("Calculation", area);
		waitForState(24 - area);
		choose("", exercise);
		choose("Level 1", level - 1);
		waitForState(9);
		while (game() == null) {
			Thread.sleep(20);
		}
		return game();
	}

	void waitForState(int wanted) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (state() != wanted) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + " is not " + wanted);
			}
			Thread.sleep(20);
		}
	}

	/** Types a word with multi-tap on the phone keys, pausing between two letters of one key. */
	void type(String word) throws InterruptedException {
		int last = -1;
		for (int i = 0; i < word.length(); i++) {
			for (int key = 2; key < 10; key++) {
				int taps = new String(GameData2.keyChars[key]).indexOf(word.charAt(i)) + 1;
				if (taps > 0) {
					if (key == last) {
						Thread.sleep(900);
					}
					for (int t = 0; t < taps; t++) {
						press('0' + key);
					}
					last = key;
				}
			}
		}
	}

	/** The running exercise, or null. */
	GameScreen game() throws Exception {
		return (GameScreen) field(canvas, "game");
	}

	byte state() throws Exception {
		return ((Byte) field(canvas, "state")).byteValue();
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Closes the MIDlet as the emulator does and waits for its thread to end. */
	void quit() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		waitForEnd();
	}

	void waitForEnd() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (canvas.thread != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** Paints the canvas in the emulator's event thread, so it never overlaps its own paints. */
	List<String> screen() throws Exception {
		final Recorder g = new Recorder();
		final Object done = new Object();
		synchronized (done) {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					try {
						canvas.paint(g);
					} catch (RuntimeException e) {
						// caught between a state change and its set-up; the next look sees it whole
						g.texts.clear();
					}
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(5000);
		}
		return g.texts;
	}

	String text() throws Exception {
		return String.join("|", screen());
	}

	static final class Recorder extends Graphics {
		final List<String> texts = new ArrayList<String>();
		private int cx, cy, cw = 128, ch = 128, color;
		private Font font = Font.getDefaultFont();

		public void drawString(String s, int x, int y, int anchor) {
			if (s.trim().length() > 0) {
				texts.add(s.trim());
			}
		}
		public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
		public void clipRect(int x, int y, int w, int h) { }
		public int getClipX() { return cx; }
		public int getClipY() { return cy; }
		public int getClipWidth() { return cw; }
		public int getClipHeight() { return ch; }
		public void setColor(int c) { color = c; }
		public int getColor() { return color; }
		public void setFont(Font f) { font = f; }
		public Font getFont() { return font; }
		public void drawImage(Image i, int x, int y, int a) { }
		public void fillRect(int x, int y, int w, int h) { }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void drawLine(int x1, int y1, int x2, int y2) { }
	}
}
