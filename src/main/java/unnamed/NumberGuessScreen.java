/*
 * Runs a puzzle where the player rebuilds a left-to-right arithmetic chain whose result is shown.
 * newGame draws five values and four distinct operators, computes the target, shuffles the values
 * into a top row and then empties the equation slots. handleKey moves a cursor over the top row,
 * picks a value, then moves answerCursor over the empty slots and places it; once every slot is
 * filled, evaluate checks the chain against targetValue. paint draws the top row, then the chain
 * with its operators, placed values and the "=target" text.
 */
package unnamed;

import com.renrolia.games.common.midp20.Painter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberGuessScreen extends GameScreen {

    /**
     * the five generated values in random order, shown as the top row; indexed by cursorIndex and
     * revealedSlots
     */
    private byte[] shuffledValues;
    /**
     * true where the value at the same top-row index has been placed in the chain
     */
    private boolean[] revealedSlots;
    /**
     * five rows of {operator, value}; row 0 has operator -1 and no symbol, rows 1 to 4 each hold a
     * different operator 0 to 3. After newGame, a value of 0 marks an empty slot
     */
    private byte[][] guessRows;
    /**
     * the result the chain must reach, computed while the rows still hold the generated values
     */
    private short targetValue;
    private byte cursorIndex = 0;
    /**
     * true between picking a top-row value and placing it; left and right then move answerCursor
     * instead of cursorIndex
     */
    private boolean answering = false;
    /**
     * the guessRows row that will receive the picked value
     */
    private byte answerCursor;
    private SpriteSheet digitSprites;

    public NumberGuessScreen(GameMidlet midlet, byte screenId, byte gameType, Image moonSheet, ScreenLabel darkLabelA, ScreenLabel darkLabelB, SpriteSheet starSprites, Image background, Font fontLight, Font fontDark, TextPainter painter, short moonRadius) {
        super(midlet, screenId, gameType, 45000L, (short) 24, (short) 20, (short) 23, moonSheet, darkLabelA, darkLabelB, background, fontLight, fontDark, painter, (byte) 3, moonRadius);
        usesCursor = true;
        // images are loaded only here; reset releases digitSprites and sets it to null
        loadImages();
    }

    public final void reset() {
        super.reset();
        shuffledValues = null;
        guessRows = null;
        revealedSlots = null;
        if (digitSprites != null) {
            digitSprites.release();
            digitSprites = null;
        }
    }

    public final void pauseGame() {
        super.pauseGame();
    }

    public final void paint(Graphics g, Painter canvas, short w, short h) {
        TextPainter.drawText(g, canvas, "--------", 0, h / 2, w, super.font, primaryTextStyle, true, false, -1);
        // centres the top row: half the total width of the cells lies left of the screen middle
        int cellX = (w >> 1) - ((digitSprites.getFrameWidth((short) 0) * shuffledValues.length) / 2);
        int cellY = h / 4 - digitSprites.getFrameHeight((short) 0) / 2 + systemFont.getHeight() / 2;
        int hlX = 0, hlY = 0;
        for (int i = 0; i < shuffledValues.length; i++) {
            boolean revealed = revealedSlots[i];
            // the last frame argument is 1 for a value already placed and 0 for a free one
            digitSprites.draw(g, canvas, (short) cellX, (short) cellY, (short) 0, (short) 0, (short) (revealed ? 1 : 0), (byte) 0);
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(shuffledValues[i]);
            super.font.drawString(g, canvas, cellX + digitSprites.getFrameWidth((short) 0) / 5, cellY, GameScreen.textBuffer.toString());
            // the cursor position is kept only for the selected cell and drawn after the loop
            if (i == cursorIndex) {
                hlX = cellX - (cursor.getFrameWidth((short) 0) >> 2);
                hlY = cellY + ((cursor.getFrameHeight((short) 0) << 1) / 3);
            }
            cellX += digitSprites.getFrameWidth((short) 0);
        }
        // while a value is being placed the cursor is hidden, except while cursorAnim is 1
        if (!answering || cursorAnim == 1) cursor.draw(g, canvas, (short) hlX, (short) hlY, (short) 0, cursorAnim, cursorFrame, (byte) 0);
        int opW = super.font.charWidth - 5;
        int cellW = digitSprites.getFrameWidth((short) 0) - 5;
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append('=').append(targetValue);
        // estimated chain width, each column taking cellW plus an operator gap; e.g. charWidth 8
        // and frame width 20 give opW 3 and cellW 15, so 15 + 6 - 0 = 21 per column, 105 for five,
        // plus the "=target" width
        int lineW = (cellW + (opW << 1) - opW / 4) * shuffledValues.length + super.font.stringWidth(GameScreen.textBuffer.toString()) - opW / 4;
        int startX = (w >> 1) - lineW / 2;
        int lineY = h / 4 + h / 2 - digitSprites.getFrameHeight((short) 0) / 2;
        for (int col = 0; col < shuffledValues.length; col++) {
            if (col != 0) {
                GameScreen.textBuffer.setLength(0);
                int op = 0;
                // column 0 is skipped, so its operator -1 never needs a symbol; 0 to 3 map to +,
                // -, x and :
                switch (guessRows[col][0]) {
                    case 0: op = '+'; break;
                    case 1: op = '-'; break;
                    case 2: op = 'x'; break;
                    case 3: op = ':'; break;
                }
                if (op != 0) GameScreen.textBuffer.append((char) op);
                super.font.drawString(g, canvas, startX + (opW * 3 / 4) - opW / 4, lineY + 2, GameScreen.textBuffer.toString());
                startX += (opW << 1) - opW / 4;
            }
            digitSprites.draw(g, canvas, (short) startX, (short) lineY, (short) 0, (short) 0, (short) 0, (byte) 0);
            // while placing, the target slot is drawn again with frame 2 and previews the value
            // under cursorIndex
            if (answering && cursorAnim != 1 && col == answerCursor) {
                digitSprites.draw(g, canvas, (short) startX, (short) lineY, (short) 0, (short) 0, (short) 2, (byte) 0);
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(shuffledValues[cursorIndex]);
                super.font.drawString(g, canvas, startX + cellW / 5, lineY, GameScreen.textBuffer.toString());
            }
            // only filled slots show a number, because 0 marks an empty one
            if (guessRows[col][1] != 0) {
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(guessRows[col][1]);
                super.font.drawString(g, canvas, startX + cellW / 5, lineY, GameScreen.textBuffer.toString());
            }
            startX += cellW;
        }
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append('=').append(targetValue);
        super.font.drawString(g, canvas, startX + opW / 2, lineY, GameScreen.textBuffer.toString());
        super.paint(g, canvas, w, h);
    }

    public final void paintOverlay(Graphics g, Painter canvas, short w, short h) {
        super.paintOverlay(g, canvas, w, h);
    }

    public final void handleKey(int gameAction, int keyCode, int softKey) {
        // input is ignored while cursorAnim is 1, which each selection sets; only gameAction 1 is
        // handled
        if (cursorAnim == 1) return;
        if (gameAction == 1) {
            if (!answering) {
                // outside answering mode, key code 52 (keypad 4) or softKey 2 moves cursorIndex
                // left and key code 54 (keypad 6) or softKey 5 moves it right, wrapping at both
                // ends
                if (!(keyCode == 52 || softKey == 2)) {
                    if ((keyCode == 54 || softKey == 5)) {
                        cursorIndex++;
                        if (cursorIndex == shuffledValues.length) cursorIndex = 0;
                        return;
                    }
                    // selecting a placed value takes it back out of the chain; selecting a free
                    // one starts answering mode with answerCursor on the first empty row
                    if (keyCode == 53 || softKey == 8 || MathUtil.isSelectKey(keyCode, softKey)) {
                        if (revealedSlots[cursorIndex]) {
                            cursorAnim = 1;
                            revealedSlots[cursorIndex] = false;
                            // clears the first row whose value equals the selected value
                            for (int i = 0; i < guessRows.length; i++) {
                                if (guessRows[i][1] == shuffledValues[cursorIndex]) {
                                    guessRows[i][1] = 0;
                                    break;
                                }
                            }
                        } else {
                            cursorAnim = 1;
                            answering = true;
                            revealedSlots[cursorIndex] = true;
                            answerCursor = findEmptySlot();
                        }
                        SoundPlayer.play("/toctoc.mid");
                        return;
                    }
                    return;
                } else {
                    cursorIndex--;
                    if (cursorIndex < 0) cursorIndex = (byte) (shuffledValues.length - 1);
                    return;
                }
            } else {
                // left and right step answerCursor with wrap-around and keep stepping until it
                // rests on a row whose value is 0, so filled rows are skipped
                if (keyCode == 52 || softKey == 2) {
                    boolean done = false;
                    while (!done) {
                        answerCursor--;
                        if (answerCursor < 0) answerCursor = (byte) (shuffledValues.length - 1);
                        done = (guessRows[answerCursor][1] == 0);
                    }
                    return;
                }
                if (keyCode == 54 || softKey == 5) {
                    boolean done = false;
                    while (!done) {
                        answerCursor++;
                        if (answerCursor == shuffledValues.length) answerCursor = 0;
                        done = (guessRows[answerCursor][1] == 0);
                    }
                    return;
                }
                // placing ends answering mode; the chain is judged only when findEmptySlot finds
                // no empty row
                if (keyCode == 53 || softKey == 8 || MathUtil.isSelectKey(keyCode, softKey)) {
                    answering = false;
                    guessRows[answerCursor][1] = shuffledValues[cursorIndex];
                    if (findEmptySlot() == -1) {
                        if (isCorrect()) {
                            solved = true;
                            // baseScore is ten times the level and timeBonus is the remaining time
                            // cut to a short
                            baseScore = (short)(super.level * 10);
                            timeBonus = (short) remainingTime;
                            setState((byte) 3);
                        } else {
                            // a wrong chain empties every slot and frees every top-row value, and
                            // play goes on without a state change
                            solved = false;
                            for (int i = 0; i < guessRows.length; i++) {
                                guessRows[i][1] = 0;
                                revealedSlots[i] = false;
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    private boolean isCorrect() {
        // limit 4 makes evaluate cover all five rows
        int result = evaluate(4);
        return result == targetValue;
    }

    public final void newGame() {
        // the operators are drawn first, then the target is computed, then the values are shuffled
        // and cleared; clearing earlier would leave shuffleAnswers with only zeros
        guessRows = new byte[5][2];
        byte[] pool = new byte[4];
        for (int i = 0; i < pool.length; i++) pool[i] = (byte) i;

        guessRows[0][0] = -1;
        // row 0 takes no operator, only a starting value from 1 to 9
        guessRows[0][1] = (byte) MathUtil.randomInt(1, 9);
        int remaining = pool.length;
        for (int i = 0; i < 4; i++) {
            // draws without repetition by moving the last live entry into the picked slot; e.g.
            // pool {0,1,2,3} and pick 1 give operator 1 and leave {0,3,2,-1}, so each operator is
            // used exactly once
            byte pick = (byte) MathUtil.randomInt(0, remaining - 1);
            guessRows[i + 1][0] = pool[pick];
            if (pool[pick] != 3) {
                guessRows[i + 1][1] = (byte) MathUtil.randomInt(1, 9);
            } else {
                // a division takes its operand from the divisors of the running result
                int cur = evaluate(i);
                // the divisor bound is the running result capped at 9; a null array gives operand
                // 1, and an array whose first entry is 0 falls back to a random 1 to 9
                int max = (cur < 9) ? cur : 9;
                int[] results = MathUtil.findDivisors(cur, max);
                guessRows[i + 1][1] = (byte) ((results != null)
                        ? ((results[0] != 0) ? results[(byte) MathUtil.randomInt(0, results.length - 1)] : MathUtil.randomInt(1, 9))
                        : 1);
            }
            remaining--;
            pool[pick] = pool[remaining];
            pool[remaining] = -1;
        }
        // evaluate(i) above covers rows 0 to i, which are already filled when row i + 1 is chosen
        targetValue = (short) evaluate(4);
        shuffleAnswers();
        revealedSlots = new boolean[5];
        // from here on, a value of 0 means an empty slot
        for (int i = 0; i < guessRows.length; i++) guessRows[i][1] = 0;
    }

    private byte findEmptySlot() {
        // returns the first row whose value is 0, or -1 when all five are filled
        byte result = -1;
        byte i = 0;
        while (i < guessRows.length) {
            if (guessRows[i][1] == 0) { result = i; break; }
            i++;
        }
        return result;
    }

    private void loadImages() {
        try {
            Image[] frames = new Image[1];
            frames[0] = Image.createImage("/casillanum.png");
            short[][] rects = new short[1][2];
            rects[0][0] = 3;
            rects[0][1] = 1;
            byte[] types = new byte[1];
            types[0] = 1;
            digitSprites = new SpriteSheet(frames, rects, types);
            digitSprites.setAnimation((short) 0x0000, (short) 0x0000, (short) 0x0000, (short) 0x0003, (byte) 1);
        } catch (Exception e) {
            // the sprites stay unset when the image cannot be loaded
        }
    }

    private void shuffleAnswers() {
        // copies the values and draws without repetition, filling the picked spot with the last
        // live entry; e.g. temp {4,7,2,5,3} and pick 1 give 7 and leave {4,3,2,5} live
        shuffledValues = new byte[5];
        byte[] temp = new byte[5];
        for (int i = 0; i < 5; i++) temp[i] = guessRows[i][1];
        int remaining = 5;
        for (int i = 0; i < 5; i++) {
            int pick = MathUtil.randomInt(0, remaining - 1);
            shuffledValues[i] = temp[pick];
            temp[pick] = temp[remaining - 1];
            remaining--;
        }
    }

    // applies the operators of rows 0..limit from left to right
    private int evaluate(int limit) {
        // starts from row 0's value, and row 0's operator -1 matches no case, so that value is not
        // applied twice; e.g. rows (-1,4),(0,3),(2,2),(1,5),(3,3) give 4+3=7, 7x2=14, 14-5=9,
        // 9:3=3
        int result = guessRows[0][1];
        for (int i = 0; i < limit + 1; i++) {
            byte value = guessRows[i][1];
            switch (guessRows[i][0]) {
                case 0: result += value; break;
                case 1: result -= value; break;
                case 2: result *= value; break;
                case 3: result = (value != 0) ? (result / value) : Integer.MIN_VALUE; break;
            }
        }
        return result;
    }

    public final void applyLevel(byte level) {
        super.applyLevel(level);
    }

    public final void onFrame(byte frame) {
        super.onFrame(frame);
    }

    public final void onEnter() {
        super.onEnter();
    }

    public final byte getScreenId() {
        // returns 8 whatever screenId the constructor received
        return 8;
    }
}
