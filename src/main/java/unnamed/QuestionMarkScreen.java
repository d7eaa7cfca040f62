/*
 * Runs a one-shot multiple-choice round: guess the next code in a sequence. newGame builds six
 * codes from 0 to 7 whose steps alternate between two random amounts modulo 8, keeps the sixth as
 * the answer, and mixes it into four choices with three distinct wrong codes. paint shows the five
 * known codes, a blank cell for the missing one, the title and the lettered choices. handleKey
 * moves the cursor over the choices, and a single selection scores the round and calls
 * setState(3).
 */
package unnamed;

import com.renrolia.games.common.midp20.Painter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuestionMarkScreen extends GameScreen {

    /**
     * six codes from 0 to 7; the first five are shown and index 5 is the answer
     */
    private byte[] hiddenCodes;
    /**
     * four codes, exactly one equal to hiddenCodes[5] because the other three are distinct and
     * differ from it
     */
    private byte[] choices;

    public SpriteSheet questionSprites;
    public Image questionMarkImage;

    private byte cursorIndex = 0;
    /**
     * set on selection; hides the cursor except while cursorAnim is 1
     */
    private boolean answering = false;

    public QuestionMarkScreen(GameMidlet midlet, byte screenId, byte gameType, Image moonSheet, ScreenLabel darkLabelA, ScreenLabel darkLabelB, SpriteSheet starSprites, Image background, Font fontLight, Font fontDark, TextPainter painter, short moonRadius) {
        super(midlet, screenId, gameType, 10000L, (short) 104, (short) 85, (short) 105, moonSheet, darkLabelA, darkLabelB, background, fontLight, fontDark, painter, (byte) 3, moonRadius);
        usesCursor = true;
        loadImages();
    }

    public final void reset() {
        super.reset();
        hiddenCodes = null;
        choices = null;
        if (questionSprites != null) {
            questionSprites.release();
            questionSprites = null;
        }
        questionMarkImage = null;
    }

    public final void pauseGame() {
        super.pauseGame();
    }

    public final void paint(Graphics g, Painter canvas, short w, short h) {
        String title = TextResources.getString(106);

        int cellW = questionSprites.getFrameWidth((short) 0);
        // startX is the centring offset for the four choices and is reused as the column spacing
        int startX = (w >> 1) - (cellW * choices.length) / 2;
        int topY = h / 4 - questionSprites.getFrameHeight((short) 0) / 2;

        int rowY = topY;
        // the five known codes fill two rows, three at topY and two at twice topY; the sprite
        // frame is code + 1, which keeps frame 0 for the blank cell
        for (int i = 0; i < hiddenCodes.length - 1; i++) {
            if (i < 3) {
                questionSprites.draw(g, canvas, (short) (startX * (i + 1) + 3 * i), (short) rowY, (short) 0, (short) 0, (short) (hiddenCodes[i] + 1), (byte) 0);
            } else {
                questionSprites.draw(g, canvas, (short) (startX * (i - 2) + 3 * (i - 3)), (short) (rowY << 1), (short) 0, (short) 0, (short) (hiddenCodes[i] + 1), (byte) 0);
            }
        }

        // the cell for the missing code, after the two codes on the second row, uses frame 0
        // instead of showing the answer
        questionSprites.draw(g, canvas, (short) (startX * 3 + 6), (short) (rowY << 1), (short) 0, (short) 0, (short) 0, (byte) 0);
        int qmW = questionMarkImage.getWidth();
        int qmH = questionMarkImage.getHeight();
        canvas.a(g, questionMarkImage, 0, 0, startX * 3 + 6 + 3, (rowY << 1) + 3, qmW, qmH);

        int titleY = rowY * 3 - 3;
        // the choice row starts 3 pixels above the y value drawText returns, so it follows the
        // title's actual height
        int titleEndY = TextPainter.drawText(g, canvas, title, 0, titleY, w, super.secondaryFont, secondaryTextStyle, true, false, -1) - 3;

        for (int col = 0; col < choices.length; col++) {
            questionSprites.draw(g, canvas, (short) (startX * (col + 1) - 3), (short) titleEndY, (short) 0, (short) 0, (short) (choices[col] + 1), (byte) 0);
        }

        // letters A to D come from ConstantTables.alphabetUpper in choice order
        int letterY = titleEndY + (rowY << 2) / 5;
        for (int i = 0; i < choices.length; i++) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(ConstantTables.alphabetUpper[i]);
            TextPainter.drawText(g, canvas, GameScreen.textBuffer.toString(), startX * i + 3, letterY, w / 2, super.secondaryFont, secondaryTextStyle, true, false, -1);
        }
        if (!answering || cursorAnim == 1) {
            cursor.draw(g, canvas, (short) ((cursorIndex + 1) * startX - 15), (short) letterY, (short) 0, cursorAnim, cursorFrame, (byte) 0);
        }
        super.paint(g, canvas, w, h);
    }

    public final void paintOverlay(Graphics g, Painter canvas, short w, short h) {
        super.paintOverlay(g, canvas, w, h);
    }

    public final void handleKey(int gameAction, int keyCode, int softKey) {
        // input is ignored while cursorAnim is 1, which the selection sets; only gameAction 1 is
        // handled
        if (cursorAnim == 1) return;
        if (gameAction == 1) {
            if (!(keyCode == 52 || softKey == 2)) {
                if ((keyCode == 54 || softKey == 5)) {
                    cursorIndex++;
                    if (cursorIndex == choices.length) cursorIndex = 0;
                    return;
                }
                // a single selection ends the round: setState(3) follows whether the choice was
                // right or wrong
                if (keyCode == 53 || softKey == 8 || MathUtil.isSelectKey(keyCode, softKey)) {
                    cursorAnim = 1;
                    answering = true;
                    SoundPlayer.play("/toctoc.mid");
                    if (hiddenCodes[5] == choices[cursorIndex]) {
                        solved = true;
                        baseScore = (short)(level * 10);
                        // the time bonus is twice the remaining time, cut to an int and then to a
                        // short
                        timeBonus = (short)(int)(remainingTime * 2L);
                    } else {
                        solved = false;
                    }
                    setState((byte) 3);
                }
            } else {
                cursorIndex--;
                if (cursorIndex < 0) cursorIndex = (byte) (choices.length - 1);
                return;
            }
        }
    }

    public final void newGame() {
        // the steps alternate seqStep, increment, seqStep, increment, seqStep, each modulo 8; e.g.
        // start 5, step 2, increment 3 give 5, 7, 2, 4, 7 and answer 1
        byte seqStep = (byte) MathUtil.randomInt(1, 7);
        byte increment = (byte) MathUtil.randomInt(1, 7);
        byte seqStart = (byte) MathUtil.randomInt(0, 7);
        hiddenCodes = new byte[6];
        choices = new byte[4];
        hiddenCodes[0] = seqStart;
        hiddenCodes[1] = (byte) ((seqStart + seqStep) % 8);
        hiddenCodes[2] = (byte) ((seqStart + seqStep + increment) % 8);
        hiddenCodes[3] = (byte) ((seqStart + 2 * seqStep + increment) % 8);
        hiddenCodes[4] = (byte) ((seqStart + 2 * seqStep + 2 * increment) % 8);
        hiddenCodes[5] = (byte) ((seqStart + 3 * seqStep + 2 * increment) % 8);
        // three distinct wrong choices, none equal to the answer
        for (int i = 0; i < 3; i++) {
            // a rejected draw runs the same index again through i--, and this ends because seven
            // of the eight codes differ from the answer
            byte candidate = (byte) MathUtil.randomInt(0, 7);
            if (candidate != hiddenCodes[5]) {
                boolean duplicate = false;
                for (int j = 0; j < i; j++) {
                    if (choices[j] == candidate) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    choices[i] = candidate;
                } else {
                    i--;
                }
            } else {
                i--;
            }
        }
        choices[3] = hiddenCodes[5];
        {
            // move the answer to a random position
            byte pos = (byte) MathUtil.randomInt(0, 3);
            // the choice displaced from pos moves to slot 3; e.g. pos 1 moves choices[1] to slot 3
            // and puts the answer at 1, while pos 3 leaves the answer in slot 3
            choices[3] = choices[pos];
            choices[pos] = hiddenCodes[5];
        }
    }

    private void loadImages() {
        try {
            Image[] frames = new Image[1];
            frames[0] = Image.createImage("/quesitos.png");
            short[][] rects = new short[1][2];
            rects[0][0] = 3;
            rects[0][1] = 3;
            byte[] types = new byte[1];
            types[0] = 1;
            questionSprites = new SpriteSheet(frames, rects, types);
            // collectGarbage runs between the two image loads
            MathUtil.collectGarbage();
            questionMarkImage = Image.createImage("/interrogante.png");
        } catch (Exception e) {
            // the images stay unset when they cannot be loaded
        }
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

    public final void dispose() {
        // releases the same images as reset; restart loads them again
        super.dispose();
        if (questionSprites != null) {
            questionSprites.release();
            questionSprites = null;
        }
        questionMarkImage = null;
    }

    public final void restart() {
        super.restart();
        // reloads the images that reset and dispose set to null
        loadImages();
    }

    public final byte getScreenId() {
        // returns 1 whatever screenId the constructor received
        return 1;
    }
}
