/*
 * Runs one exercise screen as a state machine held in state: an info page (0), two scrollable text
 * pages (1 and 7), play (2), a message page (3), a step-by-step score tally (5) and a pause (6).
 * update, drawScreen and dispatchKeyInput each switch on state, and every change of state goes
 * through setState, which does the leave work and then the enter work that loads or drops images
 * and resets scrolling or timers. Play itself is left to subclasses through getVariant, initLayout
 * and dispatchKey. Timing compares System.currentTimeMillis against startTime, pressTime,
 * frameTime and hintTime, and unpause moves the last three forward by the length of a pause.
 */
package unnamed;

import com.renrolia.games.common.nokia.Painter;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply getVariant, initLayout and dispatchKey; the public fields at the end are read
 * by the update, draw and input methods alike, so changing one from a subclass changes what every
 * state shows.
 */
public abstract class GameScreen
{

    /**
     * Passed to board.isGameAvailable by onCommand and onNavigate; a false answer sends the player
     * to state 7 instead of state 1 or 0.
     */
    public abstract byte getVariant();

    /**
     * The initial setState(0) loads the sign sprite, which drawInfo needs. total starts from
     * board.initialTotal and is read only after setState.
     */
    public GameScreen(StringTable texts, byte level, byte exerciseNumber, long duration, short textId, short subtitleId, short titleId, Image background, Image unusedImage, Font labelFont, Font normalFont, BrainCanvas board, byte unusedFlag, short hintId)
    {
        this.texts = texts;
        this.level = level;
        this.exerciseNumber = exerciseNumber;
        this.textId = textId;
        this.subtitleId = subtitleId;
        this.titleId = titleId;
        this.hintId = hintId;
        this.duration = duration;
        confirmed = false;
        skipped = false;
        timed = true;
        this.background = background;
        stage = 0;
        // hintTime is otherwise set only by advanceStage and unpause, so the first tally step in
        // state 5 comes on the first tick more than 1000 ms after construction or after the last
        // step.
        hintTime = System.currentTimeMillis();
        this.normalFont = normalFont;
        this.labelFont = labelFont;
        this.board = board;
        // Fills bgImage, which drawScreen dereferences on every frame to draw the bottom bar.
        loadBackground();
        // Runs inside the superclass constructor, so a subclass's own field initializers have not
        // run yet; texts, fonts, board and background are already assigned here.
        initLayout();
        // -1 means the scrollable pages have not measured their text yet; drawResult and
        // drawFailure set it on their first draw.
        maxScroll = -1;
        setState((byte)0);
        total = board.initialTotal;
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /**
     * Drops the shared references; drawScreen and the handlers that use texts or board dereference
     * these fields, so they cannot run afterwards.
     */
    public void release()
    {
        texts = null;
        background = null;
        bgImage = null;
        normalFont = null;
        labelFont = null;
        board = null;
    }

    /**
     * An IOException is swallowed, leaving bgImage as it was, which is null after releaseSprites.
     */
    private void loadBackground()
    {
        try
        {
            bgImage = Image.createImage("/bgmenu.png");
        }
        catch(IOException ioexception) { }
    }

    /**
     * Everything freed here is rebuilt later: bgImage by unpause, signSprite on entering 0, 1 or
     * 7, and the title, timer and chalk images by onEnter when titleImage is null.
     */
    public void releaseSprites()
    {
        bgImage = null;
        if(chalkSprite != null)
        {
            chalkSprite.release();
            chalkSprite = null;
        }
        if(signSprite != null)
        {
            signSprite.release();
            signSprite = null;
        }
        titleImage = null;
        timerImage = null;
    }

    /**
     * Only changes the number drawInfo prints after text 9.
     */
    public void setLevel(byte newLevel)
    {
        level = newLevel;
    }

    /**
     * Per-tick timing work; states with no timed behaviour fall through and do nothing.
     */
    public final void update()
    {
        switch(state)
        {
        case 0: 
        default:
            break;

        case 5:
            advanceStage();
            break;

        case 1:
        case 7:
            scrollText();
            break;

        case 2:
            // For 1000 ms after pressTime neither animation nor the timeout check runs, and
            // dispatchKeyInput drops play keys for the same span.
            if(waiting)
            {
                if(System.currentTimeMillis() - pressTime > 1000L)
                    waiting = false;
            } else
            {
                animate();
            }
            break;
        }
    }

    /**
     * Runs only in state 5 and steps stage once per 1000 ms. drawStats shows one row per step:
     * correct score at 1 s, time bonus at 2 s, total at 3 s. Stage 4 adds correctScore + timeBonus
     * to total once. Every later step goes to 5 and is pulled back to 4, so the sum is never added
     * again.
     */
    private void advanceStage()
    {
        if(System.currentTimeMillis() - hintTime > 1000L)
        {
            stage++;
            if(stage == 4)
                total += (short)(correctScore + timeBonus);
            if(stage == 5)
                stage = 4;
            // Each step is timed from the previous one rather than from entry, so one slow tick
            // delays every later row.
            hintTime = System.currentTimeMillis();
        }
    }

    /**
     * A failure is swallowed and leaves chalkSprite unset; with animPhase 0, animate advances no
     * frames until animPhase is set to 1.
     */
    private void initChalk()
    {
        try
        {
            chalkSprite = new SpriteSheet(new Image[] { Image.createImage("/tiza.png") }, new short[][] { { 3, 3 } }, new byte[] { 2 });
            chalkSprite.setCell((short)0, (short)0, (short)0, (short)1, (byte)1);
            chalkSprite.setCell((short)0, (short)1, (short)1, (short)6, (byte)7);
            animPhase = 0;
            frame = 0;
            frameTime = System.currentTimeMillis();
        }
        catch(Exception exception) { }
    }

    /**
     * At most one step per 50 ms: each step moves 10 pixels, clamped to 0..maxScroll, and down
     * wins if both flags are set. Until the first draw measures maxScroll it is still -1, so the
     * text can move at most one pixel.
     */
    public void scrollText()
    {
        if(System.currentTimeMillis() - lastScrollTime > 50L)
        {
            lastScrollTime = System.currentTimeMillis();
            if(downHeld)
            {
                scrollY = (short)(scrollY - 10);
                if(scrollY < maxScroll)
                    scrollY = maxScroll;
            } else
            if(upHeld)
            {
                scrollY = (short)(scrollY + 10);
                if(scrollY > 0)
                    scrollY = 0;
            }
        }
    }

    /**
     * Starts the 1000 ms input wait and restarts the countdown from now.
     */
    public final void startWait()
    {
        waiting = true;
        pressTime = System.currentTimeMillis();
        startTime = System.currentTimeMillis();
    }

    /**
     * One chalk animation pass is 6 frames of more than 142 ms each, about 0.86 s, after which
     * animPhase returns to 0 and frames stop.
     */
    public void animate()
    {
        if(animPhase == 1 && System.currentTimeMillis() - frameTime > 142L)
        {
            frame++;
            if(frame == 6)
            {
                frame = 0;
                animPhase = 0;
            }
            frameTime = System.currentTimeMillis();
        }
        // update calls this in state 2 alone, so a paused game (state 6) neither plays on nor ends.
        if(timed && System.currentTimeMillis() - startTime > duration && state == 2)
            setState((byte)3);
    }

    /**
     * The per-state drawers get the size of background, while the bottom bar below uses the screen
     * width and height passed in.
     */
    public final void drawScreen(Graphics graphics, Painter painter, short width, short height)
    {
        short boardWidth = (short)background.getWidth();
        short boardHeight = (short)background.getHeight();
        switch(state)
        {
        case 0:
            drawInfo(graphics, painter, boardWidth, boardHeight);
            break;

        case 5:
            drawStats(graphics, painter, boardWidth, boardHeight);
            break;

        case 2:
            drawHeader(graphics, painter, boardWidth, boardHeight);
            break;

        case 3:
            drawHeader(graphics, painter, boardWidth, boardHeight);
            drawHint(graphics, painter, boardWidth, boardHeight);
            break;

        case 1:
            drawResult(graphics, painter, boardWidth, boardHeight);
            break;

        case 6:
        default:
            break;

        case 7:
            drawFailure(graphics, painter, boardWidth, boardHeight);
            break;
        }
        // Centres bgImage horizontally and pins it to the bottom; for example a 240-wide screen
        // and a 176-wide image give x = 32.
        int i = width / 2 - bgImage.getWidth() / 2;
        int j = height - bgImage.getHeight();
        Painter.drawClipped(graphics, bgImage, 0, 0, i, j, bgImage.getWidth(), bgImage.getHeight());
        // The left label is hidden in states 3 and 5, the two states other than 6 in which
        // dispatchKeyInput does not pause on the left key; the right label is always drawn.
        if(state != 5 && state != 3)
            BrainCanvas.drawWrappedText(graphics, painter, texts.get(66), 0, j, width / 4, null, labelFont, true, true, -1);
        BrainCanvas.drawWrappedText(graphics, painter, texts.get(67), (width * 3) / 4, j, width / 4, null, labelFont, true, true, -1);
    }

    /**
     * Rows are height/5 apart, so at height 200 they sit at y 40, 80 and 120. The total row
     * appears at stage 3 with the old total and changes a second later, when stage 4 adds the sum.
     */
    public final void drawStats(Graphics graphics, Painter painter, short width, short height)
    {
        int i = height / 5;
        int j = i;
        if(stage > 0)
        {
            textBuffer.setLength(0);
            textBuffer.append(texts.get(68));
            textBuffer.append(correctScore);
            BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), 0, j, width, null, normalFont, true, true, -1);
        }
        if(stage > 1)
        {
            j += i;
            textBuffer.setLength(0);
            textBuffer.append(texts.get(69));
            textBuffer.append(timeBonus);
            BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), 0, j, width, null, normalFont, true, true, -1);
        }
        if(stage > 2)
        {
            j += i;
            textBuffer.setLength(0);
            textBuffer.append(texts.get(70));
            textBuffer.append(total);
            BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), 0, j, width, null, normalFont, true, true, -1);
        }
    }

    /**
     * At height 200, i is 50 and the lines fall at y 16, 32, 57, 82, 107 and 132: level, dashes,
     * text 10 with a colon, the exercise number in largeFont, dashes, then the quoted text.
     */
    public final void drawInfo(Graphics graphics, Painter painter, short width, short height)
    {
        String s = texts.get(9);
        int i = height >> 2;
        int j = i / 3;
        textBuffer.setLength(0);
        textBuffer.append(s).append(' ').append(level);
        BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), 0, j, width, null, normalFont, true, true, -1);
        j += i / 3;
        BrainCanvas.drawWrappedText(graphics, painter, "--------", 0, j, width, null, normalFont, true, true, -1);
        j += i / 2;
        s = texts.get(10);
        textBuffer.setLength(0);
        textBuffer.append(s).append(':');
        BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), 0, j, width, null, normalFont, true, true, -1);
        j += i / 2;
        textBuffer.setLength(0);
        textBuffer.append('-').append(exerciseNumber).append('-');
        BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), 0, j, width, null, largeFont, true, true, -1);
        j += i / 2;
        BrainCanvas.drawWrappedText(graphics, painter, "--------", 0, j, width, null, normalFont, true, true, -1);
        j += i / 2;
        s = texts.get(textId);
        textBuffer.setLength(0);
        textBuffer.append('"').append(s).append('"');
        BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), 0, j, width, null, normalFont, true, true, -1);
        j = i / 3;
        // The sign is drawn top right, a quarter of its cell height below the first line; it
        // relies on signSprite having been loaded when state 0 was entered.
        j += signSprite.getCellHeight((short)0) / 4;
        int k = width - signSprite.getCellWidth((short)0);
        signSprite.drawCell(graphics, painter, (short)k, (short)j, (short)0, (short)0, (short)0, (byte)0);
    }

    /**
     * Scrollable page for state 1: heading, the duration in seconds, the subtitle after text 13,
     * text 14, then the titleId text as the body.
     */
    public final void drawResult(Graphics graphics, Painter painter, short width, short height)
    {
        String s = texts.get(textId);
        int i = height >> 2;
        int j = i / 3;
        int k = graphics.getClipX();
        int l = graphics.getClipY();
        int i1 = graphics.getClipWidth();
        int j1 = graphics.getClipHeight();
        // The clip runs from the first line down to one label-font height above the bottom, so the
        // text never covers the soft-key labels; clipRect then limits it to the board area.
        graphics.setClip(0, j, width, height - labelFont.getHeight() - j);
        graphics.clipRect(0, 0, width, height);
        // scrollY is 0 or negative, so adding it moves every line up together.
        j += scrollY;
        BrainCanvas.drawWrappedText(graphics, painter, s, 0, j, width, null, normalFont, true, true, -1);
        j += i / 3;
        BrainCanvas.drawWrappedText(graphics, painter, "--------", 0, j, width, null, normalFont, true, true, -1);
        j += i / 3;
        s = texts.get(12);
        textBuffer.setLength(0);
        textBuffer.append(s).append(':').append(' ');
        // Whole seconds followed by two apostrophes, so a duration of 90000 ms prints 90''.
        textBuffer.append(duration / 1000L).append('\'').append('\'');
        BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), 0, j, width, null, labelFont, true, true, -1);
        j += i / 3;
        s = texts.get(13);
        textBuffer.setLength(0);
        textBuffer.append(s).append(':').append(' ');
        String s1 = texts.get(subtitleId);
        textBuffer.append(s1);
        BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), 0, j, width, null, labelFont, true, true, -1);
        j += i / 3;
        s = texts.get(14);
        textBuffer.setLength(0);
        textBuffer.append(s).append(':');
        BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), 0, j, width, null, labelFont, true, true, -1);
        j += i / 3;
        BrainCanvas.drawWrappedText(graphics, painter, "--------", 0, j, width, null, normalFont, true, true, -1);
        j += i / 3;
        s = texts.get(titleId);
        textBuffer.setLength(0);
        int k1 = BrainCanvas.drawWrappedText(graphics, painter, s, 0, j, width, null, labelFont, true, true, -1);
        // Measured once per entry into 1 or 7. For example, at height 200 with k1 = 260 and i = 50
        // it is 200 - 260 - 16 = -76, so the text can scroll up 76 pixels; any k1 below the height
        // gives 0 and no scrolling.
        if(maxScroll == -1)
        {
            maxScroll = (short)(height - k1 - i / 3);
            if(k1 < height)
                maxScroll = 0;
        }
        k1 = i / 3;
        // k1 is reset to a fixed y with no scrollY, so the two sign cells stay in place while the
        // text scrolls.
        k1 += signSprite.getCellHeight((short)0) / 4;
        int l1 = width - signSprite.getCellWidth((short)0);
        signSprite.drawCell(graphics, painter, (short)l1, (short)k1, (short)0, (short)0, (short)0, (byte)0);
        signSprite.drawCell(graphics, painter, (short)0, (short)k1, (short)0, (short)0, (short)1, (byte)0);
        // Restores the caller's clip so the bottom bar that drawScreen draws next is not cut off.
        graphics.setClip(k, l, i1, j1);
        graphics.clipRect(k, l, i1, j1);
    }

    /**
     * Same layout as drawResult but with only the heading and the hintId text; it shares scrollY
     * and maxScroll, which setState resets on entering 1 or 7.
     */
    public final void drawFailure(Graphics graphics, Painter painter, short width, short height)
    {
        String s = texts.get(textId);
        int i = height >> 2;
        int j = i / 3;
        int k = graphics.getClipX();
        int l = graphics.getClipY();
        int i1 = graphics.getClipWidth();
        int j1 = graphics.getClipHeight();
        graphics.setClip(0, j, width, height - labelFont.getHeight() - j);
        graphics.clipRect(0, 0, width, height);
        j += scrollY;
        BrainCanvas.drawWrappedText(graphics, painter, s, 0, j, width, null, normalFont, true, true, -1);
        j += i / 3;
        BrainCanvas.drawWrappedText(graphics, painter, "--------", 0, j, width, null, normalFont, true, true, -1);
        j += i / 3;
        s = texts.get(hintId);
        textBuffer.setLength(0);
        int k1 = BrainCanvas.drawWrappedText(graphics, painter, s, 0, j, width, null, labelFont, true, true, -1);
        if(maxScroll == -1)
        {
            maxScroll = (short)(height - k1 - i / 3);
            if(k1 < height)
                maxScroll = 0;
        }
        k1 = i / 3;
        k1 += signSprite.getCellHeight((short)0) / 4;
        int l1 = width - signSprite.getCellWidth((short)0);
        signSprite.drawCell(graphics, painter, (short)l1, (short)k1, (short)0, (short)0, (short)0, (byte)0);
        signSprite.drawCell(graphics, painter, (short)0, (short)k1, (short)0, (short)0, (short)1, (byte)0);
        graphics.setClip(k, l, i1, j1);
        graphics.clipRect(k, l, i1, j1);
    }

    /**
     * Play header: the title box at (3, 3) with the textId text, and the timer circle at the top
     * right with the seconds left.
     */
    public void drawHeader(Graphics graphics, Painter painter, short width, short height)
    {
        int i = titleImage.getWidth();
        int j = titleImage.getHeight();
        Painter.drawClipped(graphics, titleImage, 0, 0, 3, 3, i, j);
        int l = 3;
        String s = texts.get(textId);
        // The text splits at its last space, so "Fast Math Quiz" becomes "Fast Math" and " Quiz",
        // with the space kept at the start of the second line; with no space, or only a leading
        // one, it is drawn on one line.
        int i1 = s.lastIndexOf(' ');
        if(i1 > 0)
        {
            l -= labelFont.getHeight() / 8;
            BrainCanvas.drawWrappedText(graphics, painter, s.substring(0, i1), 3, l, i, null, labelFont, true, true, -1);
            l += labelFont.getHeight() / 2;
            BrainCanvas.drawWrappedText(graphics, painter, s.substring(i1, s.length()), 3, l, i, null, labelFont, true, true, -1);
        } else
        {
            l -= labelFont.getHeight() / 8;
            BrainCanvas.drawWrappedText(graphics, painter, s, 3, l, i, null, labelFont, true, true, -1);
        }
        int j1 = timerImage.getWidth();
        int k1 = timerImage.getHeight();
        Painter.drawClipped(graphics, timerImage, 0, 0, width - j1 - 3, 3, j1, k1);
        // startTime is pulled to now on every frame of the wait, so the countdown only starts when
        // the wait ends.
        if(waiting)
            startTime = System.currentTimeMillis();
        long l1 = duration;
        if(state == 2 && !waiting)
            l1 -= System.currentTimeMillis() - startTime;
        // Integer division truncates: a duration of 60000 ms with 12500 ms gone leaves 47500 ms,
        // shown as 47. State 3 always shows 0.
        secondsLeft = l1 / 1000L;
        if(secondsLeft < 0L || state == 3)
            secondsLeft = 0L;
        textBuffer.setLength(0);
        textBuffer.append(secondsLeft);
        BrainCanvas.drawWrappedText(graphics, painter, textBuffer.toString(), width - j1 - 3, 3, j1, null, normalFont, true, true, -1);
    }

    /**
     * messageId was chosen by updateMessage when state 3 was entered.
     */
    public void drawHint(Graphics graphics, Painter painter, short width, short height)
    {
        BrainCanvas.drawSprites(graphics, painter, null, (short)0, messageId, width, (short)128, null, labelFont, null, texts, null);
    }

    /**
     * A press of MathUtil.isRightKey always counts as a press (eventType = 1) before it is routed.
     * After routing, the left key pauses from any state except 3, 5 and the pause itself and
     * remembers the state to resume.
     */
    public final void dispatchKeyInput(int eventType, int keyCode, int gameAction)
    {
        if(MathUtil.isRightKey(keyCode, gameAction))
            eventType = 1;
        switch(state)
        {
        case 0:
            onCommand(eventType, keyCode, gameAction);
            break;

        case 1:
            onNavigate(eventType, keyCode, gameAction);
            break;

        case 7:
            onMenuKey(eventType, keyCode, gameAction);
            break;

        case 2:
            if(!waiting)
                dispatchKey(eventType, keyCode, gameAction);
            break;

        case 5:
            onSelect(eventType, keyCode, gameAction);
            break;

        case 3:
            onConfirm(eventType, keyCode, gameAction);
            break;

        case 6:
        case 4:
        default:
            break;
        }
        // The check reads state after routing, so if the handler has just changed state, the new
        // state is the one saved for resume.
        if(state != 3 && state != 5 && state != 6 && MathUtil.isLeftKey(keyCode, gameAction))
        {
            savedState = state;
            setState((byte)6);
        }
    }

    /**
     * Gets key events only in state 2 and only once the 1000 ms wait is over.
     */
    public abstract void dispatchKey(int eventType, int keyCode, int gameAction);

    /**
     * Leaving 6 runs unpause first, then the enter work for savedState; for state 2 that is
     * onEnter, which reloads the title images and chalk that pause released.
     */
    public void resume()
    {
        if(state == 6)
            setState(savedState);
    }

    /**
     * In the tally, a press of 5, FIRE or the right soft key sets confirmed; skipped is also set
     * when both scores are zero.
     */
    public final void onSelect(int eventType, int keyCode, int gameAction)
    {
        if(stage != 5 && eventType == 1 && (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || MathUtil.isRightKey(keyCode, gameAction)))
        {
            if(correctScore == 0 && timeBonus == 0)
                skipped = true;
            confirmed = true;
        }
    }

    /**
     * From the info page, any forward key (6, RIGHT, 5, FIRE or the right soft key) opens state 1,
     * or state 7 when board reports the variant unavailable.
     */
    public final void onCommand(int eventType, int keyCode, int gameAction)
    {
        if(eventType == 1 && (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || MathUtil.isRightKey(keyCode, gameAction)))
            if(!board.isGameAvailable(getVariant()))
                setState((byte)7);
            else
                setState((byte)1);
    }

    /**
     * eventType == 1 is a press; any other value is a release and only clears the held flags.
     */
    public final void onNavigate(int eventType, int keyCode, int gameAction)
    {
        if(eventType == 1)
            if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || MathUtil.isRightKey(keyCode, gameAction))
                setState((byte)2);
            else
            if(keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
            {
                // Going back leads to the info page only when the variant is available; otherwise
                // it goes to state 7.
                if(!board.isGameAvailable(getVariant()))
                    setState((byte)7);
                else
                    setState((byte)0);
            } else
            if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
                upHeld = true;
            else
            if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.DOWN)
                downHeld = true;
            else
                return;
        else
        if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
            upHeld = false;
        else
        if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.DOWN)
            downHeld = false;
    }

    /**
     * Key handling for state 7: like onNavigate, except that forward always leads to state 1 and
     * back always to state 0.
     */
    public final void onMenuKey(int eventType, int keyCode, int gameAction)
    {
        if(eventType == 1)
            if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || MathUtil.isRightKey(keyCode, gameAction))
                setState((byte)1);
            else
            if(keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
                setState((byte)0);
            else
            if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
                upHeld = true;
            else
            if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.DOWN)
                downHeld = true;
            else
                return;
        else
        if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
            upHeld = false;
        else
        if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.DOWN)
            downHeld = false;
    }

    /**
     * Only a press of 5, FIRE or the right soft key leaves the message page for the tally.
     */
    public final void onConfirm(int eventType, int keyCode, int gameAction)
    {
        if(eventType == 1)
            if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || MathUtil.isRightKey(keyCode, gameAction))
                setState((byte)5);
    }

    /**
     * Does the leave work for the old state, then the enter work for the new one.
     */
    public final void setState(byte newState)
    {
        switch(state)
        {
        case 0:
            clearTitleImages();
            break;

        case 6:
            unpause();
            break;
        }
        // Runs after the leave work has dropped images and before the enter work loads new ones.
        MathUtil.collectGarbage();
        // the state being left is handed to the enter handlers
        byte previousState = state;
        state = newState;
        switch(newState)
        {
        case 0:
            ensureSignSprite();
            break;

        case 2:
            onEnter(previousState);
            break;

        case 3:
            updateMessage(previousState);
            break;

        case 1:
        case 7:
            ensureSignSprite();
            // newState is 1 or 7 here, so this test always holds, and entering either page,
            // including on resume, restarts scrolling at the top with maxScroll to be measured
            // again.
            if(newState != 6)
            {
                scrollY = 0;
                maxScroll = -1;
            }
            break;

        case 6:
            pause();
            break;
        }
    }

    /**
     * Clears waiting, which is why unpause does not need to move pressTime.
     */
    public final void pause()
    {
        releaseSprites();
        MathUtil.collectGarbage();
        waiting = false;
        pauseStart = System.currentTimeMillis();
    }

    /**
     * Moves every timer reference forward by the pause length, so the countdown, animation frames
     * and the stats reveal carry on where they stopped.
     */
    public final void unpause()
    {
        // Reloads the bgImage that pause released through releaseSprites.
        loadBackground();
        pauseDuration = System.currentTimeMillis() - pauseStart;
        frameTime += pauseDuration;
        startTime += pauseDuration;
        hintTime += pauseDuration;
    }

    /**
     * Used on entering 0, 1 and 7, whose drawers dereference signSprite.
     */
    public final void ensureSignSprite()
    {
        if(signSprite == null)
            loadSignSprite();
    }

    /**
     * An IOException is swallowed and leaves signSprite null, which the info and page drawers then
     * dereference.
     */
    private void loadSignSprite()
    {
        try
        {
            signSprite = new SpriteSheet(new Image[] { Image.createImage("/sigant.png") }, new short[][] { { 2, 1 } }, new byte[] { 1 });
            signSprite.setCell((short)0, (short)0, (short)0, (short)2, (byte)1);
        }
        catch(IOException ioexception) { }
    }

    public abstract void initLayout();

    /**
     * Drops the sign sprite, which the play and message drawing do not use, and loads the title
     * images and chalk only when titleImage is null, that is on first entry or after a pause
     * released them.
     */
    public void onEnter(byte previousState)
    {
        if(signSprite != null)
        {
            signSprite.release();
            signSprite = null;
        }
        if(titleImage == null)
        {
            loadTitleImages();
            initChalk();
        }
        // A first entry, or entry from any state other than a pause of state 2, restarts the
        // countdown and the 1 s input wait. Resuming state 2 after a pause keeps startTime, which
        // unpause moved on by the pause.
        if(pauseDuration == 0L || savedState != 2)
        {
            startTime = System.currentTimeMillis();
            pressTime = System.currentTimeMillis();
            waiting = true;
        }
    }

    /**
     * The small box is used when the text has no space, which is also the case in which drawHeader
     * draws it on a single line.
     */
    public final void loadTitleImages()
    {
        try
        {
            String s = texts.get(textId);
            // On any loading error the images stay null.
            if(s.indexOf(' ') == -1)
                titleImage = Image.createImage("/cuadro_title_small.png");
            else
                titleImage = Image.createImage("/cuadro_title_big.png");
            timerImage = Image.createImage("/circle_time.png");
        }
        catch(Exception exception) { }
    }

    /**
     * hasBonus selects from the range 26 to 29, time still left from 30 to 32, and otherwise 110;
     * these are text ids handed to drawHint.
     */
    public void updateMessage(byte previousState)
    {
        if(hasBonus)
            messageId = (short)MathUtil.randomInt(26, 29);
        else
        if(System.currentTimeMillis() - startTime < duration)
            messageId = (short)MathUtil.randomInt(30, 32);
        else
            messageId = 110;
    }

    /**
     * Called when leaving state 0; onEnter loads the images again.
     */
    public final void clearTitleImages()
    {
        titleImage = null;
        timerImage = null;
    }

    public final boolean isPaused()
    {
        return state == 6;
    }

    /**
     * Sums in int, whereas advanceStage casts the same sum to short before adding it to total.
     */
    public final int getScoreSum()
    {
        return timeBonus + correctScore;
    }

    /**
     * Shared by every instance; each use clears it with setLength(0) and reads it with toString
     * before the next use.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    public StringTable texts;
    public byte level;
    public byte exerciseNumber;
    public short textId;
    public short subtitleId;
    public short titleId;
    public short hintId;
    public BrainCanvas board;
    public Image titleImage;
    public Image timerImage;
    public SpriteSheet chalkSprite;
    public byte frame;
    public byte animPhase;
    /**
     * Play time in milliseconds, used both for the countdown and for the timeout in animate.
     */
    public long duration;
    public long startTime;
    public long frameTime;
    public long pressTime;
    /**
     * Time of the last tally step; advanceStage measures its 1000 ms steps from it.
     */
    public long hintTime;
    public SpriteSheet signSprite;
    public boolean confirmed;
    public boolean skipped;
    /**
     * When false, animate never ends play by timeout.
     */
    public boolean timed;
    /**
     * True during the 1000 ms input lock that starts play.
     */
    public boolean waiting;
    public boolean hasBonus;
    public boolean ready;
    /**
     * Current screen: 0 info, 1 and 7 text pages, 2 play, 3 message, 5 tally, 6 pause.
     */
    public byte state;
    /**
     * State to return to from a pause; onEnter also checks it to tell a resume from a fresh start.
     */
    public byte savedState;
    public Image background;
    public short messageId;
    public Image bgImage;
    public short correctScore;
    public short timeBonus;
    public short total;
    public long secondsLeft;
    /**
     * Tally progress from 0 to 4; drawStats shows one more row for each of the first three steps.
     */
    public byte stage;
    public long pauseStart;
    /**
     * Length of the last pause; onEnter treats 0 as never paused.
     */
    public long pauseDuration;
    public Font labelFont;
    public Font normalFont;
    public Font largeFont;
    /**
     * Vertical offset of the scrollable pages, from maxScroll up to 0.
     */
    public short scrollY;
    /**
     * Lowest allowed scrollY, or -1 while not yet measured.
     */
    public short maxScroll;
    public long lastScrollTime;
    public boolean downHeld;
    public boolean upHeld;
}
