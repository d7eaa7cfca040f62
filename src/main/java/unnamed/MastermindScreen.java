/*
 * Runs a five-slot arithmetic puzzle. newGame builds a hidden chain (start op1 n1 op2 n2 op3 n3
 * op4 n4) that uses each of the four operators once, records its value as the target, shuffles the
 * five operands into secret and clears them from the chain. The player moves a cursor along
 * secret, picks a digit, then places it in a free chain slot; handleKey drives this through the
 * editing flag, and paintBoard draws both rows from the same arrays. Once every slot is filled,
 * evaluateRow checks the chain left to right against the target, and the round either ends as
 * solved or has all slots emptied. newGame must run, and the sprite must be loaded, before
 * paintBoard or handleKey, since both read secret, guesses and board without null checks.
 */
package unnamed;

import com.renrolia.games.common.midp20.Painter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MastermindScreen extends BaseScreen {

    /**
     * The five operands in shuffled order, each between 1 and 9; the player picks from them by
     * cursor index.
     */
    private byte[] secret;
    /**
     * locked[x] is true once secret[x] is picked or placed; paintBoard draws such a cell with
     * frame 1.
     */
    private boolean[] locked;
    // Each row holds {operator, operand}; row 0 is the starting operand
    private byte[][] guesses;
    /**
     * The value of the generated chain, and the number shown after '=' on the lower row.
     */
    private short targetValue;
    /**
     * The index into secret of the highlighted digit; it wraps at both ends in handleKey.
     */
    private byte cursor = 0;
    /**
     * True between picking a digit and confirming its slot; while set, left and right move
     * selectedRow instead of cursor.
     */
    private boolean editing = false;
    /**
     * The chain row the picked digit goes into; while editing it always points at a row whose
     * operand is 0.
     */
    private byte selectedRow;
    private Sprite board;

    public MastermindScreen(TextResource strings, byte screenIndex, byte layoutMode,
                            Image spriteSheet, BitmapFont titleFont, BitmapFont textFont,
                            Sprite cursorSprite, Image separatorImage, Font menuFont, Font hintFont,
                            QuizCanvas canvas, short bgColor) {
        super(strings, screenIndex, layoutMode, 45000L,
                (short) 24, (short) 20,
                (short) 23, spriteSheet, titleFont, textFont,
                separatorImage, menuFont, hintFont, canvas, (byte) 3, bgColor);
        super.usesBoard = true;
        // The cell sprite is loaded here; reset and release dispose it, and restart loads it
        // again.
        loadBoardImages();
    }

    /**
     * This drops the puzzle arrays and the sprite, so newGame and restart must both run before the
     * screen paints again.
     */
    public final void reset() {
        super.reset();
        this.secret = null;
        this.guesses = null;
        this.locked = null;
        if (this.board != null) {
            this.board.dispose();
            this.board = null;
        }
    }

    public final void show() {
        super.show();
    }

    /**
     * Draws the digit row in the upper half, the chain row in the lower half and '=target' after
     * it, then lets the base screen paint on top.
     */
    public final void paintBoard(Graphics g, Painter p, short w, short h) {
        // This divider text across the vertical middle separates the digit row from the chain row.
        QuizCanvas.drawWrappedText(g, p, "--------",
                0, h / 2, w, super.textFont, super.textColor, true, false, -1);

        int cellWidth = this.board.getFrameWidth((short) 0);
        // This centers the digit row: with w 240, a cell width of 30 and five digits, the row
        // starts at 120 - 75 = 45.
        int startX = (w >> 1) - ((cellWidth * this.secret.length) / 2);
        int y = (h / 4) - (this.board.getFrameHeight((short) 0) / 2) + (super.systemFont.getHeight() / 2);
        short cursorX = 0;
        short cursorY = 0;

        for (int x = 0; x < this.secret.length; x++) {
            // Frame 1 marks digits already picked or placed.
            int frame = this.locked[x] ? 1 : 0;
            this.board.paint(g, p, (short) startX, (short) y, (short) 0, (short) 0, (short) frame, (byte) 0);

            BaseScreen.textBuffer.setLength(0);
            BaseScreen.textBuffer.append(this.secret[x]);
            // Digits are drawn a fifth of a cell in from the left edge of the cell.
            super.textFont.drawString(g, p, startX + (cellWidth / 5), y, BaseScreen.textBuffer.toString());

            // Only the cursor's cell records the cursor position; the sprite is drawn after the
            // loop so that it lies on top.
            if (x == this.cursor) {
                cursorX = (short) (startX - (super.cursorSprite.getFrameWidth((short) 0) / 4));
                cursorY = (short) (y + (super.cursorSprite.getFrameHeight((short) 0) << 1) / 3);
            }

            startX += cellWidth;
        }

        // While editing, the digit cursor is drawn only in cursorState 1; the other states show
        // the slot highlight in the lower row instead.
        if (!this.editing || super.cursorState == 1) {
            super.cursorSprite.paint(g, p, cursorX, cursorY, (short) 0, super.cursorState, super.cursorFrame, (byte) 0);
        }

        // The lower row uses cells 5 narrower, plus an operator gap equal to the title font's char
        // width minus 5.
        int step = super.titleFont.charWidth - 5;
        cellWidth -= 5;

        BaseScreen.textBuffer.setLength(0);
        BaseScreen.textBuffer.append('=').append(this.targetValue);
        // This centers the chain together with the '=target' text, counting one operator gap per
        // slot in the width.
        startX = (w >> 1) - (((cellWidth + step) * this.secret.length) + super.textFont.stringWidth(BaseScreen.textBuffer.toString())) / 2;
        // The lower row sits at three quarters of the height, centered on the cell's height.
        int startY = (h / 4) + (h / 2) - (this.board.getFrameHeight((short) 0) / 2);

        for (int slot = 0; slot < this.secret.length; slot++) {
            // Row 0 is the starting operand, so no operator is drawn in front of it.
            if (slot != 0) {
                BaseScreen.textBuffer.setLength(0);
                char ch;
                switch (this.guesses[slot][0]) {
                    case 0:
                        ch = '+';
                        break;
                    case 1:
                        ch = '-';
                        break;
                    case 2:
                        ch = 'x';
                        break;
                    case 3:
                        ch = ':';
                        break;
                    // Any other operator code draws an empty string but still takes up the gap.
                    default:
                        ch = 0;
                        break;
                }
                if (ch != 0) {
                    BaseScreen.textBuffer.append(ch);
                }
                super.textFont.drawString(g, p, startX, startY, BaseScreen.textBuffer.toString());
                startX += step;
            }

            this.board.paint(g, p, (short) startX, (short) startY, (short) 0, (short) 0, (short) 0, (byte) 0);
            // This highlights the target slot with frame 2 and previews the picked digit in it
            // before it is confirmed.
            if (this.editing && super.cursorState != 1 && slot == this.selectedRow) {
                this.board.paint(g, p, (short) startX, (short) startY, (short) 0, (short) 0, (short) 2, (byte) 0);
                BaseScreen.textBuffer.setLength(0);
                BaseScreen.textBuffer.append(this.secret[this.cursor]);
                super.textFont.drawString(g, p, startX + (cellWidth / 5), startY, BaseScreen.textBuffer.toString());
            }

            // Zero marks an empty slot, so nothing is drawn there; placed operands are never 0.
            if (this.guesses[slot][1] != 0) {
                BaseScreen.textBuffer.setLength(0);
                BaseScreen.textBuffer.append(this.guesses[slot][1]);
                super.textFont.drawString(g, p, startX + (cellWidth / 5), startY, BaseScreen.textBuffer.toString());
            }

            startX += cellWidth;
        }

        BaseScreen.textBuffer.setLength(0);
        BaseScreen.textBuffer.append('=').append(this.targetValue);
        // startX now points just past the last cell, so '=target' follows the chain.
        super.textFont.drawString(g, p, startX, startY, BaseScreen.textBuffer.toString());
        super.paintBoard(g, p, w, h);
    }

    public final void paintOverlay(Graphics g, Painter p, short w, short h) {
        super.paintOverlay(g, p, w, h);
    }

    public final void handleKey(int type, int keyCode, int gameAction) {
        // Input is ignored while cursorState is 1 and for any event type other than 1; both
        // selection branches below set cursorState to 1.
        if (super.cursorState == 1 || type != 1) {
            return;
        }
        if (!this.editing) {
            // 52 and 54 are the MIDP KEY_NUM4 and KEY_NUM6 codes, and game actions 2 and 5 are
            // LEFT and RIGHT; the cursor wraps around the five digits.
            if (keyCode == 52 || gameAction == 2) {
                if (--this.cursor < 0) {
                    this.cursor = (byte) (this.secret.length - 1);
                }
            } else if (keyCode == 54 || gameAction == 5) {
                if (++this.cursor == this.secret.length) {
                    this.cursor = (byte) 0;
                }
            } else if (keyCode == 53 || gameAction == 8 || MathUtils.isSelectKey(keyCode, gameAction)) {
                int i;
                // Selecting a placed digit takes it back: the digit is unlocked and the first
                // chain row holding the same value is emptied, so with duplicate digits the row
                // with the lowest index is the one cleared.
                if (this.locked[this.cursor]) {
                    super.cursorState = (byte) 1;
                    this.locked[this.cursor] = false;
                    i = 0;
                    while (true) {
                        if (i >= this.guesses.length) {
                            break;
                        } else if (this.guesses[i][1] == this.secret[this.cursor]) {
                            this.guesses[i][1] = 0;
                            break;
                        } else {
                            i++;
                        }
                    }
                } else {
                    // Picking a free digit starts editing, and the slot choice begins at the first
                    // empty row. Such a row always exists, because a chain is judged as soon as it
                    // fills and is then either solved or cleared.
                    super.cursorState = (byte) 1;
                    this.editing = true;
                    this.locked[this.cursor] = true;
                    this.selectedRow = findFreeSlot();
                }
                SoundPlayer.play("/toctoc.mid");
            }
        } else if (keyCode == 52 || gameAction == 2) {
            boolean found = false;
            do {
                this.selectedRow--;
                if (this.selectedRow < 0) {
                    this.selectedRow = (byte) (this.secret.length - 1);
                }
                if (this.guesses[this.selectedRow][1] == 0) {
                    found = true;
                }
            } while (!found);
        } else if (keyCode == 54 || gameAction == 5) {
            boolean found = false;
            do {
                this.selectedRow++;
                if (this.selectedRow == this.secret.length) {
                    this.selectedRow = (byte) 0;
                }
                if (this.guesses[this.selectedRow][1] == 0) {
                    found = true;
                }
            } while (!found);
        } else if (keyCode == 53 || gameAction == 8 || MathUtils.isSelectKey(keyCode, gameAction)) {
            // Confirming stores the picked digit in the chosen row and leaves editing; the round
            // is judged only once no row is empty.
            this.editing = false;
            this.guesses[this.selectedRow][1] = this.secret[this.cursor];
            if (findFreeSlot() == -1) {
                // A solved round scores the time left times 10 plus the screen's answer points,
                // then switches to state 3.
                if (isSolved()) {
                    super.solved = true;
                    super.timeScore = (short) (super.timeLeft * 10);
                    super.answerScore = (short) super.answerPoints;
                    changeState((byte) 3);
                    return;
                }
                // A full but wrong chain is wiped: every row is emptied and every digit unlocked,
                // so the player places the same digits again toward the same target.
                super.solved = false;
                for (int i = 0; i < this.guesses.length; i++) {
                    this.guesses[i][1] = 0;
                    this.locked[i] = false;
                }
            }
        }
    }

    /**
     * This evaluates the whole chain, rows 0 to 4, so any placement that reaches the target
     * counts, not only the generated order.
     */
    private boolean isSolved() {
        if (evaluateRow(4) == this.targetValue) {
            return true;
        }
        return false;
    }

    // Builds a random equation using each operator once, then clears the operands for the player to place
    public final void newGame() {
        // There are five rows: row 0 is the starting number, and rows 1 to 4 each take one
        // operator.
        this.guesses = new byte[5][2];
        // This is the pool of operator codes 0 to 3 (+, -, x, :), drawn from without repeats.
        byte[] storage = new byte[4];
        for (int i = 0; i < storage.length; i++) {
            storage[i] = (byte) i;
        }
        // Operator -1 matches no case in evaluateRow, so row 0 only supplies the starting value.
        this.guesses[0][0] = -1;
        this.guesses[0][1] = (byte) MathUtils.randomInt(1, 9);
        int tmp = storage.length;
        for (int i = 0; i < 4; i++) {
            // The pick is made among the tmp codes still unused.
            byte index = (byte) MathUtils.randomInt(0, tmp - 1);
            this.guesses[i + 1][0] = storage[index];
            if (storage[index] != 3) {
                this.guesses[i + 1][1] = (byte) MathUtils.randomInt(1, 9);
            } else {
                // Division gets an operand that divides the running value, so the result stays
                // whole. For 12, divisorsOf(12, 9) gives {2, 3, 4, 6}; for 11 no divisor lies in 2
                // to 9, so 1 is used; for 0 the {0} result allows any value from 1 to 9.
                int partial = evaluateRow(i);
                // A negative running value passes through as a negative limit, and divisorsOf uses
                // its magnitude, so -6 gives {2, 3, 6}.
                int min = partial < 9 ? partial : 9;
                int[] divisors = MathUtils.divisorsOf(partial, min);
                if (divisors != null) {
                    this.guesses[i + 1][1] = (byte) (divisors[0] != 0 ? divisors[(byte) MathUtils.randomInt(0, divisors.length - 1)] : MathUtils.randomInt(1, 9));
                } else {
                    this.guesses[i + 1][1] = (byte) 1;
                }
            }
            // This removes the used code by moving the last live entry into its place and
            // shrinking the pool.
            tmp--;
            storage[index] = storage[tmp];
            storage[tmp] = (byte) -1;
        }
        // The target and the shuffle must run before the loop below erases the operands they read.
        this.targetValue = (short) evaluateRow(4);
        shuffleSecret();
        // Locks start all false; the loop then sets each operand to 0, the empty marker, and
        // leaves the operators in place.
        this.locked = new boolean[5];
        for (int i = 0; i < this.guesses.length; i++) {
            this.guesses[i][1] = 0;
        }
    }

    /**
     * Returns the lowest row index whose operand is 0, or -1 when all five rows are filled.
     */
    private byte findFreeSlot() {
        byte b = -1;
        int i = 0;
        while (i < this.guesses.length) {
            if (this.guesses[i][1] == 0) {
                b = (byte) i;
                return b;
            }
            i++;
        }
        return b;
    }

    /**
     * Builds the one-image cell sprite from /casillanum.png. Any exception is swallowed, so board
     * can stay null when the image cannot be loaded.
     */
    private void loadBoardImages() {
        try {
            Image[] images = new Image[1];
            images[0] = Image.createImage("/casillanum.png");

            short[][] pos = new short[1][2];
            pos[0][0] = 3;
            pos[0][1] = 1;

            byte[] frames = new byte[1];
            frames[0] = 1;

            this.board = new Sprite(images, pos, frames);
            MathUtils.pauseBriefly();
            this.board.setAnimation((short) 0, (short) 0, (short) 0, (short) 3, (byte) 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the five operands and draws them into secret without repeats: each pick takes a
     * random live index, then the last live value moves into that spot. For example, from
     * {3,7,2,5,1}, picking index 1 gives 7 and leaves {3,1,2,5}. The operands must still be
     * present, so this runs before newGame clears them.
     */
    private void shuffleSecret() {
        this.secret = new byte[5];
        byte[] values = new byte[5];
        for (int i = 0; i < 5; i++) {
            values[i] = this.guesses[i][1];
        }
        int tmp = 5;
        for (int i = 0; i < 5; i++) {
            int index = MathUtils.randomInt(0, tmp - 1);
            this.secret[i] = values[index];
            values[index] = values[tmp - 1];
            tmp--;
        }
    }

    /**
     * Folds rows 0 to lastRow from left to right, with no operator precedence and with integer
     * division truncating toward zero. Example: rows 5, +3, x2, -4, :2 give ((5+3)*2-4)/2 = 6.
     */
    private int evaluateRow(int lastRow) {
        int result = this.guesses[0][1];
        for (int i = 0; i < lastRow + 1; i++) {
            byte value = this.guesses[i][1];
            switch (this.guesses[i][0]) {
                case 0:
                    result += value;
                    break;
                case 1:
                    result -= value;
                    break;
                case 2:
                    result *= value;
                    break;
                case 3:
                    // A zero divisor yields Integer.MIN_VALUE instead of throwing, and the later
                    // rows keep working on that value.
                    result = value != 0 ? result / value : Integer.MIN_VALUE;
                    break;
            }
        }
        return result;
    }

    public final void setLayer(byte layer) {
        super.setLayer(layer);
    }

    public final void setPriority(byte priority) {
        super.setPriority(priority);
    }

    public final void onPause() {
        super.onPause();
    }

    public final byte getType() {
        return (byte) 8;
    }

    /**
     * The sprite is freed after the base release; restart loads it again.
     */
    public final void release() {
        super.release();
        if (this.board != null) {
            this.board.dispose();
            this.board = null;
        }
    }

    /**
     * This reloads the cell sprite that reset or release disposed.
     */
    public final void restart() {
        super.restart();
        loadBoardImages();
    }

}
