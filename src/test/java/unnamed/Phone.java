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
import org.microemu.app.Common;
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

	private static BrainCanvas last;

	static Phone start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", BrainMIDlet.class.getName() });
		return started(last);
	}

	/** Starts the MIDlet again in the same emulator, on the same RMS. */
	Phone restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started(canvas);
	}

	private static Phone started(BrainCanvas old) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof BrainCanvas
					&& Display.getDisplay(midlet).getCurrent() != old) {
				last = (BrainCanvas) Display.getDisplay(midlet).getCurrent();
				return new Phone(midlet, last);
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
		// a menu may show before its set-up is done, which takes keys only then
		Thread.sleep(150);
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
		return waitForGame();
	}

	/** Waits for screen 9 and the exercise it creates. */
	GameScreen waitForGame() throws Exception {
		waitForState(9);
		while (game() == null) {
			Thread.sleep(20);
		}
		return game();
	}

	void waitForState(int wanted) throws Exception {
		long end = System.currentTimeMillis() + 90000;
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
				int taps = new String(BrainTables.keyChars[key]).indexOf(word.charAt(i)) + 1;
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

	/** Confirms the info card and how to play (or the reminder), and waits for the input wait. */
	void begin(GameScreen game) throws Exception {
		press(KEY_SELECT);
		while (game.state == 0) {
			Thread.sleep(20);
		}
		press(KEY_SELECT);
		while (game.state != 2 || game.waiting) {
			Thread.sleep(20);
		}
	}

	/** Once the answers are shown and take keys, moves right to the one at index and selects it. */
	void pick(GameScreen game, int index) throws Exception {
		while (!game.timed || game.waiting) {
			Thread.sleep(20);
		}
		for (int i = 0; i < index; i++) {
			press('6');
		}
		press(KEY_SELECT);
	}

	/** The answer that scores in an exercise with lettered answers, read from its puzzle. */
	static int rightAnswer(GameScreen game) throws Exception {
		switch (game.getVariant()) {
		case 0:
			return indexOf(field(game, "options"), ((byte[]) field(game, "pattern"))[5]);
		case 2:
			int count = indexOf(field(game, "choices"), ((byte[]) field(game, "shown"))[1]);
			return count != -1 ? count : indexOf(field(game, "choices"), -1);
		case 3:
			boolean offered = ((Boolean) field(game, "targetInOptions")).booleanValue();
			return indexOf(field(game, "options"), offered ? ((Byte) field(game, "targetLetter")).intValue() : -1);
		default:
			int total = indexOf(field(game, "values"), ((Short) field(game, "target")).intValue());
			return total != -1 ? total : indexOf(field(game, "values"), Short.MIN_VALUE);
		}
	}

	static int indexOf(Object values, int value) {
		for (int i = 0; i < java.lang.reflect.Array.getLength(values); i++) {
			if (((Number) java.lang.reflect.Array.get(values, i)).intValue() == value) {
				return i;
			}
		}
		return -1;
	}

	/** Types the words back (WordScramble) or fills the slots to the target (CalcPuzzle). */
	void solve(GameScreen game) throws Exception {
		if (game.getVariant() == 1) {
			String[] words = (String[]) field(game, "words");
			for (int i = 0; i < words.length; i++) {
				type(words[i]);
				waitFor(words[i]);
				press(RIGHT_SOFT);
				while (((Byte) field(game, "index")).byteValue() == i && game.state == 2) {
					Thread.sleep(20);
				}
			}
		} else {
			place(game, order(game, true));
		}
	}

	/** Places the digit tiles in the given order into the slots from left to right. */
	void place(GameScreen game, int[] tiles) throws Exception {
		int cursor = 0;
		for (int slot = 0; slot < tiles.length; slot++) {
			for (; cursor != tiles[slot]; cursor = (cursor + 1) % 5) {
				press('6');
			}
			press(KEY_SELECT);
			while (game.animPhase == 1) {
				Thread.sleep(20);
			}
			press(KEY_SELECT);
		}
	}

	/**
	 * An order of CalcPuzzle's digit tiles whose expression, worked left to right, gives the target
	 * (right true) or does not (right false); null when there is none.
	 */
	static int[] order(GameScreen game, boolean right) throws Exception {
		byte[] digits = (byte[]) field(game, "digits");
		byte[][] operations = (byte[][]) field(game, "operations");
		short target = ((Short) field(game, "target")).shortValue();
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

	/**
	 * Confirms the hint, waits for the score lines with the total in, and confirms them. Returns
	 * the score screen.
	 */
	String score(GameScreen game) throws Exception {
		while (game.state != 3) {
			Thread.sleep(20);
		}
		press(KEY_SELECT);
		String shown = waitFor("Total: " + (game.correctScore + game.timeBonus));
		press(KEY_SELECT);
		return shown;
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

	/** Closes the MIDlet as the emulator does, unless it ended, and waits for its thread to end. */
	void quit() throws Exception {
		if (canvas.thread != null) {
			((BrainMIDlet) midlet).destroyApp(true);
			waitForEnd();
		}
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
