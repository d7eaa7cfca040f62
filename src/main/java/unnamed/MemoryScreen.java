/*
 * Runs a memory exercise: ten random digits flash one at a time, then one digit is shown and the
 * player picks, from four offered counts, how often it appeared. initLayout builds the sequence
 * and per-digit counts, pickPair chooses the digit asked about, which may be one that never
 * appeared and so has count 0, and pickOptions builds four distinct counts that include the true
 * one. animate times the flashing with lastTime and stepInterval, then switches to a timed answer
 * phase. dispatchKey moves the cursor and confirms, and updateMessage scores the chosen count.
 */
package unnamed;

import com.renrolia.games.common.nokia.Painter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MemoryScreen extends GameScreen {
	/**
	 * The ten digits in the order they flash.
	 */
	private byte[] sequence;
	/**
	 * The four counts offered, in shuffled order; one of them is shown[1].
	 */
	private byte[] choices;
	/**
	 * Holds the digit asked about and the number of times it occurs in sequence.
	 */
	private byte[] shown;

	/**
	 * Index into sequence of the digit currently flashing.
	 */
	private byte flashStep;
	private boolean digitVisible;

	private long answerDelay;
	private long	flashDelay;
	private boolean flashing;
	private long		lastTime;
	private long		stepInterval;

	/**
	 * Index into choices of the selected option; it wraps at both ends.
	 */
	private byte cursor;
	private boolean answered;

	public MemoryScreen(StringTable texts, byte level,
			byte exerciseNumber, Image background,
			BitmapFont labelBitmapFont, BitmapFont normalBitmapFont, SpriteSheet sprites,
			Image unusedImage, Font normalFont, Font labelFont,
			BrainCanvas board, short hintId) {
		// The duration passed here is 0; the flash and answer times come from setLevel.
		super(texts, level, exerciseNumber, 0L,
				(short) 11, (short)15, (short) 16, background, unusedImage,
				labelFont, normalFont, board,
				(byte) 1, hintId);
	}

	public final void setLevel(byte level) {
		super.setLevel(level);

		long fd;
		long ad;

		switch (level) {
		case 2:
			fd = 20000L;
			ad = 15000L;
			break;
		case 3:
			fd = 10000L;
			ad = 10000L;
			break;
		default:
			fd = 30000L;
			ad = 20000L;
		}

		this.answerDelay = ad;
		this.flashDelay = fd;

		this.flashing = true;
		// Each digit gets a tenth of the flash time, two thirds of it visible and one third blank;
		// at the default level 30000 / 10 * 2 / 3 gives 2000 ms shown plus 1000 ms hidden, and ten
		// digits fill the 30000 ms.
		this.stepInterval = fd / 10;
		this.stepInterval = this.stepInterval * 2 / 3;
		this.cursor = 0;
		this.answered = false;
		this.timed = false;
		this.digitVisible = true;

		this.duration = ad;
	}

	public final void release() {
		super.release();
		this.sequence = null;
		this.choices = null;
		this.shown = null;
	}

	public final void scrollText() {
		super.scrollText();
	}

	public final void animate() {
		super.animate();
		
		if (this.flashing) {
			if (this.digitVisible) {
				// A visible digit is hidden after stepInterval and the step advances; the index is
				// then never read at sequence.length because flashing ends at that point.
				if ((System.currentTimeMillis() - this.lastTime) > this.stepInterval) {
					this.digitVisible = false;
					this.flashStep++;

					if (this.flashStep == this.sequence.length) {
						this.flashing = false;
						this.duration = this.answerDelay;
						this.timed = true;
						// After the last digit, the answer phase starts with its own timed wait of
						// answerDelay.
						startWait();
					}

					this.lastTime = System.currentTimeMillis();
				}
			} else {
				// A hidden gap lasts half of stepInterval before the next digit appears.
				if ((System.currentTimeMillis() - this.lastTime) > (this.stepInterval / 2)) {
					this.digitVisible = true;
					this.lastTime = System.currentTimeMillis();
				}
			}
		} else if (this.answered && this.animPhase == 0) {
			setState((byte)3);
		}
	}

	private void paintFlash(Graphics g, Painter painter, short sx, short listY) {
		if (this.digitVisible) {
			textBuffer.setLength(0);
			textBuffer.append(this.sequence[this.flashStep]);
			// The digit is centred vertically in the given height.
			BrainCanvas.drawWrappedText(g, painter, textBuffer.toString(), 0, (listY / 2)
					- (this.largeFont.getHeight() / 2), sx, null, this.largeFont,
					true, true, -1);
		}
	}

	private void paintOptions(Graphics g, Painter painter, short sx) {
		int y = super.titleImage.getHeight() + 6;
		y = BrainCanvas.drawWrappedText(g, painter, texts.get((byte) 17),
				0, y, sx, null, this.labelFont, true, true,
				-1);

		textBuffer.setLength(0);
		textBuffer.append(this.shown[0]);
		BrainCanvas.drawWrappedText(g, painter, textBuffer.toString(), 0, y,
				sx, null, this.largeFont, true, true, -1);
		y = BrainCanvas.drawWrappedText(g, painter, "--------", 0, y + this.largeFont.getHeight(),
				sx, null, this.labelFont, true, true, -1);
		int mdy = y;

		final int MARGIN = 3;
		int cursorX = MARGIN;

		final int MW = labelFont.charWidth('M');
		String dash = texts.get((byte)18);
		// width taken by the option labels, in 'M' widths
		int textW = (MW << 1) * this.choices.length + MW * this.choices.length;
		if (choices[3] == -1)
			textW += labelFont.stringWidth(dash) - MW;
		textW += MARGIN;
		// The free width is spread as equal gaps between options; with width 176 and an 'M' width
		// of 8, textW is 99, the gap is 25, and options start at x 3, 52, 101 and 150.
		final int SEPARATION = (sx - textW) / (this.choices.length - 1);
		short cx = 0;
		for (int i = 0; i < this.choices.length; i++) {
			textBuffer.setLength(0);
			textBuffer.append(BrainTables.lowerLetters[i]).append(')');
			if (choices[i] != -1)
				textBuffer.append(this.choices[i]);
			else
				textBuffer.append(dash);

			g.setFont(this.labelFont);
			g.drawString(textBuffer.toString(), cursorX, mdy, Graphics.TOP | Graphics.LEFT);

			if (i == this.cursor)
				cx = (short)cursorX;

			cursorX += SEPARATION + MW * 3;
		}
		
		final short CURSOR_Y = (short)(mdy + this.labelFont.getHeight() / 2);
		
		chalkSprite.drawCell(g, painter, cx, CURSOR_Y, (short) 0,
				this.animPhase, this.frame, (byte) 0);
	}

	public final void drawHeader(Graphics graphics, Painter painter, short width, short height) {
		if (this.flashing) {
			paintFlash(graphics, painter, width, height);
		} else {
			paintOptions(graphics, painter, width);
		}

		// The base header is drawn after the exercise content, so it paints over it.
		super.drawHeader(graphics, painter, width, height);
	}

	public final void drawHint(Graphics graphics, Painter painter, short width, short height) {
		super.drawHint(graphics, painter, width, height);
	}

	public final void dispatchKey(int eventType, int keyCode, int gameAction) {
		// Keys are ignored while digits flash and while a confirm animation runs; only events of
		// type 1 are handled.
		if (this.animPhase == 1 || this.flashing)
			return;

		if (eventType != 1)
			return;

		// '4' or left
		if (keyCode != Canvas.KEY_NUM4 && gameAction != Canvas.LEFT) {
			// '6' or right
			if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
				this.cursor++;
				if (this.cursor == this.choices.length)
					this.cursor = 0;
			// '5' or fire
			} else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || MathUtil.isRightKey(keyCode, gameAction)) {
				// Confirming fixes the answer at the current cursor; animate later changes state.
				this.ready = true;
				this.animPhase = (byte)1;
				this.answered = true;
			}
		} else  {
			this.cursor--;
			if (this.cursor < 0)
				this.cursor = (byte)(this.choices.length - 1);
		}
	}

	public final void initLayout() {
		this.flashStep = 0;
		this.digitVisible = false;

		// tmp counts how often each digit 0 to 9 occurs in the sequence.
		byte[] tmp = new byte[10];
		this.shown = new byte[2];
		byte[][] single;
		byte[][] pair;

		this.sequence = new byte[10];
		
		for (int i = 0; i < this.sequence.length; i++) {
			byte n = (byte)MathUtil.randomInt(0, 9);
			this.sequence[i] = n;
			tmp[n]++;
		}

		int singleCount = 0;
		for (int i = 0; i < tmp.length; i++) {
			if (tmp[i] > 0)
				singleCount++;
		}

		// single lists each present digit with its count; pair lists each absent digit with count
		// 0 and stays null when all ten digits occur.
		single = new byte[singleCount][2];
		pair = null;

		if (10 - singleCount != 0)
			pair = new byte[10 - singleCount][2];

		int singleIndex = 0;
		int pairIndex   = 0;
		for (byte i = 0; i < tmp.length; i++) {
			if (tmp[i] > 0) {
				single[singleIndex][0] = i;
				single[singleIndex][1] = tmp[i];
				singleIndex++;
			} else if (pair != null) {
				pair[pairIndex][0] = i;
				pair[pairIndex][1] = tmp[i];
				pairIndex++;
			}
		}

		byte[] choosen = pickPair(single, pair, singleCount, 10);

		this.shown[0] = choosen[0];
		this.shown[1] = choosen[1];
		byte[] options = pickOptions(choosen, single, singleCount);

		this.choices = new byte[4];
		byte n = 0;
		int remain = 4;
		// Picks a random remaining option, then moves the last unpicked one into its slot, so each
		// option is placed once.
		while (remain > 0) {
			int i = MathUtil.randomInt(0, remain - 1);
			this.choices[n++] = options[i];
			options[i] = options[remain - 1];
			remain--;
		}

		this.lastTime = System.currentTimeMillis();
	}

	/**
	 * Returns four counts: data's own count first, then counts of up to two other present digits
	 * whose counts differ, then random unused values from 0 to 9 until four distinct counts are
	 * held.
	 */
	private static byte[] pickOptions(byte[] data, byte[][] single,
			int singleCount) {
		byte[] choices = new byte[4];
		int remaining = singleCount;
		byte[][] out;

		final int WANTED = 5;
		int size = 1;

		boolean[] used = new boolean[10];
		out = new byte[WANTED][2];
		out[0] = data;

		for (int i = 0; i < singleCount; i++) {
			// Moves data's row past the end of the pickable range by reference, so it is not drawn
			// again; a row from pair is not found and leaves the range whole.
			if (single[i] == data) {
				single[i] = single[remaining - 1];
				single[remaining - 1] = data;
				remaining--;
				break;
			}
		}

		used[data[1]] = true;

		while (size < (WANTED - 2) && remaining > 0) {
			int i = MathUtil.randomInt(0, remaining - 1);
			out[size] = single[i];
			single[i] = single[remaining - 1];
			single[remaining - 1] = out[size];
			remaining--;
			// A present digit whose count is already taken is discarded: size drops and rises
			// again, so the slot is retried while rows remain.
			if (used[out[size][1]])
				size--;
			else
				used[out[size][1]] = true;
			size++;
		}

		int additional = WANTED - 1 - size;
		remaining = size;

		byte[] valid = new byte[10];
		for (int i = 0; i < valid.length; i++)
			valid[i] = (byte)i;

		int valueCount = 10;
		// Moves the counts already chosen to the end of valid so the random draws below come from
		// the other values.
		for (int i = 0; i < remaining; i++) {
			byte n = out[i][1];
			valid[n] = valid[valueCount - 1];
			valid[valueCount - 1] = n;
			valueCount--;
		}

		for (int i = 0; i < additional; i++) {
			int x = MathUtil.randomInt(0, valueCount - 1);
			byte n = valid[x];
			valid[x] = valid[valueCount - 1];
			valid[valueCount - 1] = n;
			valueCount--;
			if (used[n]) {
				i--;
			} else {
				used[n] = true;
				out[remaining][1] = n;
				remaining++;
			}
		}

		for (int i = 0; i < choices.length; i++) {
			choices[i] = out[i][1];
		}

		return choices;
	}

	/**
	 * Picks two distinct present digits, or one present and one absent when only one digit occurs.
	 * A third slot is filled from the absent digits when any exist. Returns one of the filled slots
	 * at random.
	 */
	private static byte[] pickPair(byte[][] single, byte[][] pair, int singleCount, int size) {
		byte[][] choosen = new byte[3][2];
		byte[] options = null;

		// Choose a pair from the single occurrence list
		int rem = MathUtil.randomInt(0, singleCount - 1);
		byte[] x = single[rem];
		single[rem] = single[singleCount - 1];
		single[singleCount - 1] = x;

		choosen[0] = x;

		// True when at least two digits are present; the second is then drawn from the others,
		// since the index range stops before the last slot.
		if (singleCount - 2 > -1) {
			rem = MathUtil.randomInt(0, singleCount - 2);
			x = single[rem];
			single[rem] = single[singleCount - 1];
			single[singleCount - 1] = x;
		} else {
			rem = MathUtil.randomInt(0, size - singleCount - 1);
			x = pair[rem];
		}

		choosen[1] = x;

		if (size - singleCount > 0) {
			rem = MathUtil.randomInt(0, size - singleCount - 1);
			choosen[2] = pair[rem];
		}

		// The pick is among three slots when absent digits exist, otherwise among the first two.
		rem = MathUtil.randomInt(0, size - singleCount > 0 ? 2 : 1);
		options = choosen[rem];

		return options;
	}

	public final void onEnter(byte previousState) {
		super.onEnter(previousState);
		if (previousState == 1) {
			this.lastTime = System.currentTimeMillis();
			// Coming from state 1 the flash phase starts now and runs for flashDelay.
			this.duration = this.flashDelay;
		} else if (previousState == 6) {
			// Back from a pause, the digit on screen keeps the rest of its time.
			this.lastTime += this.pauseDuration;
		}
	}

	public final void updateMessage(byte previousState) {
		// Choosing the true count scores level*10, and timeBonus records the seconds left. A -1
		// option also counts as right when the true count is not among the choices.
		if (this.ready) {
			if (this.shown[1] == this.choices[this.cursor]) {
				this.hasBonus = true;
				this.correctScore = (short)(this.level * 10);
				this.timeBonus  = (short)this.secondsLeft;
			} else {
				boolean allow = true;
				for (int i = 0; i < this.choices.length; i++) {
					if (this.choices[i] == this.shown[1]) {
						allow = false;
						break;
					}
				}
				
				if (allow && this.choices[cursor] == -1) {
					this.hasBonus = true;
					this.correctScore = (short)(this.level * 10);
					this.timeBonus  = (short)this.secondsLeft;
				} else {
					this.hasBonus = false;
				}
			}
		}

		super.updateMessage(previousState);
	}

	public final byte getVariant() {
		return 2;
	}
}
