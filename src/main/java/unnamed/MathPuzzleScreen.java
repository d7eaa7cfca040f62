/*
 * Runs a mental-arithmetic round: a chain of ten cells (a start number followed by nine operator
 * and operand steps) is flashed one cell at a time, then the player picks the chain's result from
 * four options. setLevel fills the chain with one of three generators, computes target with
 * evaluateChain and builds the options with loadBackground; it relies on cells already being
 * allocated by initLayout. animate drives playback from lastTickMillis and tickInterval, then
 * hands over to the answer phase, while drawHeader switches between the flashing cell and the
 * option grid according to playing. dispatchKey moves the selection and confirms it, and
 * updateMessage scores the pick.
 */
package unnamed;

import com.renrolia.games.common.nokia.Painter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MathPuzzleScreen extends GameScreen {

    /**
     * Answer-phase time limit; animate copies it into duration when playback ends.
     */
    private long savedTimeLimit;
    /**
     * Playback time limit; onEnter puts it into duration when entering from state 1.
     */
    private long fullTimeLimit;
    /**
     * Start of the current show or blank phase; onEnter moves it forward by pauseDuration after a
     * pause.
     */
    private long lastTickMillis;
    /**
     * Length of a show phase in milliseconds; a blank phase lasts half as long.
     */
    private long tickInterval;
    /**
     * Ten [operator, operand] rows. Row 0 has operator -1 and holds the start number; rows 1 to 9
     * use 0 for '+', 1 for '-', 2 for 'x' and 3 for ':'.
     */
    private byte[][] cells;
    /**
     * drawGrid reads it row by row as a 2 by 2 grid, and selectedIndex indexes it.
     */
    private short[]  values;
    /**
     * Cell currently shown; it reaches 10 when playback is over.
     */
    private byte     cellIndex;
    /**
     * Highlighted option, from 0 to values.length - 1, wrapping at both ends.
     */
    private byte     selectedIndex;
    private short    target;
    /**
     * Set by a confirm; animate leaves for state 3 once it is set and the confirm animation has
     * ended.
     */
    private boolean  finished;
    /**
     * True during a show phase, and false during a blank phase and after the last cell.
     */
    private boolean  flashing;
    /**
     * True while cells are being played back; input is ignored and drawHeader shows drawTarget
     * until animate clears it.
     */
    private boolean  playing;


    public MathPuzzleScreen(StringTable texts,
            byte level, byte exerciseNumber,
            Image background,
            BitmapFont labelBitmapFont, BitmapFont normalBitmapFont,
            SpriteSheet sprites, Image unusedImage,
            Font normalFont,
            Font labelFont,
            BrainCanvas board,
            short hintId) {
        super(texts, level, exerciseNumber, 0L, (short) 22, (short) 20, (short) 21, background, unusedImage, labelFont, normalFont, board, (byte) 1, hintId);
    }

    @Override
    public final void setLevel(byte level) {
        super.setLevel(level);
        long timerMillis;
        long draftMillis;
        // Each level picks a time pair and a generator: level 2 uses initChalk with 30 s of
        // playback and 15 s to answer, level 3 uses loadSignSprite with 20 s and 10 s, and any
        // other level uses advanceStage with 40 s and 20 s.
        switch (level) {
            case 2:
                timerMillis = 30000L;
                draftMillis = 15000L;
                initChalk();
                break;
            case 3:
                timerMillis = 20000L;
                draftMillis = 10000L;
                loadSignSprite();
                break;
            default:
                timerMillis = 40000L;
                draftMillis = 20000L;
                advanceStage();
                break;
        }
        // target has to be set before loadBackground, which builds the options around it;
        // evaluateChain(9) runs the whole chain.
        target = (short) evaluateChain(9);
        loadBackground();
        // duration starts at the answer time; onEnter from state 1 replaces it with fullTimeLimit
        // for playback.
        duration = draftMillis;
        savedTimeLimit = draftMillis;
        fullTimeLimit = timerMillis;
        playing = true;
        // Each cell takes a show phase plus a half-length blank, 1.5 * tickInterval, so ten cells
        // fill about timerMillis. At level 1, 40000 / 10 = 4000 and tickInterval = 2666 ms, giving
        // 2666 + 1333 per cell and about 40 s in all.
        long totalTicks = timerMillis / 10L;
        tickInterval = totalTicks * 2L / 3L;
        selectedIndex = 0;
        finished = false;
        timed = false;
        flashing = true;
    }

    @Override
    public final void release() {
        super.release();
        cells = null;
        values = null;
    }

    @Override
    public final void scrollText() {
        super.scrollText();
    }

    /**
     * Alternates show and blank phases. cellIndex advances as each cell is hidden, so it reaches 10
     * only after the last cell, and flashing is never set again after that, which keeps drawTarget
     * inside cells. After the last blank the quiz waits until duration has passed since startTime,
     * then switches to the answer phase with savedTimeLimit.
     */
    @Override
    public final void animate() {
        super.animate();
        if (playing) {
            if (flashing) {
                long elapsed = System.currentTimeMillis() - lastTickMillis;
                if (elapsed > tickInterval) {
                    flashing = false;
                    cellIndex++;
                    if (cellIndex > 9) {
                        flashing = false;
                    }
                    lastTickMillis = System.currentTimeMillis();
                }
            } else {
                // Blank phase: after tickInterval / 2 the next cell is shown, unless all ten cells
                // have been hidden.
                long flashMs = tickInterval / 2L;
                long elapsed = System.currentTimeMillis() - lastTickMillis;
                if (elapsed > flashMs) {
                    if (cellIndex != 10) {
                        flashing = true;
                        lastTickMillis = System.currentTimeMillis();
                    } else {
                        flashing = false;
                        // With every cell played, answers still open only once the playback time,
                        // measured from startTime against duration, has run out.
                        long totalElapsed = System.currentTimeMillis() - startTime;
                        if (totalElapsed > duration) {
                            playing = false;
                            duration = savedTimeLimit;
                            timed = true;
                            startWait();
                        }
                    }
                }
            }
        } else if (finished && animPhase == 0) {
            setState((byte) 3);
        }
    }

    /**
     * Draws the current cell during a show phase as the operator symbol followed by the operand,
     * centred vertically; [2, 4] is drawn as "x4". Row 0's operator -1 falls to the default case,
     * so the start number is shown alone.
     */
    private void drawTarget(Graphics graphics, Painter painterRef, short canvasWidth, short canvasHeight) {
        if (flashing) {
            textBuffer.setLength(0);
            int typeCode = cells[cellIndex][0];
            int symbol;
            switch (typeCode) {
                case 0:
                    symbol = '+';
                    break;
                case 1:
                    symbol = '-';
                    break;
                case 2:
                    symbol = 'x';
                    break;
                case 3:
                    symbol = ':';
                    break;
                default:
                    symbol = 0;
                    break;
            }
            int sym = symbol;
            if (symbol != 0) {
                textBuffer.append((char) sym);
            }
            textBuffer.append(cells[cellIndex][1]);
            BrainCanvas.drawWrappedText(graphics, painterRef, textBuffer.toString(), 0, canvasHeight / 2 - largeFont.getHeight() / 2, canvasWidth, null, largeFont, true, true, -1);
        }
    }

    /**
     * Draws heading text 19 and a dashed rule, then the options in values.length / 2 rows and
     * columns (2 by 2 for four options), each at half the canvas width and labelled from
     * lowerLetters, such as "a)12"; a none entry prints text 18. The chalk sprite is drawn last at
     * the selected option's position, with animPhase choosing its cell.
     */
    private void drawGrid(Graphics graphics, Painter painterRef, short canvasWidth) {
        int y1 = titleImage.getHeight() + 6;
        y1 = BrainCanvas.drawWrappedText(graphics, painterRef, texts.get(19), 0, y1, canvasWidth, null, labelFont, true, true, -1);
        int y2 = BrainCanvas.drawWrappedText(graphics, painterRef, "--------", 0, y1, canvasWidth, null, labelFont, true, true, -1);
        String emptyLabel = texts.get(18);
        int highlightX = 0;
        int highlightY = 0;
        for (int row = 0; row < values.length / 2; row++) {
            int x = 0;
            for (int col = 0; col < values.length / 2; col++) {
                int idx = row * (values.length / 2) + col;
                textBuffer.setLength(0);
                textBuffer.append(BrainTables.lowerLetters[idx]).append(')');
                if (values[idx] != Short.MIN_VALUE) {
                    textBuffer.append(values[idx]);
                } else {
                    textBuffer.append(emptyLabel);
                }
                BrainCanvas.drawWrappedText(graphics, painterRef, textBuffer.toString(), x, y2, canvasWidth / 2, null, labelFont, true, true, -1);
                if (idx == selectedIndex) {
                    highlightX = x;
                    highlightY = y2;
                }
                x += canvasWidth / 2;
            }
            y2 += labelFont.getHeight();
        }
        chalkSprite.drawCell(graphics, painterRef, (short) highlightX, (short) highlightY, (short) 0, animPhase, frame, (byte) 0);
    }

    @Override
    public final void drawHeader(Graphics graphics, Painter painterRef, short canvasWidth, short canvasHeight) {
        // playing selects the view: the flashing cell during playback and the option grid after
        // it.
        if (playing) {
            drawTarget(graphics, painterRef, canvasWidth, canvasHeight);
        } else {
            drawGrid(graphics, painterRef, canvasWidth);
        }
        super.drawHeader(graphics, painterRef, canvasWidth, canvasHeight);
    }

    @Override
    public final void drawHint(Graphics graphics, Painter painterRef, short canvasWidth, short canvasHeight) {
        super.drawHint(graphics, painterRef, canvasWidth, canvasHeight);
    }

    /**
     * Input is ignored while the numbers are playing and while a confirm is being animated.
     */
    @Override
    public final void dispatchKey(int eventType, int keyCode, int gameAction) {
        if (animPhase == 1) {
            return;
        }
        if (playing) {
            return;
        }
        // Only eventType 1 moves or confirms.
        if (eventType == 1) {
            if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                selectedIndex--;
                // selectedIndex is a byte, so stepping left from 0 gives -1, which wraps to the
                // last option.
                if (selectedIndex < 0) {
                    selectedIndex = (byte)(values.length - 1);
                }
            } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                selectedIndex++;
                if (selectedIndex == values.length) {
                    selectedIndex = 0;
                }
            } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || MathUtil.isRightKey(keyCode, gameAction)) {
                // Setting animPhase to 1 blocks further keys, allowing one confirm per round;
                // ready tells updateMessage to score the pick.
                ready = true;
                animPhase = 1;
                finished = true;
            }
        }
    }

    @Override
    public final void initLayout() {
        // Allocates the ten cells that the generators called from setLevel fill, and restarts the
        // phase clock.
        cellIndex = 0;
        flashing = false;
        cells = new byte[10][2];
        lastTickMillis = System.currentTimeMillis();
    }

    // Builds the four answer options; Short.MIN_VALUE stands for the "none of these" choice.
    private void loadBackground() {
        values = new short[4];
        short[] tmpVals = new short[5];
        tmpVals[0] = target;
        // Candidate distractors are target - 1 to target - 10 and target + 1 to target + 10, so
        // none of them equals target.
        short[] close = new short[20];
        for (int i = 0; i < 10; i++) {
            close[i] = (short)(target - i - 1);
        }
        for (int i = 0; i < 10; i++) {
            close[i + 10] = (short)(target + i + 1);
        }
        int remaining = 20;
        // Draws three different distractors without replacement: the picked slot is overwritten by
        // the last live candidate and the pool shrinks by one.
        for (int i = 1; i < 4; i++) {
            int n = MathUtil.randomInt(0, remaining - 1);
            tmpVals[i] = close[n];
            remaining--;
            close[n] = close[remaining];
        }
        // tmpVals now holds target, three distractors and a none marker, and the slot drawn from 0
        // to 4 is overwritten with the marker. Slot 0 drops the target, so none becomes the right
        // answer; slots 1 to 3 drop a distractor; slot 4 changes nothing, and then no none option
        // is offered.
        tmpVals[tmpVals.length - 1] = Short.MIN_VALUE;
        tmpVals[MathUtil.randomInt(0, tmpVals.length - 1)] = tmpVals[tmpVals.length - 1];
        System.arraycopy(tmpVals, 0, values, 0, values.length);
        // A marker among the first four values is moved to the last option and kept out of the
        // shuffle, so none, when offered, is always option d.
        int len = values.length;
        for (int i = 0; i < len; i++) {
            if (tmpVals[i] == Short.MIN_VALUE) {
                tmpVals[i] = tmpVals[len - 1];
                values[len - 1] = Short.MIN_VALUE;
                len--;
                break;
            }
        }
        // Shuffles the remaining len values into the leading options with the same swap-and-shrink
        // draw.
        int idx = 0;
        for (; len > 0; len--) {
            int sel = MathUtil.randomInt(0, len - 1);
            values[idx++] = tmpVals[sel];
            tmpVals[sel] = tmpVals[len - 1];
        }
    }

    /**
     * Level 1 chain: every cell gets an operand from 1 to 19, and rows 1 to 9 get a shuffled mix
     * of four '+', four '-' and one extra that is '+' or '-' by a near-even draw.
     */
    private void advanceStage() {
        for (int i = 0; i < cells.length; i++) {
            cells[i][1] = (byte) MathUtil.randomInt(1, 19);
        }
        byte[] aux = new byte[9];
        for (int i = 0; i < 4; i++) {
            aux[i] = 0;
        }
        for (int i = 4; i < 8; i++) {
            aux[i] = 1;
        }
        if (MathUtil.randomInt(0, 100) < 50) {
            aux[aux.length - 1] = 0;
        } else {
            aux[aux.length - 1] = 1;
        }
        for (int i = 0; i < 9; i++) {
            // Picks from the aux.length - i slots not yet used, then fills the gap with the last
            // unused slot.
            byte s = (byte) MathUtil.randomInt(0, aux.length - i - 1);
            cells[i + 1][0] = aux[s];
            aux[s] = aux[aux.length - i - 1];
        }
        cells[0][0] = -1;
    }

    /**
     * Level 2 chain: three each of '+', '-' and 'x' in random order; multipliers are kept to 1 to
     * 5, other operands to 1 to 19, and row 0 gets a start number from 1 to 19.
     */
    private void initChalk() {
        byte[] aux = new byte[9];
        for (int i = 0; i < 3; i++) {
            aux[i] = 0;
        }
        for (int i = 3; i < 6; i++) {
            aux[i] = 1;
        }
        for (int i = 6; i < 9; i++) {
            aux[i] = 2;
        }
        for (int i = 0; i < 9; i++) {
            byte s = (byte) MathUtil.randomInt(0, aux.length - i - 1);
            cells[i + 1][0] = aux[s];
            int lo, hi;
            if (aux[s] != 2) {
                lo = 1;
                hi = 19;
            } else {
                lo = 1;
                hi = 5;
            }
            byte v = (byte) MathUtil.randomInt(lo, hi);
            cells[i + 1][1] = v;
            aux[s] = aux[aux.length - i - 1];
        }
        cells[0][0] = -1;
        cells[0][1] = (byte) MathUtil.randomInt(1, 19);
    }

    /**
     * Level 3 chain: two of each operator plus a ninth that is '+', '-' or 'x' when coin is below
     * 33, below 66, or otherwise; multipliers are 1 to 5, and '+' and '-' operands are 1 to 19.
     */
    private void loadSignSprite() {
        byte[] auxTypes = new byte[9];
        for (int i = 0; i < 2; i++) {
            auxTypes[i] = 0;
        }
        for (int i = 2; i < 4; i++) {
            auxTypes[i] = 1;
        }
        for (int i = 4; i < 6; i++) {
            auxTypes[i] = 2;
        }
        for (int i = 6; i < 8; i++) {
            auxTypes[i] = 3;
        }
        int coin = MathUtil.randomInt(0, 99);
        if (coin < 33) {
            auxTypes[auxTypes.length - 1] = 0;
        } else if (coin < 66) {
            auxTypes[auxTypes.length - 1] = 1;
        } else {
            auxTypes[auxTypes.length - 1] = 2;
        }
        cells[0][0] = -1;
        cells[0][1] = (byte) MathUtil.randomInt(1, 19);
        int remaining = auxTypes.length;
        for (int i = 0; i < 9; i++) {
            byte n = (byte) MathUtil.randomInt(0, remaining - 1);
            cells[i + 1][0] = auxTypes[n];
            byte v;
            if (auxTypes[n] == 2) {
                v = (byte) MathUtil.randomInt(1, 5);
            } else if (auxTypes[n] == 3) {
                // Divisions pick a divisor of the running result so it stays whole.
                int max = evaluateChain(i) < 10 ? evaluateChain(i) : 10;
                int[] divs = MathUtil.divisorsOf(evaluateChain(i), max);
                // With no divisor list the operand is 1, and a list whose first entry is 0 falls
                // back to a random operand from 1 to 19.
                if (divs != null) {
                    if (divs[0] != 0) {
                        int idx = MathUtil.randomInt(0, divs.length - 1);
                        v = (byte) divs[idx];
                    } else {
                        v = (byte) MathUtil.randomInt(1, 19);
                    }
                } else {
                    v = 1;
                }
            } else {
                v = (byte) MathUtil.randomInt(1, 19);
            }
            cells[i + 1][1] = v;
            auxTypes[n] = auxTypes[remaining - 1];
            // The emptied last slot is marked -1 as the pool shrinks.
            auxTypes[remaining - 1] = -1;
            remaining--;
        }
    }

    /**
     * Starts from the start number and applies rows 0 to depth in order, with no precedence; row
     * 0's -1 matches no case and changes nothing. Division truncates toward zero: start 7, '+' 5
     * and ':' 4 give 12 / 4 = 3, and -7 / 2 would give -3.
     */
    private int evaluateChain(int depth) {
        int accum = cells[0][1];
        for (int i = 0; i < depth + 1; i++) {
            int operand = cells[i][1];
            switch (cells[i][0]) {
                case 0:
                    accum += operand;
                    break;
                case 1:
                    accum -= operand;
                    break;
                case 2:
                    accum *= operand;
                    break;
                case 3:
                    accum /= operand;
                    break;
            }
        }
        return accum;
    }

    /**
     * Entering from state 1 restarts the playback clock and gives playback the full time limit.
     * animate restores savedTimeLimit when playback ends.
     * Back from a pause, the cell on screen keeps the rest of its time.
     */
    @Override
    public final void onEnter(byte fromState) {
        super.onEnter(fromState);
        if (fromState == 1) {
            lastTickMillis = System.currentTimeMillis();
            duration = fullTimeLimit;
        } else if (fromState == 6) {
            lastTickMillis += pauseDuration;
        }
    }

    /**
     * An answer scores when it equals target, or when it is "none" and the target is absent from
     * the options. A score sets correctScore to level * 10 (30 at level 3) and timeBonus to the
     * whole seconds left.
     */
    @Override
    public final void updateMessage(byte previousState) {
        if (ready) {
            if (target != values[selectedIndex]) {
                boolean notFound = true;
                for (int i = 0; i < values.length; i++) {
                    if (values[i] == target) {
                        notFound = false;
                        break;
                    }
                }
                if (notFound && values[selectedIndex] == Short.MIN_VALUE) {
                    hasBonus = true;
                    correctScore = (short)(level * 10);
                    timeBonus = (short) secondsLeft;
                } else {
                    hasBonus = false;
                }
            } else {
                hasBonus = true;
                correctScore = (short)(level * 10);
                timeBonus = (short) secondsLeft;
            }
        }
        super.updateMessage(previousState);
    }

    @Override
    public final byte getVariant() {
        return 4;
    }
}
