/*
 * Runs a spot-the-change memory puzzle over eight symbols. newRound draws an original symbol row,
 * flags codeLength distinct positions, and builds a copy with a different symbol at each flagged
 * position. The display phase shows the original until its window runs out, and then update
 * switches to the input phase, which shows the altered copy. The player moves a cursor over eight
 * positions and toggles marks; once the mark count equals the number of changes, allMatch decides
 * the guess. setDifficulty, onStart and update share timeLeft and startTime, so the window lengths
 * depend on that call order.
 */
package unnamed;

import com.renrolia.games.common.midp20.Painter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HiddenCodeLevel extends GameLevel {

    private byte[] symbolCodes;
    private byte[] hiddenCode;
    /**
     * Number of changed positions; the input screen shows it, and a guess is judged once that many
     * marks are set.
     */
    private byte codeLength;
    /**
     * True at each position where hiddenCode differs from symbolCodes.
     */
    private boolean[] correctFlags;
    /**
     * Both delays are in milliseconds, matching System.currentTimeMillis differences. memoryDelay
     * times the display phase from onStart, and revealDelay is the input window that update
     * installs afterwards.
     */
    private long revealDelay;
    private long memoryDelay;
    private boolean revealing;
    private long startTime;
    private byte cursorPos = 0;
    private boolean checked = false;
    /**
     * Counts the positions currently marked, correct or not; it rises on each mark and falls on
     * each unmark.
     */
    private byte matchCount;
    private boolean[] guessedFlags;
    /**
     * Counts failed full guesses in this round; the third one ends the level.
     */
    private byte roundCount;

    public HiddenCodeLevel(Game game, byte mode, byte difficulty, Image bg, Pixmap pixmapA, Pixmap pixmapB, Sprite sprite, Image image2, Font font1, Font font2, TextRenderer tr, short t) {
        super(game, mode, difficulty, 0, (short) 96, (short) 15, (short) 97, bg, pixmapA, pixmapB, sprite, image2, font2, font1, tr, (byte) 1, t);
        super.timed = false;
    }

    @Override
    public void setDifficulty(byte difficulty) {
        super.setDifficulty(difficulty);
        long revealWindow;
        long memoryWindow;
        // Example: difficulty 3 gives 5000 ms of display and then 15000 ms for input. Any value
        // other than 2 or 3 uses the longest windows.
        switch (difficulty) {
            case 2:
                revealWindow = 20000;
                memoryWindow = 8000;
                break;
            case 3:
                revealWindow = 15000;
                memoryWindow = 5000;
                break;
            default:
                revealWindow = 25000;
                memoryWindow = 10000;
                break;
        }
        // timeLeft starts at the input length here, but onStart(1) overwrites it with memoryDelay
        // before the display phase is timed.
        super.timeLeft = revealWindow;
        memoryDelay = memoryWindow;
        revealDelay = revealWindow;
        revealing = true;
        cursorPos = 0;
        checked = false;
    }

    @Override
    public void release() {
        super.release();
        symbolCodes = null;
        hiddenCode = null;
        correctFlags = null;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void update() {
        super.update();
        if (revealing) {
            // When the display phase elapses, timeLeft switches to the input window and timing is
            // enabled. startTime restarts so that later comparisons measure from the switch.
            if (System.currentTimeMillis() - startTime > super.timeLeft) {
                revealing = false;
                super.timeLeft = revealDelay;
                super.timed = true;
                endRound();
                startTime = System.currentTimeMillis();
                return;
            }
            return;
        }
        if (checked && super.state == 0) {
            setState((byte) 3);
        }
    }

    private void drawCode(Graphics g, Painter p, short w) {
        int ch = super.header.getHeight() + 6;
        int y = ch + 30;
        int lastY = TextRenderer.drawText(g, p, Strings.get(98), 0, y, w, super.layout, secondaryFont, true, false, -1);
        GameLevel.buffer.setLength(0);
        for (int i = 0; i < symbolCodes.length; i++) {
            GameLevel.buffer.append(GameTables.alphabetLetters[symbolCodes[i]]);
        }
        TextRenderer.drawText(g, p, GameLevel.buffer.toString(), 0, lastY, w, super.layout, secondaryFont, true, false, -1);
    }

    private void drawInput(Graphics g, Painter p, short w) {
        int ch = super.header.getHeight() + 12;
        int y = ch + 30;
        int lastY = TextRenderer.drawText(g, p, Strings.get(100) + " : " + codeLength, 0, y, w, super.layout, secondaryFont, true, false, -1);
        lastY = TextRenderer.drawText(g, p, Strings.get(99), 0, lastY, w, super.layout, secondaryFont, true, false, -1);
        GameLevel.buffer.setLength(0);
        for (int i = 0; i < hiddenCode.length; i++) {
            GameLevel.buffer.append(GameTables.alphabetLetters[hiddenCode[i]]);
        }
        int y2 = TextRenderer.drawText(g, p, GameLevel.buffer.toString(), 0, lastY, w, super.layout, secondaryFont, true, false, -1);
        String str = "-";
        // Draws a dash above each marked position.
        for (int i = 0; i < guessedFlags.length; i++) {
            if (guessedFlags[i]) {
                TextRenderer.drawText(g, p, str, i * 10 - 36, y2 - 6, w, super.layout, secondaryFont, true, false, -1);
            }
        }
        if (!checked || super.state == 1) {
            Cursor.draw(g, p, (short) (cursorPos * 10 + 63), (short) y2, (short) 0, super.state, super.cursorPixmap, (byte) 0);
        }
    }

    @Override
    public void drawBoard(Graphics g, Painter p, short w, short h) {
        if (revealing) {
            drawCode(g, p, w);
        } else {
            drawInput(g, p, w);
        }
        super.drawBoard(g, p, w, h);
    }

    @Override
    public void drawFrame(Graphics g, Painter p, short w, short h) {
        super.drawFrame(g, p, w, h);
    }

    @Override
    public void handleKey(int state, int key, int gameKey) {
        if (super.state == 1) {
            return;
        }
        // Keys count only in the input phase and only while the base state is not 1.
        if (!revealing && state == 1) {
            // key '4' or LEFT
            if (key == 52 || gameKey == 2) {
                if (cursorPos > 0) {
                    cursorPos = (byte) (cursorPos - 1);
                    return;
                }
                return;
            }
            // key '6' or RIGHT
            if (key == 54 || gameKey == 5) {
                // The cursor stops at 0 and 7 rather than wrapping, covering the eight positions.
                if (cursorPos < 7) {
                    cursorPos = (byte) (cursorPos + 1);
                    return;
                }
                return;
            }
            // key '5', FIRE or another select key
            if (key == 53 || gameKey == 8 || Random.isSelectKey(key, gameKey)) {
                // Select toggles the mark under the cursor. Marking raises matchCount and sets the
                // base state to 1; unmarking lowers the count.
                guessedFlags[cursorPos] = !guessedFlags[cursorPos];
                if (guessedFlags[cursorPos]) {
                    matchCount = (byte) (matchCount + 1);
                    super.state = 1;
                    SoundPlayer.play("/toctoc.mid");
                    // Judging happens only when the marks equal codeLength. For example, with
                    // codeLength 2 and changes at 1 and 5, marking 1 and 4 fails, while marking 1
                    // and 5 wins.
                    if (matchCount == codeLength) {
                        if (allMatch()) {
                            won = true;
                            super.scoreValue = (short) (super.score * 10);
                            // The time bonus scales with code length: with baseTime 30 and
                            // codeLength 2, it is 30 * 2 * 2 / 3 = 40.
                            super.timeBonus = (short) ((baseTime * 2 * codeLength) / 3);
                            setState((byte) 3);
                            return;
                        }
                        won = false;
                        // A wrong guess clears every mark and the count so the player can try
                        // again.
                        for (int i = 0; i < guessedFlags.length; i++) {
                            matchCount = (byte) 0;
                            guessedFlags[i] = false;
                        }
                        roundCount = (byte) (roundCount + 1);
                        if (roundCount == 3) {
                            setState((byte) 3);
                            return;
                        }
                        return;
                    }
                    return;
                }
                matchCount = (byte) (matchCount - 1);
            }
        }
    }

    private boolean allMatch() {
        // Runs only when the mark count equals codeLength, so equal flags at every position mean
        // exactly the changed positions were marked.
        for (int i = 0; i < correctFlags.length; i++) {
            if (correctFlags[i] != guessedFlags[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void newRound() {
        symbolCodes = new byte[8];
        hiddenCode = new byte[8];
        correctFlags = new boolean[8];
        guessedFlags = new boolean[8];
        // codeLength is drawn first so the loop below knows how many distinct positions to flag.
        codeLength = (byte) Random.nextInt(1, 4);
        matchCount = (byte) 0;
        roundCount = (byte) 0;
        for (int i = 0; i < correctFlags.length; i++) {
            correctFlags[i] = false;
            guessedFlags[i] = false;
        }
        for (int i = 0; i < symbolCodes.length; i++) {
            symbolCodes[i] = (byte) Random.nextInt(0, 25);
        }
        // Retries the same i when the drawn position is already flagged, which keeps the flagged
        // positions distinct.
        for (int i = 0; i < codeLength; i++) {
            byte pos = (byte) Random.nextInt(0, 7);
            if (!correctFlags[pos]) {
                correctFlags[pos] = true;
            } else {
                i--;
            }
        }
        // At flagged positions the symbol is redrawn until it differs from the original; all other
        // positions copy the original unchanged.
        for (int i = 0; i < hiddenCode.length; i++) {
            if (correctFlags[i]) {
                byte alt = (byte) Random.nextInt(0, 25);
                if (alt != symbolCodes[i]) {
                    hiddenCode[i] = alt;
                } else {
                    i--;
                }
            } else {
                hiddenCode[i] = symbolCodes[i];
            }
        }
    }

    @Override
    public byte getMode() {
        return (byte) 3;
    }

    @Override
    public void onStart(byte it) {
        // Only it == 1 starts the display clock; other values pass straight through to the base
        // class.
        if (it == 1) {
            startTime = System.currentTimeMillis();
            super.timeLeft = memoryDelay;
        }
        super.onStart(it);
    }

    @Override
    public void onTimer(byte it) {
        super.onTimer(it);
    }

    @Override
    public void reset() {
        super.reset();
    }
}
