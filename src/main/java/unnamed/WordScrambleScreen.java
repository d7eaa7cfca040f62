/*
 * Runs a word-unscrambling round: initLayout picks one word per bandRanges row from the /caos.txt
 * string table, shuffles its letters and keeps both forms. The player types into BrainCanvas's
 * shared key buffer; a confirm key sets ready and animPhase. Once animPhase is back to 0, animate
 * compares the typed text with the current word, moves on only on an exact match and clears the
 * entry either way. drawHeader shows the word number and title, a separator, the scrambled letters
 * and the typed text, and updateMessage scores by words solved and time left.
 */
package unnamed;

import com.renrolia.games.common.nokia.Painter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WordScrambleScreen extends GameScreen {

    /**
     * Solutions, one per bandRanges row; scrambled[i] holds the shuffled letters of words[i].
     */
    private String[] words;
    private String[] scrambled;
    /**
     * Word being solved; it equals words.length once every word is solved.
     */
    private byte  index;
    private Image separatorImage;


    public WordScrambleScreen(StringTable texts,
            byte level, byte exerciseNumber,
            Image background,
            BitmapFont labelBitmapFont, BitmapFont normalBitmapFont,
            SpriteSheet sprites, Image unusedImage,
            Font normalFont,
            Font labelFont,
            BrainCanvas board,
            short hintId) {
        super(texts, level, exerciseNumber, 0L, (short) 84, (short) 85, (short) 86, background, unusedImage, labelFont, normalFont, board, (byte) 1, hintId);
        frame   = 0;
        animPhase = 0;
    }

    @Override
    public final void setLevel(byte level) {
        super.setLevel(level);
        // Replaces whatever duration super.setLevel set: 240 s at level 1 or any unlisted level,
        // 160 s at level 2 and 80 s at level 3.
        switch (level) {
            case 2:
                duration = 160000L;
                break;
            case 3:
                duration = 80000L;
                break;
            default:
                duration = 240000L;
                break;
        }
    }

    @Override
    public final void release() {
        super.release();
        words      = null;
        separatorImage = null;
        scrambled  = null;
    }

    @Override
    public final void scrollText() {
        super.scrollText();
    }

    @Override
    public final void animate() {
        super.animate();
        if (ready && animPhase == 0) {
            String typed = BrainCanvas.typedBuf.toString();
            // equals is exact and case-sensitive, so the typed text must match the table entry
            // character for character.
            if (typed.equals(words[index])) {
                index++;
            }
            // A wrong answer only clears the entry and stays on the same word.
            BrainCanvas.setKeyBufferMode((byte) 14);
            ready = false;
            if (index == BrainTables.bandRanges.length) {
                setState((byte) 3);
            }
        }
    }

    @Override
    public final void drawHeader(Graphics graphics, Painter painterRef, short canvasWidth, short canvasHeight) {
        int wordIndex = index;
        // Once every word is solved, index is past the last word, so it is clamped to keep the
        // arrays from being read out of range.
        if (index == BrainTables.bandRanges.length) {
            wordIndex--;
        }
        int y = (canvasHeight / 2 - titleImage.getHeight()) / 2 + labelFont.getHeight();
        textBuffer.setLength(0);
        textBuffer.append(wordIndex + 1).append('-');
        // bandTitles is read with the word index, so it needs at least as many entries as
        // bandRanges.
        textBuffer.append(texts.get(BrainTables.bandTitles[wordIndex]));
        y = BrainCanvas.drawWrappedText(graphics, painterRef, textBuffer.toString(), 0, y, canvasWidth, null, normalFont, true, true, -1);
        y += labelFont.getHeight() / 2;
        int sepX = canvasWidth / 2 - separatorImage.getWidth() / 2;
        Painter.drawClipped(graphics, separatorImage, 0, 0, sepX, y, separatorImage.getWidth(), separatorImage.getHeight());
        y += labelFont.getHeight() / 2;
        BrainCanvas.drawWrappedText(graphics, painterRef, scrambled[wordIndex], 0, y, canvasWidth, null, normalFont, true, true, -1);
        y += labelFont.getHeight();
        int prompt = BrainCanvas.drawTypedEntry(graphics, painterRef, normalFont, 0, y, canvasWidth, texts);
        // The chalk sprite is centred horizontally a third of a cell below the typed text, with
        // animPhase choosing its cell.
        int chalkY = prompt + chalkSprite.getCellHeight((short) 0) / 3;
        int chalkX = canvasWidth / 2 - chalkSprite.getCellWidth((short) 0) / 2;
        chalkSprite.drawCell(graphics, painterRef, (short) chalkX, (short) chalkY, (short) 0, animPhase, frame, (byte) 0);
        super.drawHeader(graphics, painterRef, canvasWidth, canvasHeight);
    }

    @Override
    public final void drawHint(Graphics graphics, Painter painterRef, short canvasWidth, short canvasHeight) {
        super.drawHint(graphics, painterRef, canvasWidth, canvasHeight);
    }

    @Override
    public final void dispatchKey(int eventType, int keyCode, int gameAction) {
        if (animPhase == 1 || eventType != 1) {
            return;
        }
        // Key 53 is kept out so that '5' still reaches handleDigitKey as a letter key even when it
        // reports gameAction 8.
        if ((gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) || MathUtil.isRightKey(keyCode, gameAction)) {
            animPhase = 1;
            ready   = true;
        } else {
            BrainCanvas.handleDigitKey(keyCode, gameAction, false);
        }
    }

    @Override
    public final void initLayout() {
        StringTable auxStrings = new StringTable();
        auxStrings.load(getClass().getResourceAsStream("/caos.txt"), null, 300, 261);
        words = new String[BrainTables.bandRanges.length];
        scrambled   = new String[words.length];
        for (int i = 0; i < words.length; i++) {
            int s = MathUtil.randomInt(BrainTables.bandRanges[i][0], BrainTables.bandRanges[i][1]);
            words[i] = auxStrings.get(s);
            textBuffer.setLength(0);
            textBuffer.append(words[i]);
            // Shuffle the letters of the chosen word in place.
            for (int j = textBuffer.length(); j > 0; j--) {
                // Backward swap shuffle: position j - 1 takes a letter from positions 0 to j - 1,
                // so the result can equal the word itself.
                int n = MathUtil.randomInt(0, j - 1);
                char ciph = textBuffer.charAt(n);
                char lastChar = textBuffer.charAt(j - 1);
                textBuffer.setCharAt(n, lastChar);
                textBuffer.setCharAt(j - 1, ciph);
            }
            scrambled[i] = textBuffer.toString();
        }
        // Only the chosen words are kept; the full table is cleared after use.
        auxStrings.clear();
        index = 0;
        // Puts the key buffer into the same mode animate uses after each answer, so the first
        // entry starts fresh.
        BrainCanvas.setKeyBufferMode((byte) 14);
        ready = false;
    }

    @Override
    public final void onEnter(byte fromState) {
        super.onEnter(fromState);
        // Loaded once and kept across entries; releaseSprites clears it so the next entry reloads
        // it, and a failed load is ignored and leaves it null.
        if (separatorImage == null) {
            try {
                separatorImage = Image.createImage("/separateline.png");
            } catch (Exception exception) {
            }
        }
    }

    /**
     * The bonus needs every word. correctScore is level * 3 per solved word: level 2 with three
     * words gives 18. timeBonus is one per six seconds left: 90 s gives 15. skipped marks an
     * unfinished round.
     */
    @Override
    public final void updateMessage(byte previousState) {
        hasBonus = index == words.length;
        correctScore  = (short)(level * 3 * index);
        timeBonus = (short)(secondsLeft / 6L);
        if (index < BrainTables.bandTitles.length) {
            skipped = true;
        }
        super.updateMessage(previousState);
    }

    @Override
    public final byte getVariant() {
        return 1;
    }

    @Override
    public final void releaseSprites() {
        super.releaseSprites();
        separatorImage = null;
    }

    @Override
    public final void resume() {
        super.resume();
    }
}
