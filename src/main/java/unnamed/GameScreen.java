package unnamed;

import com.renrolia.games.common.nokia.Painter;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen
{

    public abstract byte getVariant();

    /**
     * The initial setState(0) loads the sign sprite, which drawInfo needs. total starts from
     * board.gameScreenId and is read only after setState.
     */
    public GameScreen(StringTable paramStringTable, byte paramByte1, byte paramByte2, long paramLong, short paramShort1, short paramShort2, short paramShort3, Image paramImage1, Image paramImage2, Font paramFont1, Font paramFont2, BrainCanvas paramXTapBoard, byte paramByte3, short paramShort4)
    {
        texts = paramStringTable;
        level = paramByte1;
        code = paramByte2;
        textId = paramShort1;
        subtitleId = paramShort2;
        titleId = paramShort3;
        hintId = paramShort4;
        duration = paramLong;
        confirmed = false;
        skipped = false;
        timed = true;
        background = paramImage1;
        stage = 0;
        hintTime = System.currentTimeMillis();
        normalFont = paramFont2;
        labelFont = paramFont1;
        board = paramXTapBoard;
        loadBackground();
        initLayout();
        maxScroll = -1;
        setState((byte)0);
        total = board.gameScreenId;
        // MIDP constants: proportional face (64), plain style (0), large size (16).
        monoFont = Font.getFont(64, 0, 16);
    }

    /**
     * Drops all references; the screen must not be drawn afterwards.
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
     * A failed read leaves bgImage null.
     */
    private void loadBackground()
    {
        try
        {
            bgImage = Image.createImage("/bgmenu.png");
        }
        catch(IOException ioexception) { }
    }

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

    public void setLevel(byte paramByte1)
    {
        level = paramByte1;
    }

    public final void update()
    {
        switch(state)
        {
        case 0: 
        default:
            break;

        case 5: // '\005'
            advanceStage();
            break;

        case 1: // '\001'
        case 7: // '\007'
            scrollText();
            break;

        case 2: // '\002'
        case 6: // '\006'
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
     * good count at 1 s, bad count at 2 s, total at 3 s. Stage 4 adds goodCount + badCount to
     * total once. Every later step goes to 5 and is pulled back to 4, so the sum is never added
     * again.
     */
    private void advanceStage()
    {
        if(System.currentTimeMillis() - hintTime > 1000L)
        {
            stage++;
            if(stage == 4)
                total += (short)(goodCount + badCount);
            if(stage == 5)
                stage = 4;
            hintTime = System.currentTimeMillis();
        }
    }

    private void initChalk()
    {
        try
        {
            Image aimg[] = new Image[1];
            aimg[0] = Image.createImage("/tiza.png");
            short aword0[][] = new short[1][2];
            aword0[0][0] = 3;
            aword0[0][1] = 3;
            byte abyte0[] = new byte[1];
            abyte0[0] = 2;
            chalkSprite = new SpriteSheet(aimg, aword0, abyte0);
            chalkSprite.setCell((short)0, (short)0, (short)0, (short)1, (byte)1);
            chalkSprite.setCell((short)0, (short)1, (short)1, (short)6, (byte)7);
            animPhase = 0;
            frame = 0;
            frameTime = System.currentTimeMillis();
        }
        catch(Exception exception) { }
    }

    /**
     * Moves at most 10 px per 50 ms while a direction is held. scrollY stays between maxScroll
     * (zero or negative) and 0.
     */
    public void scrollText()
    {
        if(System.currentTimeMillis() - lastScrollTime > 50L)
        {
            lastScrollTime = System.currentTimeMillis();
            if(leftHeld)
            {
                scrollY = (short)(scrollY - 10);
                if(scrollY < maxScroll)
                    scrollY = maxScroll;
            } else
            if(rightHeld)
            {
                scrollY = (short)(scrollY + 10);
                if(scrollY > 0)
                    scrollY = 0;
            }
        }
    }

    public final void startWait()
    {
        waiting = true;
        pressTime = System.currentTimeMillis();
        startTime = System.currentTimeMillis();
    }

    /**
     * With animPhase 1 the chalk steps one frame every 142 ms, then returns to rest after 6 frames
     * (about 852 ms). When timed, state 2 moves to the hint state 3 once duration ms have passed
     * since startTime.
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
        // The state == 2 check stops the pause state 6, which also reaches here through update,
        // from ending the round.
        if(timed && System.currentTimeMillis() - startTime > duration && state == 2)
            setState((byte)3);
    }

    /**
     * Layout uses the background image size, not the given width and height. bgImage is drawn
     * bottom-centred in the given area. Label 66 is left out in states 5 and 3; label 67 is always
     * drawn.
     */
    public final void drawScreen(Graphics paramGraphics, Painter paramPainter, short paramShort1, short paramShort2)
    {
        short word0 = (short)background.getWidth();
        short word1 = (short)background.getHeight();
        switch(state)
        {
        case 0: // '\0'
            drawInfo(paramGraphics, paramPainter, word0, word1);
            break;

        case 5: // '\005'
            drawStats(paramGraphics, paramPainter, word0, word1);
            break;

        case 2: // '\002'
            drawHeader(paramGraphics, paramPainter, word0, word1);
            break;

        case 3: // '\003'
            drawHeader(paramGraphics, paramPainter, word0, word1);
            drawHint(paramGraphics, paramPainter, word0, word1);
            break;

        case 1: // '\001'
            drawResult(paramGraphics, paramPainter, word0, word1);
            break;

        case 6: // '\006'
        default:
            break;

        case 7: // '\007'
            drawFailure(paramGraphics, paramPainter, word0, word1);
            break;
        }
        int i = paramShort1 / 2 - bgImage.getWidth() / 2;
        int j = paramShort2 - bgImage.getHeight();
        Painter.drawClipped(paramGraphics, bgImage, 0, 0, i, j, bgImage.getWidth(), bgImage.getHeight());
        if(state != 5 && state != 3)
            BrainCanvas.drawWrappedText(paramGraphics, paramPainter, texts.get(66), 0, j, paramShort1 / 4, null, labelFont, true, true, -1);
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, texts.get(67), (paramShort1 * 3) / 4, j, paramShort1 / 4, null, labelFont, true, true, -1);
    }

    /**
     * Each row sits height / 5 below the previous one, starting one step from the top.
     */
    public final void drawStats(Graphics paramGraphics, Painter paramPainter, short paramShort1, short paramShort2)
    {
        int i = paramShort2 / 5;
        int j = i;
        if(stage > 0)
        {
            textBuffer.setLength(0);
            textBuffer.append(texts.get(68));
            textBuffer.append(goodCount);
            BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), 0, j, paramShort1, null, normalFont, true, true, -1);
        }
        if(stage > 1)
        {
            j += i;
            textBuffer.setLength(0);
            textBuffer.append(texts.get(69));
            textBuffer.append(badCount);
            BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), 0, j, paramShort1, null, normalFont, true, true, -1);
        }
        if(stage > 2)
        {
            j += i;
            textBuffer.setLength(0);
            textBuffer.append(texts.get(70));
            textBuffer.append(total);
            BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), 0, j, paramShort1, null, normalFont, true, true, -1);
        }
    }

    /**
     * i is a quarter of the height, and rows are spaced i / 3 or i / 2 apart. For example, height
     * 320 gives i = 80, so the steps are 26 and 40.
     */
    public final void drawInfo(Graphics paramGraphics, Painter paramPainter, short paramShort1, short paramShort2)
    {
        String s = texts.get(9);
        int i = paramShort2 >> 2;
        int j = i / 3;
        textBuffer.setLength(0);
        textBuffer.append(s).append(' ').append(level);
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), 0, j, paramShort1, null, normalFont, true, true, -1);
        j += i / 3;
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, "--------", 0, j, paramShort1, null, normalFont, true, true, -1);
        j += i / 2;
        s = texts.get(10);
        textBuffer.setLength(0);
        textBuffer.append(s).append(':');
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), 0, j, paramShort1, null, normalFont, true, true, -1);
        j += i / 2;
        textBuffer.setLength(0);
        textBuffer.append('-').append(code).append('-');
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), 0, j, paramShort1, null, monoFont, true, true, -1);
        j += i / 2;
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, "--------", 0, j, paramShort1, null, normalFont, true, true, -1);
        j += i / 2;
        s = texts.get(textId);
        textBuffer.setLength(0);
        textBuffer.append('"').append(s).append('"');
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), 0, j, paramShort1, null, normalFont, true, true, -1);
        j = i / 3;
        j += signSprite.getCellHeight((short)0) / 4;
        int k = paramShort1 - signSprite.getCellWidth((short)0);
        signSprite.drawCell(paramGraphics, paramPainter, (short)k, (short)j, (short)0, (short)0, (short)0, (byte)0);
    }

    public final void drawResult(Graphics paramGraphics, Painter paramPainter, short paramShort1, short paramShort2)
    {
        String s = texts.get(textId);
        int i = paramShort2 >> 2;
        int j = i / 3;
        int k = paramGraphics.getClipX();
        int l = paramGraphics.getClipY();
        int i1 = paramGraphics.getClipWidth();
        int j1 = paramGraphics.getClipHeight();
        // Text is clipped to the area below the top margin and above the footer labels, which are
        // one labelFont line high, so scrolled text never covers them. The caller's clip is saved
        // above and restored at the end.
        paramGraphics.setClip(0, j, paramShort1, paramShort2 - labelFont.getHeight() - j);
        paramGraphics.clipRect(0, 0, paramShort1, paramShort2);
        j += scrollY;
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, s, 0, j, paramShort1, null, normalFont, true, true, -1);
        j += i / 3;
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, "--------", 0, j, paramShort1, null, normalFont, true, true, -1);
        j += i / 3;
        s = texts.get(12);
        textBuffer.setLength(0);
        textBuffer.append(s).append(':').append(' ');
        textBuffer.append(duration / 1000L).append('\'').append('\'');
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), 0, j, paramShort1, null, labelFont, true, true, -1);
        j += i / 3;
        s = texts.get(13);
        textBuffer.setLength(0);
        textBuffer.append(s).append(':').append(' ');
        String s1 = texts.get(subtitleId);
        textBuffer.append(s1);
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), 0, j, paramShort1, null, labelFont, true, true, -1);
        j += i / 3;
        s = texts.get(14);
        textBuffer.setLength(0);
        textBuffer.append(s).append(':');
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), 0, j, paramShort1, null, labelFont, true, true, -1);
        j += i / 3;
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, "--------", 0, j, paramShort1, null, normalFont, true, true, -1);
        j += i / 3;
        s = texts.get(titleId);
        textBuffer.setLength(0);
        int k1 = BrainCanvas.drawWrappedText(paramGraphics, paramPainter, s, 0, j, paramShort1, null, labelFont, true, true, -1);
        // -1 means not yet measured. Entering state 1 or 7 resets it along with scrollY = 0, so it
        // is measured on the first draw with no scroll offset. It is the value drawWrappedText
        // returned for the last block minus the height, less a gap of i / 3. For example, height
        // 320 gives i = 80 and a gap of 26; a return of 400 gives 320 - 400 - 26 = -106. A return
        // below the height leaves no room to scroll, so the limit is 0.
        if(maxScroll == -1)
        {
            maxScroll = (short)(paramShort2 - k1 - i / 3);
            if(k1 < paramShort2)
                maxScroll = 0;
        }
        k1 = i / 3;
        k1 += signSprite.getCellHeight((short)0) / 4;
        int l1 = paramShort1 - signSprite.getCellWidth((short)0);
        signSprite.drawCell(paramGraphics, paramPainter, (short)l1, (short)k1, (short)0, (short)0, (short)0, (byte)0);
        signSprite.drawCell(paramGraphics, paramPainter, (short)0, (short)k1, (short)0, (short)0, (short)1, (byte)0);
        paramGraphics.setClip(k, l, i1, j1);
        paramGraphics.clipRect(k, l, i1, j1);
    }

    public final void drawFailure(Graphics paramGraphics, Painter paramPainter, short paramShort1, short paramShort2)
    {
        String s = texts.get(textId);
        int i = paramShort2 >> 2;
        int j = i / 3;
        int k = paramGraphics.getClipX();
        int l = paramGraphics.getClipY();
        int i1 = paramGraphics.getClipWidth();
        int j1 = paramGraphics.getClipHeight();
        paramGraphics.setClip(0, j, paramShort1, paramShort2 - labelFont.getHeight() - j);
        paramGraphics.clipRect(0, 0, paramShort1, paramShort2);
        j += scrollY;
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, s, 0, j, paramShort1, null, normalFont, true, true, -1);
        j += i / 3;
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, "--------", 0, j, paramShort1, null, normalFont, true, true, -1);
        j += i / 3;
        s = texts.get(hintId);
        textBuffer.setLength(0);
        int k1 = BrainCanvas.drawWrappedText(paramGraphics, paramPainter, s, 0, j, paramShort1, null, labelFont, true, true, -1);
        if(maxScroll == -1)
        {
            maxScroll = (short)(paramShort2 - k1 - i / 3);
            if(k1 < paramShort2)
                maxScroll = 0;
        }
        k1 = i / 3;
        k1 += signSprite.getCellHeight((short)0) / 4;
        int l1 = paramShort1 - signSprite.getCellWidth((short)0);
        signSprite.drawCell(paramGraphics, paramPainter, (short)l1, (short)k1, (short)0, (short)0, (short)0, (byte)0);
        signSprite.drawCell(paramGraphics, paramPainter, (short)0, (short)k1, (short)0, (short)0, (short)1, (byte)0);
        paramGraphics.setClip(k, l, i1, j1);
        paramGraphics.clipRect(k, l, i1, j1);
    }

    public void drawHeader(Graphics paramGraphics, Painter paramPainter, short paramShort1, short paramShort2)
    {
        int i = titleImage.getWidth();
        int j = titleImage.getHeight();
        Painter.drawClipped(paramGraphics, titleImage, 0, 0, 3, 3, i, j);
        int l = 3;
        String s = texts.get(textId);
        // Splits a title at its last space into two lines, and the second part keeps the leading
        // space. With no space, or a space only at index 0, the title is drawn on one line. This
        // matches loadTitleImages, which picks the big frame only when a space is present.
        int i1 = s.lastIndexOf(' ');
        if(i1 > 0)
        {
            l -= labelFont.getHeight() / 8;
            BrainCanvas.drawWrappedText(paramGraphics, paramPainter, s.substring(0, i1), 3, l, i, null, labelFont, true, true, -1);
            l += labelFont.getHeight() / 2;
            BrainCanvas.drawWrappedText(paramGraphics, paramPainter, s.substring(i1, s.length()), 3, l, i, null, labelFont, true, true, -1);
        } else
        {
            l -= labelFont.getHeight() / 8;
            BrainCanvas.drawWrappedText(paramGraphics, paramPainter, s, 3, l, i, null, labelFont, true, true, -1);
        }
        int j1 = timerImage.getWidth();
        int k1 = timerImage.getHeight();
        Painter.drawClipped(paramGraphics, timerImage, 0, 0, paramShort1 - j1 - 3, 3, j1, k1);
        // While the input wait runs, startTime keeps moving forward, so the countdown only starts
        // once the wait ends.
        if(waiting)
            startTime = System.currentTimeMillis();
        long l1 = duration;
        if(state == 2 && !waiting)
            l1 -= System.currentTimeMillis() - startTime;
        // For example, duration 30000 with 12500 ms elapsed gives 17500 / 1000 = 17. A negative
        // remainder, or the hint state 3, shows 0.
        secondsLeft = l1 / 1000L;
        if(secondsLeft < 0L || state == 3)
            secondsLeft = 0L;
        textBuffer.setLength(0);
        textBuffer.append(secondsLeft);
        BrainCanvas.drawWrappedText(paramGraphics, paramPainter, textBuffer.toString(), paramShort1 - j1 - 3, 3, j1, null, normalFont, true, true, -1);
    }

    public void drawHint(Graphics paramGraphics, Painter paramPainter, short paramShort1, short paramShort2)
    {
        BrainCanvas.drawSprites(paramGraphics, paramPainter, null, (short)0, hintY, paramShort1, (short)128, null, labelFont, null, texts, null);
    }

    /**
     * A press of MathUtil.isRightKey always counts as a press (paramInt1 = 1) before it is routed.
     * After routing, the left key pauses from any state except 3, 5 and the pause itself and
     * remembers the state to resume.
     */
    public final void dispatchKeyInput(int paramInt1, int paramInt2, int paramInt3)
    {
        if(MathUtil.isRightKey(paramInt2, paramInt3))
            paramInt1 = 1;
        switch(state)
        {
        case 0: // '\0'
            onCommand(paramInt1, paramInt2, paramInt3);
            break;

        case 1: // '\001'
            onNavigate(paramInt1, paramInt2, paramInt3);
            break;

        case 7: // '\007'
            onMenuKey(paramInt1, paramInt2, paramInt3);
            break;

        case 2: // '\002'
            if(!waiting)
                dispatchKey(paramInt1, paramInt2, paramInt3);
            break;

        case 5: // '\005'
            onSelect(paramInt1, paramInt2, paramInt3);
            break;

        case 3: // '\003'
            onConfirm(paramInt1, paramInt2, paramInt3);
            break;

        case 6: // '\006'
        case 4: // '\004'
        default:
            break;
        }
        if(state != 3 && state != 5 && state != 6 && MathUtil.isLeftKey(paramInt2, paramInt3))
        {
            savedState = state;
            setState((byte)6);
        }
    }

    public abstract void dispatchKey(int paramInt1, int paramInt2, int paramInt3);

    public void resume()
    {
        if(state == 6)
            setState(savedState);
    }

    /**
     * Confirms the stats screen. If no answers were counted at all, the round is marked skipped.
     */
    public final void onSelect(int paramInt1, int paramInt2, int paramInt3)
    {
        if(stage != 5 && paramInt1 == 1 && (paramInt2 == 53 || paramInt3 == 8 || MathUtil.isRightKey(paramInt2, paramInt3)))
        {
            if(goodCount == 0 && badCount == 0)
                skipped = true;
            confirmed = true;
        }
    }

    /**
     * A game already played goes to state 7; otherwise it goes to state 1.
     */
    public final void onCommand(int paramInt1, int paramInt2, int paramInt3)
    {
        if(paramInt1 == 1 && (paramInt2 == 54 || paramInt3 == 5 || paramInt2 == 53 || paramInt3 == 8 || MathUtil.isRightKey(paramInt2, paramInt3)))
            if(!board.isGameAvailable(getVariant()))
                setState((byte)7);
            else
                setState((byte)1);
    }

    /**
     * paramInt1 == 1 is a press; any other value is a release and only clears the held flags.
     * Codes 50 to 54 are the number keys '2' to '6'. paramInt3 uses the MIDP game actions UP 1,
     * LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
     */
    public final void onNavigate(int paramInt1, int paramInt2, int paramInt3)
    {
        if(paramInt1 == 1)
            if(paramInt2 == 54 || paramInt3 == 5 || paramInt2 == 53 || paramInt3 == 8 || MathUtil.isRightKey(paramInt2, paramInt3))
                setState((byte)2);
            else
            if(paramInt2 == 52 || paramInt3 == 2)
            {
                if(!board.isGameAvailable(getVariant()))
                    setState((byte)7);
                else
                    setState((byte)0);
            } else
            if(paramInt2 == 50 || paramInt3 == 1)
                rightHeld = true;
            else
            if(paramInt2 == 54 || paramInt3 == 6)
                leftHeld = true;
            else
                return;
        else
        if(paramInt2 == 50 || paramInt3 == 1)
            rightHeld = false;
        else
        if(paramInt2 == 54 || paramInt3 == 6)
            leftHeld = false;
    }

    public final void onMenuKey(int paramInt1, int paramInt2, int paramInt3)
    {
        if(paramInt1 == 1)
            if(paramInt2 == 54 || paramInt3 == 5 || paramInt2 == 53 || paramInt3 == 8 || MathUtil.isRightKey(paramInt2, paramInt3))
                setState((byte)1);
            else
            if(paramInt2 == 52 || paramInt3 == 2)
                setState((byte)0);
            else
            if(paramInt2 == 50 || paramInt3 == 1)
                rightHeld = true;
            else
            if(paramInt2 == 54 || paramInt3 == 6)
                leftHeld = true;
            else
                return;
        else
        if(paramInt2 == 50 || paramInt3 == 1)
            rightHeld = false;
        else
        if(paramInt2 == 54 || paramInt3 == 6)
            leftHeld = false;
    }

    public final void onConfirm(int paramInt1, int paramInt2, int paramInt3)
    {
        if(paramInt1 == 1)
            if(paramInt2 == 53 || paramInt3 == 8 || MathUtil.isRightKey(paramInt2, paramInt3))
                setState((byte)5);
    }

    /**
     * Exit work for the old state runs first: leaving 0 drops the title images, and leaving 6
     * reloads the background and shifts the timers. Then memory is collected, and only then is the
     * new state's entry work done.
     */
    public final void setState(byte paramByte)
    {
        switch(state)
        {
        case 0: // '\0'
            clearTitleImages();
            break;

        case 6: // '\006'
            unpause();
            break;
        }
        MathUtil.collectGarbage();
        // the state being left is handed to the enter handlers
        byte previousState = state;
        state = paramByte;
        switch(paramByte)
        {
        case 0: // '\0'
            ensureSignSprite();
            break;

        case 2: // '\002'
            onEnter(previousState);
            break;

        case 3: // '\003'
            updateHintY(previousState);
            break;

        case 1: // '\001'
        case 7: // '\007'
            ensureSignSprite();
            if(paramByte != 6)
            {
                scrollY = 0;
                maxScroll = -1;
            }
            break;

        case 6: // '\006'
            pause();
            break;
        }
    }

    /**
     * Drops images to free memory while paused. waiting is cleared so no input delay is pending on
     * return.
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
        loadBackground();
        pauseDuration = System.currentTimeMillis() - pauseStart;
        frameTime += pauseDuration;
        startTime += pauseDuration;
        hintTime += pauseDuration;
    }

    public final void ensureSignSprite()
    {
        if(signSprite == null)
            loadSignSprite();
    }

    private void loadSignSprite()
    {
        try
        {
            Image aimg[] = new Image[1];
            aimg[0] = Image.createImage("/sigant.png");
            short aword0[][] = new short[1][2];
            aword0[0][0] = 2;
            aword0[0][1] = 1;
            byte abyte0[] = new byte[1];
            abyte0[0] = 1;
            signSprite = new SpriteSheet(aimg, aword0, abyte0);
            signSprite.setCell((short)0, (short)0, (short)0, (short)2, (byte)1);
        }
        catch(IOException ioexception) { }
    }

    public abstract void initLayout();

    /**
     * Frees the sign sprite for the play state. Title images and chalk load only when titleImage
     * is null, which is the case on first entry and after a pause released them.
     */
    public void onEnter(byte paramByte)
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

    public final void loadTitleImages()
    {
        try
        {
            String s = texts.get(textId);
            // 32 is the space character. On any loading error the images stay null.
            if(s.indexOf(32) == -1)
                titleImage = Image.createImage("/cuadro_title_small.png");
            else
                titleImage = Image.createImage("/cuadro_title_big.png");
            timerImage = Image.createImage("/circle_time.png");
        }
        catch(Exception exception) { }
    }

    /**
     * hasBonus takes priority. Otherwise the choice depends on whether time remained when state 3
     * was entered.
     */
    public void updateHintY(byte paramByte)
    {
        if(hasBonus)
            hintY = (short)MathUtil.randomInt(26, 29);
        else
        if(System.currentTimeMillis() - startTime < duration)
            hintY = (short)MathUtil.randomInt(30, 32);
        else
            hintY = 110;
    }

    public final void clearTitleImages()
    {
        titleImage = null;
        timerImage = null;
    }

    public final boolean isPaused()
    {
        return state == 6;
    }

    public final int getScoreSum()
    {
        return badCount + goodCount;
    }

    /**
     * Shared by every screen; each use clears it before appending.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    public StringTable texts;
    public byte level;
    public byte code;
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
    public long duration;
    public long startTime;
    public long frameTime;
    public long pressTime;
    public long hintTime;
    public SpriteSheet signSprite;
    public boolean confirmed;
    public boolean skipped;
    public boolean timed;
    public boolean waiting;
    public boolean hasBonus;
    public boolean ready;
    public byte state;
    public byte savedState;
    public Image background;
    public short hintY;
    public Image bgImage;
    public short goodCount;
    public short badCount;
    public short total;
    public long secondsLeft;
    public byte stage;
    public long pauseStart;
    public long pauseDuration;
    public Font labelFont;
    public Font normalFont;
    public Font monoFont;
    public short scrollY;
    public short maxScroll;
    public long lastScrollTime;
    public boolean leftHeld;
    public boolean rightHeld;
}
