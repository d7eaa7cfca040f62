/*
 * Runs a pattern puzzle. newRound builds a six-value sequence that steps by two alternating random
 * increments modulo 8, shows the first five values, and offers four candidates, one of which is
 * the hidden sixth value. drawBoard lays out the two sequence rows, a marked gap, the candidates
 * with letter labels and a cursor. handleKey moves that cursor with wraparound, and on select it
 * scores the chosen candidate once and passes the result on through setState(3). newRound must run
 * before drawBoard or handleKey, since both read the arrays it creates.
 */
package unnamed;

import com.renrolia.games.common.midp20.Painter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CombinationLevel extends GameLevel {

    /**
     * Holds six sequence values from newRound; entries 0 to 4 are displayed, and entry 5 is the
     * value the player must pick.
     */
    private byte[] answerCode;
    /**
     * Holds four candidate values; exactly one equals answerCode[5], and cursorIndex selects among
     * them.
     */
    private byte[] secretCode;
    public Sprite questionSprite;
    public Image questionMark;
    private byte cursorIndex = 0;
    /**
     * Set on the first selection; together with the base state it decides whether drawBoard still
     * shows the cursor.
     */
    private boolean submitted = false;

    public CombinationLevel(Game game, byte level, byte difficulty, Image bg, Pixmap pixmapA, Pixmap pixmapB, Sprite sprite, Image image2, Font font1, Font font2, TextRenderer tr, short t) {
        super(game, level, difficulty, 10000, (short) 104, (short) 85, (short) 105, bg, pixmapA, pixmapB, sprite, image2, font1, font2, tr, (byte) 3, t);
        // Timing is on from the start here, unlike HiddenCodeLevel, which turns it on only after
        // its display phase.
        super.timed = true;
        loadImages();
    }

    @Override
    public void release() {
        super.release();
        answerCode = null;
        secretCode = null;
        if (questionSprite != null) {
            questionSprite.release();
            questionSprite = null;
        }
        questionMark = null;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void drawBoard(Graphics g, Painter p, short w, short h) {
        String mainText = Strings.get(106);
        // Scales the frame width by the candidate count over four, so with four candidates the
        // slot spacing equals one frame width.
        int slotWidth = questionSprite.getFrameWidth((short) 0) * secretCode.length / 4;
        int rowHeight = h / 4;
        int rowOffset = rowHeight - questionSprite.getFrameHeight((short) 0) / 2;
        // Draws only entries 0 to 4: the first three fill the top row, and entries 3 and 4 start
        // the second row at the first and second slots. Each sprite frame is the value plus one,
        // which leaves frame 0 free for the gap.
        for (int i = 0; i < answerCode.length - 1; i++) {
            if (i < 3) {
                questionSprite.draw(g, p, (short) (-8 + (i + 1) * slotWidth + i * 3), (short) rowOffset, (short) 0, (short) 0, (short) (answerCode[i] + 1), (byte) 0);
            } else {
                questionSprite.draw(g, p, (short) (-8 + (i - 2) * slotWidth + (i - 3) * 3), (short) (rowOffset << 1), (short) 0, (short) 0, (short) (answerCode[i] + 1), (byte) 0);
            }
        }
        // Frame 0 fills the third slot of the second row, where answerCode[5] would go, and the
        // question mark image is drawn just beside it.
        questionSprite.draw(g, p, (short) (-8 + 3 * slotWidth + 6), (short) (rowOffset << 1), (short) 0, (short) 0, (short) 0, (byte) 0);
        int iw = questionMark.getWidth();
        int ih = questionMark.getHeight();
        p.drawRegion(g, questionMark, 0, 0, -8 + 3 * slotWidth + 15 + 3, (rowOffset << 1) + 6, iw, ih);
        int lastY = TextRenderer.drawText(g, p, mainText, 0, rowOffset * 3, w, super.layout, font, true, false, -1);
        // Candidates sit in one row at the y position that drawText returned after the prompt.
        for (int i = 0; i < secretCode.length; i++) {
            questionSprite.draw(g, p, (short) (-8 - slotWidth / 4 + (i + 1) * slotWidth - 3), (short) lastY, (short) 0, (short) 0, (short) (secretCode[i] + 1), (byte) 0);
        }
        lastY += (rowOffset << 2) / 5;
        // Labels each candidate with the alphabetLetters entry at its index.
        for (int i = 0; i < secretCode.length; i++) {
            GameLevel.buffer.setLength(0);
            GameLevel.buffer.append(GameTables.alphabetLetters[i]);
            TextRenderer.drawText(g, p, GameLevel.buffer.toString(), -8 + i * slotWidth - 6, lastY, w / 2, super.layout, font, true, false, -1);
        }
        lastY += super.layout.lineHeight / 2;
        // After a selection the cursor stays hidden unless the base state is 1.
        if (!submitted || super.state == 1) {
            Cursor.draw(g, p, (short) (-8 + (cursorIndex + 1) * slotWidth - 15), (short) lastY, (short) 0, super.state, super.cursorPixmap, (byte) 0);
        }
        super.drawBoard(g, p, w, h);
    }

    @Override
    public void drawFrame(Graphics g, Painter p, short w, short h) {
        super.drawFrame(g, p, w, h);
    }

    @Override
    public void handleKey(int state, int key, int gameKey) {
        // Ignores input while the base state is 1, which the select branch sets, so each selection
        // is judged once.
        if (super.state == 1) {
            return;
        }
        if (state == 1) {
            // key '4' or LEFT
            if (key == 52 || gameKey == 2) {
                // Left wraps from the first candidate to the last; right, below, wraps from the
                // last back to 0.
                cursorIndex = (byte) (cursorIndex - 1);
                if (cursorIndex < 0) {
                    cursorIndex = (byte) (secretCode.length - 1);
                    return;
                }
                return;
            }
            // key '6' or RIGHT
            if (key == 54 || gameKey == 5) {
                cursorIndex = (byte) (cursorIndex + 1);
                if (cursorIndex == secretCode.length) {
                    cursorIndex = (byte) 0;
                    return;
                }
                return;
            }
            // key '5', FIRE or another select key
            if (key == 53 || gameKey == 8 || Random.isSelectKey(key, gameKey)) {
                super.state = 1;
                submitted = true;
                SoundPlayer.play("/toctoc.mid");
                // Wins only when the chosen candidate equals the hidden sixth value. For example,
                // with answerCode[5] = 5 and secretCode {3, 5, 0, 7}, only cursorIndex 1 wins.
                if (answerCode[5] == secretCode[cursorIndex]) {
                    won = true;
                    // A win sets the score to ten times score and the bonus to twice baseTime; a
                    // loss leaves both unchanged.
                    super.scoreValue = (short) (score * 10);
                    super.timeBonus = (short) (baseTime * 2);
                } else {
                    won = false;
                }
                setState((byte) 3);
            }
        }
    }

    @Override
    public final void newRound() {
        // d1 and d2 are the alternating steps and init is the first value. Example: init 2, d1 3,
        // d2 1 gives 2, 5, 6, 1, 2, 5, with each term taken modulo 8.
        byte d1 = (byte) Random.nextInt(1, 7);
        byte d2 = (byte) Random.nextInt(1, 7);
        byte init = (byte) Random.nextInt(0, 7);
        answerCode = new byte[6];
        secretCode = new byte[4];

        answerCode[0] = init;
        answerCode[1] = (byte) ((init + d1) % 8);
        answerCode[2] = (byte) ((init + d1 + d2) % 8);
        answerCode[3] = (byte) ((init + 2 * d1 + d2) % 8);
        answerCode[4] = (byte) ((init + 2 * d1 + 2 * d2) % 8);
        answerCode[5] = (byte) ((init + 3 * d1 + 2 * d2) % 8);

        // Fills slots 0 to 2 with values that differ from the answer and from each other, retrying
        // the same slot through i-- on any clash.
        for (int i = 0; i < 3; i++) {
            byte l = (byte) Random.nextInt(0, 7);
            if (l != answerCode[5]) {
                boolean invalid = false;
                for (int j = 0; j < i; j++) {
                    if (secretCode[j] == l) {
                        invalid = true;
                        break;
                    }
                }
                if (!invalid) {
                    secretCode[i] = l;
                } else {
                    i--;
                }
            } else {
                i--;
            }
        }
        // Moves the answer to randomIndex and the value that was there into slot 3, so the
        // answer's position varies while all four values stay distinct.
        byte tmp = answerCode[5];
        secretCode[3] = tmp;
        byte randomIndex = (byte) Random.nextInt(0, 3);
        secretCode[3] = secretCode[randomIndex];
        secretCode[randomIndex] = tmp;
    }

    /**
     * Any exception while loading is swallowed, which leaves any field not yet assigned at its
     * null default.
     */
    private void loadImages() {
        try {
            questionSprite = new Sprite(new Image[]{Image.createImage("/quesitos.png")}, new short[][]{{3, 3}}, new byte[]{1});
            questionMark = Image.createImage("/interrogante.png");
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public byte getMode() {
        return (byte) 1;
    }

    @Override
    public void onStart(byte it) {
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
