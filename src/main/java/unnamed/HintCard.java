/*
 * Runs one timed card screen of a MIDP game as a small state machine: an info screen, a scrollable
 * description, a timed-rules screen, the active countdown, a confirmation frame, a staged tally of
 * hits, misses and score, and a pause state entered with the back key. The host canvas calls
 * update on each tick, render on each frame and handleKey on each key event, and all three branch
 * on state. Every change of state goes through setState, which runs the leave and enter hooks.
 * Subclasses supply init, handleInput for the active state, and getKind, which core.isAvailable
 * uses to decide whether the scrolling description is reachable. After each pause, the timestamps
 * are shifted so that countdowns resume where they stopped.
 */
package unnamed;

import com.renrolia.games.common.midp10.Painter;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses must implement init, handleInput and getKind; the rest of the flow, drawing and
 * timing is shared here.
 */
public abstract class HintCard
{
    /**
     * Static, so one buffer is shared by every card; each use calls setLength(0) first so no text
     * from an earlier draw carries over.
     */
    public static StringBuffer sb = new StringBuffer();

    /**
     * State codes stored in state and previousState; value 0x04 is not used, so a state of 4 would
     * match no case in update, render or handleKey.
     */
    private static final byte FLAG_FLAGGED_IN = 0x00;
    private static final byte FLAG_TIMED_IN = 0x01;
    private static final byte FLAG_ACTIVE_IN = 0x02;
    private static final byte FLAG_CONFIRM_IN = 0x03;
    private static final byte FLAG_STAGE_IN = 0x05;
    private static final byte FLAG_PAUSE_IN = 0x06;
    private static final byte FLAG_SCROLLS_IN = 0x07;
    private static final int ANIMATION_SPEED = 142;    // milliseconds per frame
    /**
     * Interval between stage steps in advanceStage: one more line of the tally appears each
     * second.
     */
    private static final int TRANSITOIN_DELAY = 1000;
    /**
     * How long update keeps paused set after pauseTime before tick runs again.
     */
    private static final int BACK_DELAY = 1000;

    public TrainerCanvas core;
    public byte level;
    public byte code;
    /**
     * Keys into strings; textId is the card text, textId2 and textId3 fill the timed-rules screen,
     * textId4 the scrolling description.
     */
    public short textId, textId2, textId3, textId4;
    /**
     * Milliseconds, compared with differences of currentTimeMillis and divided by 1000 for
     * display.
     */
    public long timeLimit;
    public boolean timed, paused;
    public boolean flagged, ready, clicked, unused;
    public short width, height;
    public byte state, previousState;
    public TextTable strings;
    public Image image;
    public short icon;
    public Sprite tizaSprite, signSprite;
    public Font bigFont, smallFont, numberFont;

    public boolean scrollUp, scrollDown;
    /**
     * scrollOffset lies between scrollLimit and 0; scrollLimit of -1 means the limit has not been
     * measured yet.
     */
    public short scrollOffset, scrollLimit;
    public long lastScrollTime;
    /**
     * Start of the current countdown; renderCard and tick both measure elapsed play from it.
     */
    public long lastActiveTime;

    /**
     * Runs 0 to 4 in the tally screen; renderStage shows one more line for each step.
     */
    public byte stage;
    public long stateTime, stateStartTime, pauseTime;

    /**
     * Cached by renderCard on each frame so other code can read the last value shown.
     */
    public long secondsLeft;
    public long elapsed;

    /**
     * Set to 1 to run the six-frame cycle in tick, which resets it to 0 at the end.
     */
    public byte animating;
    public byte frame;
    public long frameTime;
    public short hits, misses, score;

    /**
     * Fields are assigned before init so a subclass init can use strings, fonts and core;
     * scrollLimit is set after init, so any value init gives it is overwritten with the -1
     * sentinel. The first setState leaves state 0, which is not the pause state, so no pause time
     * is added, and it loads the sign sprite for the info screen.
     */
    public HintCard(TextTable tt, byte theLevel, byte theCode, long theTimeLimit, short theTextId, short theTextId2, short theTextId3, Image theImage, Font theBigFont, Font theSmallFont, TrainerCanvas parent, byte srcState, short theTextId4)
    {
        strings = tt;
        level = theLevel;
        code = theCode;
        textId = theTextId;
        textId2 = theTextId2;
        textId3 = theTextId3;
        textId4 = theTextId4;
        timeLimit = theTimeLimit;
        clicked = ready = false;
        timed = true;
        image = theImage;
        stage = 0;
        stateTime = System.currentTimeMillis();
        smallFont = theSmallFont;
        bigFont = theBigFont;
        core = parent;

        init();

        scrollLimit = -1;

        setState(FLAG_FLAGGED_IN);

        score = core.level;
        numberFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /**
     * Drops the text table, fonts and parent. update, handleKey and every render path dereference
     * core or strings, so this belongs after the last of those calls.
     */
    public void release()
    {
        strings = null;
        smallFont = null;
        bigFont = null;
        core = null;
    }

    /**
     * Each sprite is disposed and nulled so the loaders, which test for null, build it again when
     * next needed.
     */
    public void releaseSprites()
    {
        if (tizaSprite != null)
        {
            tizaSprite.dispose();
            tizaSprite = null;
        }

        if (signSprite != null)
        {
            signSprite.dispose();
            signSprite = null;
        }
    }

    public void setLevel(byte l)
    {
        level = l;
    }

    /**
     * Per-tick logic depends on state. Afterwards, a pending back press moves any state except
     * confirm, tally or pause into the pause state and remembers where to return.
     */
    public final void update()
    {
        switch (state)
        {
            case FLAG_TIMED_IN:
            case FLAG_SCROLLS_IN:
                scrollStep();
            break;

            case FLAG_ACTIVE_IN:
            case FLAG_PAUSE_IN:
                // paused is the short hold after the countdown starts or resumes; tick is skipped
                // until BACK_DELAY has passed since pauseTime.
                if (paused)
                {
                    if (System.currentTimeMillis() - pauseTime > BACK_DELAY)
                    {
                        paused = false;
                    }
                }
                else
                {
                    tick();
                }
            break;

            case FLAG_STAGE_IN:
                advanceStage();
            break;
        }

        // Check back key
        if (!(state == FLAG_CONFIRM_IN)
            && !(state == FLAG_STAGE_IN)
            && core.backPressed && state != FLAG_PAUSE_IN)
        {
            // resume reads previousState to return here, so it must be saved before setState
            // changes state.
            previousState = state;
            setState(FLAG_PAUSE_IN);
            core.backPressed = false;
        }
    }

    /**
     * Moves stage on once per TRANSITOIN_DELAY. On reaching 4 the tally is added to score; the
     * next step gives 5, which is clamped back to 4, so the addition happens only once. Example:
     * score 3 with 5 hits and 2 misses becomes 10 four seconds after entering the tally.
     */
    private void advanceStage()
    {
        if (System.currentTimeMillis() - stateTime > TRANSITOIN_DELAY)
        {
            stage++;
            if (stage == (byte)4)
            {
                score += (hits + misses);
            }
            if (stage == 5)
            {
                stage = 4;
            }
            stateTime = System.currentTimeMillis();
        }
    }

    /**
     * Builds a one-image Sprite with two animations and resets the frame counters; if any
     * exception is thrown, tizaSprite stays null.
     */
    private void loadTizaSprite()
    {
        try
        {
            Image is[] = new Image[1];

            is[0] = Image.createImage("/tiza.png");

            short short0[][] = new short[1][2];

            short0[0][0] = short0[0][1] = 3;

            byte byte0[] = new byte[1];

            byte0[0] = 2;

            tizaSprite = new Sprite(is, short0, byte0);
            tizaSprite.defineAnimation((short) 0, (short) 0, (short) 0, (short) 1, (byte) 1);
            tizaSprite.defineAnimation((short) 0, (short) 1, (short) 1, (short) 6, (byte) 7);
            animating = 0;
            frame = 0;
            frameTime = System.currentTimeMillis();
        } catch (Exception e) {
            // the card goes on without the chalk sprite
        }
    }

    /**
     * Moves at most once every 50 ms, 10 pixels at a time. Up input sets scrollDown, which raises
     * the offset toward 0; down input lowers it toward scrollLimit. Example: with a limit of -83,
     * nine steps down stop at -83, not -90.
     */
    public void scrollStep()
    {
        if (System.currentTimeMillis() - lastScrollTime > (1000 / 20))
        {
            lastScrollTime = System.currentTimeMillis();

            if (scrollUp)
            {
                scrollOffset -= 10;
                if (scrollOffset < scrollLimit)
                {
                    scrollOffset = scrollLimit;
                }
            }
            else if (scrollDown)
            {
                scrollOffset += 10;
                if (scrollOffset > 0)
                {
                    scrollOffset = 0;
                }
            }
        }
    }

    /**
     * Starts the hold that update clears after BACK_DELAY, and restarts the countdown from now.
     */
    public final void markPaused()
    {
        paused = true;
        pauseTime = System.currentTimeMillis();
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Advances the frame every ANIMATION_SPEED ms while animating, so six frames take about 852
     * ms. The timeout is checked only in the active state, which moves to the confirm state once
     * timeLimit ms have passed since lastActiveTime.
     */
    public void tick()
    {
        if (animating == 1
           && System.currentTimeMillis() - frameTime > ANIMATION_SPEED)
        {
            frame++;
            if (frame == 6)
            {
                frame = 0;
                animating = 0;
            }
            frameTime = System.currentTimeMillis();
        }
        if (timed
            && (System.currentTimeMillis() - lastActiveTime) > timeLimit
            && state == FLAG_ACTIVE_IN)
        {
            setState(FLAG_CONFIRM_IN);
        }
    }

    /**
     * The pause state has no case, so nothing is drawn by this card while paused.
     */
    public final void render(Graphics g, Painter p, short w, short h)
    {
        switch (state)
        {
            case FLAG_CONFIRM_IN:
                renderCard(g, p, w, h);
                renderFrame(g, p, w, h);
            break;

            case FLAG_TIMED_IN:
                renderTimedResult(g, p, w, h);
            break;

            case FLAG_ACTIVE_IN:
                renderCard(g, p, w, h);
            break;

            case FLAG_SCROLLS_IN:
                renderScrollingResult(g, p, w, h);
            break;

            case FLAG_FLAGGED_IN:
                renderInfo(g, p, w, h);
            break;

            case FLAG_STAGE_IN:
                renderStage(g, p, w, h);
            break;
        }
    }

    /**
     * Rows are spaced at a fifth of the height. Example: h = 200 puts hits at 40, misses at 80 and
     * score at 120. The score row appears at stage 3, one step before advanceStage adds the tally
     * to score at stage 4.
     */
    public final void renderStage(Graphics g, Painter p, short w, short h)
    {
        int spacing = (int)h / 5;
        int y = spacing;
        if (stage > 0)
        {
            sb.setLength(0);
            sb.append(strings.get(68));
            sb.append(hits);
            TrainerCanvas.drawString(g, p, sb.toString(), 0, y, w, null, smallFont, true, true, -1);
        }
        if (stage > 1)
        {
            y += spacing;
            sb.setLength(0);
            sb.append(strings.get(69));
            sb.append(misses);
            TrainerCanvas.drawString(g, p, sb.toString(), 0, y, w, null, smallFont, true, true, -1);
        }
        if (stage > 2)
        {
            y += spacing;
            sb.setLength(0);
            sb.append(strings.get(70));
            sb.append(score);
            TrainerCanvas.drawString(g, p, sb.toString(), 0, y, w, null, smallFont, true, true, -1);
        }
    }

    /**
     * Rows are spaced from a quarter of the height. Example: h = 160 gives spacing 40 and rows at
     * 13, 26, 46, 66, 86 and 106. signSprite is painted unchecked; setState loads it on entering
     * this state.
     */
    public final void renderInfo(Graphics g, Painter p, short w, short h)
    {
        String s = strings.get(9);
        int spacing = (int)(h >> 2);
        int y = spacing / 3;
        sb.setLength(0);
        sb.append(s).append(' ').append(level);
        TrainerCanvas.drawString(g, p, sb.toString(), 0, y, w, null, smallFont, true, true, -1);
        y += spacing / 3;
        TrainerCanvas.drawString(g, p, "--------", 0, y, w, null, smallFont, true, true, -1);
        y += spacing / 2;
        s = strings.get(10);
        sb.setLength(0);
        sb.append(s).append(':');
        TrainerCanvas.drawString(g, p, sb.toString(), 0, y, w, null, smallFont, true, true, -1);
        y += spacing / 2;
        sb.setLength(0);
        sb.append('-').append(code).append('-');
        TrainerCanvas.drawString(g, p, sb.toString(), 0, y, w, null, numberFont, true, true, -1);
        y += spacing / 2;
        TrainerCanvas.drawString(g, p, "--------", 0, y, w, null, smallFont, true, true, -1);
        y += spacing / 2;
        s = strings.get(textId);
        sb.setLength(0);
        sb.append('"').append(s).append('"');
        TrainerCanvas.drawString(g, p, sb.toString(), 0, y, w, null, smallFont, true, true, -1);

        y = spacing / 3 + signSprite.getFrameHeight((short) 0) / 4;
        int x = w - signSprite.getFrameWidth((short) 0);
        signSprite.paint(g, p, (short) x, (short) y, (short) 0, (short) 0, (short) 0, (byte) 0);
    }

    /**
     * The text is clipped to a band from the first row down to one bigFont line above the bottom,
     * and then shifted by scrollOffset. The clip in place before the call is restored at the end.
     */
    public final void renderScrollingResult(Graphics g, Painter p, short w, short h)
    {
        String s = strings.get(textId);
        int spacing = (int)(h >> 2);
        int y = spacing / 3;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setClip(0, y, w, h - bigFont.getHeight() - y);
        g.clipRect(0, 0, w, h);

        y += scrollOffset;

        TrainerCanvas.drawString(g, p, s, 0, y, w, null, smallFont, true, true, -1);
        y += spacing / 3;
        TrainerCanvas.drawString(g, p, "--------", 0, y, w, null, smallFont, true, true, -1);
        y += spacing / 3;

        s = strings.get(textId4);
        sb.setLength(0);
        // drawString returns the y below the drawn text, which gives the content height used for
        // scrollLimit.
        y = TrainerCanvas.drawString(g, p, s, 0, y, w, null, bigFont, true, true, -1);

        // Measured once, on the first render after construction. Both result screens share
        // scrollLimit, so whichever draws first fixes it. Example: h = 160, spacing 40 and text
        // ending at y 230 give 160 - 230 - 13 = -83; text ending above h gives 0, so there is no
        // scrolling.
        if (scrollLimit == -1)
        {
            scrollLimit = (short)(h - y - spacing / 3);
            if (y < h)
            {
                scrollLimit = 0;
            }
        }

        // The sign is painted at both the right and left edges using different frame arguments; it
        // is drawn after the text, inside the same clip.
        y = spacing / 3 + signSprite.getFrameHeight((short) 0) / 4;
        int x = w - signSprite.getFrameWidth((short) 0);
        signSprite.paint(g, p, (short) x, (short) y, (short) 0, (short) 0, (short) 0, (byte) 0);

        x = 0;
        signSprite.paint(g, p, (short) x, (short) y, (short) 0, (short) 0, (short) 1, (byte) 0);

        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(clipX, clipY, clipW, clipH);
    }

    /**
     * Same layout, clip and scroll rules as renderScrollingResult, with the rules text in between.
     */
    public final void renderTimedResult(Graphics g, Painter p, short w, short h)
    {
        String s = strings.get(textId);
        int spacing = (int)(h >> 2);
        int y = spacing / 3;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setClip(0, y, w, h - bigFont.getHeight() - y);
        g.clipRect(0, 0, w, h);

        y += scrollOffset;

        TrainerCanvas.drawString(g, p, s, 0, y, w, null, smallFont, true, true, -1);
        y += spacing / 4;
        TrainerCanvas.drawString(g, p, "--------", 0, y, w, null, smallFont, true, true, -1);
        y += spacing / 2;

        s = strings.get(12);
        sb.setLength(0);
        sb.append(s).append(':').append(' ');
        // Whole seconds followed by two apostrophes; for example, a timeLimit of 15000 shows as
        // 15''.
        sb.append(timeLimit / 1000).append('\'').append('\'');
        TrainerCanvas.drawString(g, p, sb.toString(), 0, y, w, null, bigFont, true, true, -1);
        y += spacing / 3;

        s = strings.get(13);
        sb.setLength(0);
        sb.append(s).append(':').append(' ');
        s = strings.get(textId2);
        sb.append(s);
        TrainerCanvas.drawString(g, p, sb.toString(), 0, y, w, null, bigFont, true, true, -1);
        y += spacing / 3;

        s = strings.get(14);
        sb.setLength(0);
        sb.append(s).append(':');
        TrainerCanvas.drawString(g, p, sb.toString(), 0, y, w, null, bigFont, true, true, -1);
        y += spacing / 2;

        TrainerCanvas.drawString(g, p, "--------", 0, y, w, null, smallFont, true, true, -1);
        y += spacing / 3;

        s = strings.get(textId3);
        sb.setLength(0);
        y = TrainerCanvas.drawString(g, p, s, 0, y, w, null, bigFont, true, true, -1);

        if (scrollLimit == -1)
        {
            scrollLimit = (short)(h - y - spacing / 3);
            if (y < h)
            {
                scrollLimit = 0;
            }
        }

        y = spacing / 3 + signSprite.getFrameHeight((short) 0) / 4;
        int x = w - signSprite.getFrameWidth((short) 0);
        signSprite.paint(g, p, (short) x, (short) y, (short) 0, (short) 0, (short) 0, (byte) 0);

        x = 0;
        signSprite.paint(g, p, (short) x, (short) y, (short) 0, (short) 0, (short) 1, (byte) 0);

        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(clipX, clipY, clipW, clipH);
    }

    /**
     * The card box uses the width and height chosen by chooseButtonSize, so it is 0 by 0 until the
     * active state has been entered.
     */
    public void renderCard(Graphics g, Painter cv, short w, short h)
    {
        int x = 3, y = 3;
        short cardW = width, cardH = height;
        g.setColor(0xffffffff);
        g.drawRect(x, y, cardW, cardH);
        short tx = (short)(x);
        short ty = (short)(y);
        String s = strings.get(textId);
        int fudge;
        // split the text in two lines at the last space
        if ((fudge = s.lastIndexOf((int)' ')) > 0)
        {
            ty -= bigFont.getHeight() / 4;
            // Text 24 drops each line a further quarter of a font height, which cancels the upward
            // shift on the first line.
            if (textId == 24)
            {
                ty += bigFont.getHeight() / 4;
            }
            TrainerCanvas.drawString(g, cv, s.substring(0, fudge), tx, ty, cardW, null, bigFont, true, true, -1);
            ty += bigFont.getHeight() - bigFont.getHeight() / 3;
            if (textId == 24)
            {
                ty += bigFont.getHeight() / 4;
            }
            TrainerCanvas.drawString(g, cv, s.substring(fudge, s.length()), tx, ty, cardW, null, bigFont, true, true, -1);
        }
        else
        {
            ty -= bigFont.getHeight() / 8;
            TrainerCanvas.drawString(g, cv, s, tx, ty, cardW, null, bigFont, true, true, -1);
        }
        g.setColor(0xffffffff);
        // Timer box 24 by 18 at the top right; ty centres the digits on its middle row, 3 + 9 =
        // 12.
        g.drawRoundRect(w - 24 - 3, 3, 24, 18, 12, 12);
        tx = (short)(w - 24 - 3);
        ty = (short)(12 - smallFont.getHeight() / 2);
        // While paused, the start keeps moving to now, so the display holds at the full time until
        // the hold ends.
        if (paused)
        {
            lastActiveTime = System.currentTimeMillis();
        }
        // Example: timeLimit 10000 with 3500 ms played gives 6500 / 1000 = 6; integer division
        // truncates, so 0 is shown for the last second.
        long countdown = timeLimit;
        if (state == FLAG_ACTIVE_IN && !paused)
        {
            countdown -= (System.currentTimeMillis() - lastActiveTime);
        }
        secondsLeft = countdown / 1000;
        if (secondsLeft < 0 || state == FLAG_CONFIRM_IN)
        {
            secondsLeft = 0;
        }
        sb.setLength(0);
        sb.append(secondsLeft);
        TrainerCanvas.drawString(g, cv, sb.toString(), tx, ty, 24, null, smallFont, true, true, -1);
    }

    public void renderFrame(Graphics g, Painter cv, short w, short h)
    {
        TrainerCanvas.drawMessage(g, cv, null, icon, w, (short) 128, null, bigFont, null, strings, null);
    }

    /**
     * Both flags are cleared after every key event, so a back press left set here is gone before
     * the next update can act on it.
     */
    public final void handleKey(int type, int key, int game)
    {
        if (core.actionTaken)
        {
            type = 1;   // a touch action counts as a key press
        }

        switch (state)
        {
        case FLAG_TIMED_IN:
            handleDirection(type, key, game);
            break;

        case FLAG_ACTIVE_IN:
            if (paused == true)
            {
                break;
            }

            handleInput(type, key, game);
            break;

        case FLAG_CONFIRM_IN:
            handleConfirm(type, key, game);
            break;

        case FLAG_STAGE_IN:
            handleFire(type, key, game);
            break;

        case FLAG_SCROLLS_IN:
            handleNavigate(type, key, game);
            break;

        case FLAG_FLAGGED_IN:
            handleSelect(type, key, game);
            break;
        }

        core.actionTaken = false;
        core.backPressed = false;
    }

    /**
     * activate released the sprites on entering the pause, so the sign sprite is reloaded before
     * going back; a return to the active state reloads the other sprite in enterState.
     */
    public void resume()
    {
        if (state == FLAG_PAUSE_IN)
        {
            if (signSprite == null)
            {
                loadSignSprite();
            }

            setState(previousState);
        }
    }

    /**
     * Only a press counts. ready is set only when nothing has been tallied; clicked is set by
     * every qualifying press, for other code to read.
     */
    public final void handleFire(int down, int key, int game)
    {
        if (stage != 5
           && down == 1
           && ((key == Canvas.KEY_NUM5)
              || (game == Canvas.FIRE)
              || (core.actionTaken)))
        {
            if (hits == 0 && misses == 0)
            {
                ready = true;
            }
            clicked = true;
        }
    }

    /**
     * Continue goes to the scrolling description when core reports this kind as available, and
     * straight to the timed rules otherwise.
     */
    public final void handleSelect(int down, int key, int game)
    {
        if (down == 1
           && (key == Canvas.KEY_NUM6
              || (game == Canvas.RIGHT)
              || (key == Canvas.KEY_NUM5)
              || (game == Canvas.FIRE)
              || (core.actionTaken)))
        {
            if (core.isAvailable(getKind()))
            {
                setState(FLAG_SCROLLS_IN);
            }
            else
            {
                setState(FLAG_TIMED_IN);
            }
        }
    }

    /**
     * Right or fire starts the countdown, and left goes back one screen. Up and down only set or
     * clear the scroll flags that scrollStep reads, so scrolling continues while the key is held
     * and stops when it is released.
     */
    public final void handleDirection(int down, int key, int game)
    {
        if (down == 1)
        {
            if ((key == Canvas.KEY_NUM6)
               || (game == Canvas.RIGHT)
               || (key == Canvas.KEY_NUM5)
               || (game == Canvas.FIRE)
               || (core.actionTaken))
            {
                setState(FLAG_ACTIVE_IN);
            }
            else if (key == Canvas.KEY_NUM4 || game == Canvas.LEFT)
            {
                if (core.isAvailable(getKind()))
                {
                    setState(FLAG_SCROLLS_IN);
                }
                else
                {
                    setState(FLAG_FLAGGED_IN);
                }
            }
            else if ((key == Canvas.KEY_NUM2) || game == Canvas.UP)
            {
                scrollDown = true;
            }
            else if ((key == Canvas.KEY_NUM6) || game == Canvas.DOWN)
            {
                scrollUp = true;
            }
        }
        else
        {
            if ((key == Canvas.KEY_NUM2) || (game == Canvas.UP))
            {
                scrollDown = false;
            }
            else if ((key == Canvas.KEY_NUM6) || (game == Canvas.DOWN))
            {
                scrollUp = false;
            }
        }
    }

    /**
     * Same key map as handleDirection, one screen earlier: continue opens the timed rules and left
     * returns to the info screen.
     */
    public final void handleNavigate(int down, int key, int game)
    {
        if (down == 1)
        {
            if ((key == Canvas.KEY_NUM6)
               || (game == Canvas.RIGHT)
               || (key == Canvas.KEY_NUM5)
               || (game == Canvas.FIRE)
               || (core.actionTaken))
            {
                setState(FLAG_TIMED_IN);
            }
            else if (key == Canvas.KEY_NUM4 || game == Canvas.LEFT)
            {
                setState(FLAG_FLAGGED_IN);
            }
            else if ((key == Canvas.KEY_NUM2) || game == Canvas.UP)
            {
                scrollDown = true;
            }
            else if ((key == Canvas.KEY_NUM6) || game == Canvas.DOWN)
            {
                scrollUp = true;
            }
        }
        else
        {
            if ((key == Canvas.KEY_NUM2) || (game == Canvas.UP))
            {
                scrollDown = false;
            }
            else if ((key == Canvas.KEY_NUM6) || (game == Canvas.DOWN))
            {
                scrollUp = false;
            }
        }
    }

    public abstract void handleInput(int type, int key, int action);

    /**
     * Only the fire key, key 5 or a touch action leaves the result frame for the tally.
     */
    public final void handleConfirm(int down, int key, int game)
    {
        if (down == 1
           && ((key == Canvas.KEY_NUM5)
              || (game == Canvas.FIRE)
              || (core.actionTaken)))
        {
            setState(FLAG_STAGE_IN);
        }
    }

    /**
     * Leaving the pause state first shifts the timers by the time spent paused; the enter hook
     * then runs with the old state still known. Rng.next is called on every change, whether or not
     * the state differs.
     */
    public final void setState(byte newState)
    {
        switch (state)
        {
        case FLAG_PAUSE_IN:
            accumulatePause();
            break;
        }

        Rng.next();
        byte old = state;
        state = newState;
        switch (newState)
        {
        case FLAG_PAUSE_IN:
            activate();
            break;

        case FLAG_CONFIRM_IN:
            chooseIcon(old);
            break;

        case FLAG_ACTIVE_IN:
            enterState(old);
            break;

        case FLAG_TIMED_IN:
            break;

        case FLAG_FLAGGED_IN:
            ensureSignSprite();
            break;
        }
    }

    /**
     * Releases both sprites and records stateStartTime, which accumulatePause measures from.
     * Clearing paused here lets update call tick during the pause; its timeout test still needs
     * the active state.
     */
    public final void activate()
    {
        releaseSprites();

        Rng.next();
        paused = false;
        stateStartTime = System.currentTimeMillis();
    }

    // shift the running timers by the time spent in the pause
    public final void accumulatePause()
    {
        // Example: a pause from 10000 to 13000 gives elapsed 3000, and the three timestamps move 3
        // s later, so the countdown and the stage timer lose no time. elapsed keeps this value,
        // and enterState reads it.
        elapsed = System.currentTimeMillis() - stateStartTime;
        frameTime += elapsed;
        lastActiveTime += elapsed;
        stateTime += elapsed;
    }

    public final void ensureSignSprite()
    {
        if (signSprite == null)
        {
            loadSignSprite();
        }
    }

    /**
     * Builds a one-image Sprite with one animation; only an IOException is caught, leaving
     * signSprite null.
     */
    private void loadSignSprite()
    {
        try
        {
            Image[] is = new Image[1];
            is[0] = Image.createImage("/sigant.png");
            short[][] sd = new short[1][2];
            sd[0][0] = 2;
            sd[0][1] = 1;
            byte[] ifa = new byte[1];
            ifa[0] = 1;
            signSprite = new Sprite(is, sd, ifa);
            signSprite.defineAnimation((short) 0, (short) 0, (short) 0, (short) 2, (byte) 1);
        }
        catch (IOException e)
        {
            // the sign sprite stays unloaded
        }
    }

    public abstract void init();

    /**
     * The card size depends only on the text, so it is chosen together with the first load of the
     * sprite. When elapsed is still 0 or the return is not from a pause of this state, the
     * countdown restarts with a BACK_DELAY hold; coming back from a pause of the active state
     * keeps the shifted timer.
     */
    public void enterState(byte old)
    {
        if (signSprite != null)
        {
            signSprite.dispose();
            signSprite = null;
        }

        if (tizaSprite == null)
        {
            loadTizaSprite();
            chooseButtonSize();
        }

        if (elapsed == 0 || previousState != FLAG_ACTIVE_IN)
        {
            lastActiveTime = pauseTime = System.currentTimeMillis();
            paused = true;
        }
    }

    /**
     * Single-word text gets a wide, short box of 68 by 17, and text with a space gets 54 by 26 for
     * the two lines drawn by renderCard. If the lookup throws, the earlier size stays.
     */
    public final void chooseButtonSize()
    {
        try
        {
            String s = strings.get(textId);
            if (s.indexOf(' ') == -1)
            {
                width = 68;
                height = 17;
            }
            else
            {
                width = 54;
                height = 26;
            }
        }
        catch (Exception e) { /* the size stays unchanged */ }
    }

    /**
     * Called on entering confirm, where the time since lastActiveTime decides the branch: reaching
     * timeLimit gives 110, anything earlier draws from the second range, and flagged takes
     * priority over both.
     */
    public void chooseIcon(byte srcState)
    {
        if (flagged)
        {
            icon = (short)(Rng.range(26, 29));
        }
        else if (((System.currentTimeMillis() - lastActiveTime)) < timeLimit)
        {
            icon = (short)(Rng.range(30, 32));
        }
        else
        {
            icon = 110;
        }
    }

    /**
     * True only in the pause state.
     */
    public final boolean isActive() { return state == FLAG_PAUSE_IN; }
    /**
     * Widened to int, so the sum of the two short counters cannot wrap here.
     */
    public final int totalHits() { return (hits + misses); }

    public abstract byte getKind();
}
