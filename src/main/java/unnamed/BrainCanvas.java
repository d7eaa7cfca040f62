/*
 * Runs the whole application on one full-screen canvas. A worker thread in run() loops until
 * finished is set. Each pass does the current screen's timed work, requests a repaint once more
 * than 66 ms have passed, and hands one queued key event to pollInput. The byte state selects both
 * what paint draws and which key handler runs. Menu choices go through advanceState, which either
 * sets nextState for run to apply after a short blink or calls changeState at once; changeState
 * frees the old screen's images and data before loading the new screen's. During a session
 * nextRound walks BrainTables.schedule, createGame builds the GameScreen for each round id, and
 * run adds each finished game's score to one of three totals by its subtitleId before GameData
 * stores them. Text comes from a StringTable read at construction, and drawWrappedText keeps its
 * work in two static StringBuffers, so one call must finish before another starts.
 */
package unnamed;

import com.renrolia.games.brain.BrainMIDlet;
import com.renrolia.games.common.nokia.Painter;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BrainCanvas extends FullCanvas implements Runnable {

    /**
     * Static scratch buffer for building strings to draw. drawWrappedText also uses it for the
     * word in progress and clears it on entry, so callers take toString() before passing the text
     * in, as drawRankingChart does.
     */
    private static StringBuffer sharedStringBuffer = new StringBuffer();
    /**
     * The line being assembled by drawWrappedText; it is static, so every caller shares it.
     */
    private static StringBuffer lineBuffer = new StringBuffer();
    /**
     * Drawing helper instantiated in the constructor from the class name on the first line of
     * classnames.properties; set to null in releaseResources.
     */
    private Painter painter;
    /**
     * Created by startThread and set to null at the end of run; nothing in this class starts it.
     */
    public Thread thread;
    /**
     * Ends the run loop at its next check; set by stop() or by main-menu item 3. Once it is true,
     * paint leaves the screen untouched.
     */
    private boolean finished;
    /**
     * Time of run's last periodic repaint.
     */
    private long time;
    /**
     * Key events as pairs of key code and type, 1 for press and 2 for release. keyPressed and
     * keyReleased fill it, and pollInput drains one event per pass of run.
     */
    private IntDeque keyQueue;
    /**
     * Current screen id; -1 until run enters the splash screen 0.
     */
    private byte state;
    /**
     * Screen chosen by advanceState and applied by run's menu case; -1 means no change is pending,
     * and changeState resets it to -1.
     */
    private byte nextState;
    private MIDlet midlet;
    public short initialTotal;
    /**
     * Drawing width and height, taken from the clip on the splash screen and capped at 128; the
     * later screens rely on them being set there first.
     */
    private short width;
    private short height;
    private StringTable text;
    /**
     * Vertical scroll offset of the text screens 13 and 28: 0 at the top, negative when scrolled
     * down.
     */
    private short textY;
    /**
     * Timer shared by updateTyping and the two scroll updates; each compares it with the clock and
     * resets it when it takes a step.
     */
    private long lastTick;
    /**
     * Set while the up or down key is held on a scroll screen; cleared on release and when the
     * screen is left.
     */
    private boolean moveUp;
    private boolean moveDown;
    /**
     * Pixels moved per scroll step; both scroll screens use 10.
     */
    private byte velocity;
    /**
     * Milliseconds between scroll steps; both scroll screens use 50.
     */
    private long scrollDelay;
    /**
     * Start of each text row relative to the first, built by buildLineOffsets for the scroll
     * screens and dropped when they are left.
     */
    private short[] textRowOffsets;
    private Font defaultFont;
    private Font smallFont;
    private Font largeFont;
    private Font italicFont;
    /**
     * Row of BrainTables.typingTexts being shown on screen 14; -1 stands for the opening text,
     * entry 35.
     */
    private byte textRowIndex;
    /**
     * Whether screen 14 currently shows its text; the hidden periods are the pauses between rows
     * in updateTyping.
     */
    private boolean textRevealed;
    /**
     * Number of characters of the current typed entry that are shown.
     */
    private short revealedChars;
    /**
     * Offset from typingTexts[row][1] to the entry being typed; it runs up to typingTexts[row][2]
     * minus that start.
     */
    private short textArrayIndexStart;
    /**
     * True once the current entry is fully typed, which starts the 2500 ms hold before the next
     * entry.
     */
    private boolean scrollDone;
    private Image splash;
    private Image bg;
    private Image chartImage;
    public Image footer;
    /**
     * y just below the title, set by drawTitle and used to centre the menu items.
     */
    private short titleBottom;
    /**
     * When the splash screen was entered; run leaves it after 2000 ms.
     */
    private long menuIdleTime;
    /**
     * When the selection blink finished; run applies nextState once the clock has moved past it.
     */
    private long arrowsTime;
    /**
     * Sprite sheet drawn at the lower left of menu screens; released when a game or chart screen
     * is entered.
     */
    private SpriteSheet professor;
    /**
     * 0 right after a menu is entered; run moves it to 1 shortly after. Menu keys on screens 1 and
     * 2 are queued only once it is non-zero.
     */
    private byte frame;
    /**
     * Static cell index passed to drawCell in drawSprites; reset to 0 whenever frame 0 is drawn.
     */
    private static byte countdown;
    /**
     * When the current menu screen was entered.
     */
    private long enterTime;
    private SpriteSheet barSprite;
    /**
     * Counted up on every second blink tick and cleared when the blink ends.
     */
    private byte blinkCount;
    /**
     * Item to highlight when coming back to a menu. returnToMenu sets it for the main menu, and
     * screens 11 and 12 store the chosen item here so the key handlers can restore it.
     */
    private byte lastMenuIndex;
    /**
     * Highlighted item. On the player lists it counts from listOffset, and on screen 8 it is the
     * level row.
     */
    private byte menuOptionIndex;
    private long blinkTime;
    /**
     * Blink steps since the selection; at 4 run ends the blink and calls advanceState.
     */
    private byte blinkTicks;
    /**
     * Set when a menu item is chosen. While it is true, further selections are ignored and key
     * presses on screens 1 and 2 are not queued.
     */
    private boolean selected;
    /**
     * Multi-tap entry state, public so game screens can share it. keyBufferIndex is the index of
     * the last character in typedBuf, -1 when empty; keyBufferPos is the position within the
     * current key's BrainTables.keyChars row; keyBufferChar is that key's digit.
     */
    public static byte keyBufferIndex;
    public static byte keyBufferPos;
    public static byte keyBufferChar;
    /**
     * Time of the last accepted digit key; the same key again within 800 ms cycles the character
     * instead of starting a new one.
     */
    public static long lastKeyTime;
    /**
     * Capacity of typedBuf in characters; name entry uses 7.
     */
    public static byte maxDigits;
    /**
     * Text typed so far; created in the constructor and set to null by releaseResources.
     */
    public static StringBuffer typedBuf;
    /**
     * Stored players, scores and saved session.
     */
    private GameData gameData;
    /**
     * Player names from GameData.getNames, loaded for the list and chart screens. The record calls
     * take index i as player number i + 1.
     */
    private String[] strNames;
    /**
     * First name shown on the list screens; at most five names are visible.
     */
    private byte listOffset;
    /**
     * The running GameScreen, kept across a pause so the main menu can resume it; null when there
     * is none.
     */
    private GameScreen game;
    /**
     * Id passed to createGame, 0 to 5; -1 when no game is chosen or the session has ended.
     */
    private byte currentGameId;
    /**
     * Text entry shown in the centred dialog; -1 for none.
     */
    private short messageId;
    /**
     * Chosen player's name; selIndex is its index into the name list.
     */
    public String playerName;
    public int selIndex;
    /**
     * Player saved when a game pauses and restored when screen 9 resumes it, because the main menu
     * clears playerName.
     */
    public String savedPlayerName;
    public int savedPlayerIndex;
    /**
     * Chart screen, 15 or 16, picked on screen 12 and opened after the player list; -1 on the main
     * menu.
     */
    private byte chartState;
    /**
     * Scores per session for the line chart; entries of -1 are skipped.
     */
    private int[] sessionTotals;
    /**
     * Totals for the three bars of the area chart.
     */
    private long[] areaTotals;
    /**
     * Value of one of the six grid steps on the line chart, a multiple of 50.
     */
    private int chartStep;
    /**
     * Rows of the ranking table as [player number starting at 1, score].
     */
    private int[][] records;
    /**
     * Current phase, a 1-based index into BrainTables.schedule.
     */
    public byte phase;
    /**
     * Round within the phase; -1 before the first round.
     */
    public byte roundIndex;
    /**
     * Rounds in this phase whose game had skipped set; nextRound uses it to end the session early.
     */
    public byte correctCount;
    /**
     * Session score totals, added by run according to the finished game's subtitleId.
     */
    public int arithScore;
    public int memoryScore;
    public int reactionScore;
    /**
     * True during a full session for a player, false for practice of one chosen game.
     */
    private boolean sessionMode;
    /**
     * Lowest level listed on screen 8; level holds the game id chosen on screens 22 to 24.
     */
    private byte firstLevel;
    private byte level;
    /**
     * Sprite sheet shown at the sides of the chart screens.
     */
    public SpriteSheet signSprite;
    /**
     * Session total appended to the message on screen 27.
     */
    private int finalTotal;
    /**
     * Game variants already played this session, indexed by getVariant and read by
     * isGameAvailable.
     */
    private boolean[] shownGames;

    /**
     * Reads the Painter class name and the text table, then prepares the fonts. Any failure,
     * including the explicit one when the text table does not load, reaches the caller unchanged
     * through sneakyThrow.
     */
    public BrainCanvas(MIDlet midlet) {
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/classnames.properties");
            String className = null;
            // The static buffer is shared, so it is cleared before the class name is collected.
            sharedStringBuffer.setLength(0);
            int read;
            // the first line holds the class name of the Painter implementation
            while ((read = resourceAsStream.read()) != -1) {
                // Bytes 10 and 13 are line feed and carriage return. A carriage return is skipped
                // and a line feed ends the name, so both LF and CRLF files work. If the stream
                // ends without a line feed, className stays null and Class.forName throws.
                if (read != 10 && read != 13) {
                    sharedStringBuffer.append((char) read);
                    continue;
                }
                if (read != 13) {
                    className = sharedStringBuffer.toString();
                    sharedStringBuffer.setLength(0);
                    break;
                }
            }
            resourceAsStream.close();
            // Room for five key events.
            this.keyQueue = new IntDeque((short) 5);
            this.midlet = midlet;
            // newInstance needs the named class to have a public no-argument constructor.
            this.painter = (Painter) Class.forName(className).newInstance();
            this.text = new StringTable();
            InputStream resourceAsStream2 = this.getClass().getResourceAsStream("/textos.txt");
            // A false result from load becomes an exception, which the outer catch rethrows.
            if (!this.text.load(resourceAsStream2, null, 300, 138)) {
                throw new Exception();
            }
            // A failure to close the text stream is ignored because the table is already loaded.
            try {
                resourceAsStream2.close();
            }
            catch (Exception ex2) {
            }
            typedBuf = new StringBuffer();
            this.gameData = new GameData();
            // Four proportional fonts: small for body text, medium plain for menus, large for the
            // title, and medium italic for screen 14.
            this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            this.italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
            // No game is chosen and no screen is set; run's first changeState(0) finds nothing to
            // release for state -1.
            this.currentGameId = -1;
            this.state = -1;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds the professor sheet only when it is missing, and resets frame and enterTime only
     * then. Every call clears messageId, so no dialog is shown. A failed image load leaves
     * professor null, which drawSprites skips.
     */
    private void initProfessor() {
        try {
            if (this.professor == null) {
                this.professor = new SpriteSheet(new Image[] { Image.createImage("/profesor.png") }, new short[][] { { 1, 1 } }, new byte[] { 2 });
                this.professor.setCell((short) 0, (short) 0, (short) 0, (short) 1, (byte) 1);
                this.professor.setCell((short) 0, (short) 1, (short) 0, (short) 1, (byte) 1);
                this.frame = 0;
                this.enterTime = System.currentTimeMillis();
            }
            this.messageId = -1;
        }
        catch (Exception ex) {}
    }

    /**
     * Black 114 x 67 box centred on a width by height screen; on 128 x 128 it sits at (7, 31). The
     * text starts 9 - fontHeight / 4 below its top.
     */
    private static void drawCenteredDialog(final Graphics graphics, final Painter painter, final short width, final short height, final BitmapFont bitmapFont, final Font font, final String message) {
        final short x = (short) (width / 2 - 57);
        final short y = (short) (height / 2 - 33);
        graphics.setColor(-16777216);
        graphics.fillRect(x, y, 114, 67);
        // Colour -1 makes the text white on the black box. Taller fonts start the text a little
        // higher.
        drawWrappedText(graphics, painter, message, x, (short) (y + (9 - font.getHeight() / 4)), 114, bitmapFont, font, true, true, -1);
    }

    /**
     * Precomputes where each row of text entries initialValue to n starts, measured with smallFont
     * and a null Graphics. textRowOffsets[k] is the top of row k relative to the first row. The
     * last slot holds the total height plus one line and serves as the scroll limit. Example:
     * entries 52 to 65 give 14 rows and an array of 16.
     */
    private void buildLineOffsets(final int initialValue, final int n) {
        this.textY = 0;
        final int height = this.smallFont.getHeight();
        // The running y starts from the field just reset to 0, so the offsets are relative to the
        // first row.
        int textY = this.textY;
        this.textRowOffsets = new short[n - initialValue + 2];
        for (int b = 0; b < n - initialValue + 1; ++b) {
            this.textRowOffsets[b] = (short) textY;
            final String value;
            if ((value = this.text.get(b + initialValue)) != null) {
                // With a null Graphics this only measures; the returned y is the bottom of the
                // wrapped entry.
                textY = drawWrappedText(null, null, value, 3, textY, this.width - 6, null, this.smallFont, false, true, -1);
            }
            else {
                // A missing entry counts as one blank line.
                textY += height;
            }
        }
        // The extra line leaves one line of space below the text when it is scrolled to the end.
        this.textRowOffsets[this.textRowOffsets.length - 1] = (short) (textY + height);
    }

    /**
     * Screen 13 draws entries n to n2 at the scroll offset textY inside the board and above the
     * footer; b centres the lines. It relies on textRowOffsets having been built by
     * buildLineOffsets for the same range.
     */
    private void drawTextList(final Graphics graphics, final int n, final int n2, final boolean b) {
        final Font font = graphics.getFont();
        this.drawBoard(graphics);
        graphics.setFont(this.smallFont);
        final int height = this.smallFont.getHeight();
        int textY = this.textY;
        // Clips to the board inside a 3-pixel border and above the footer, so scrolled text is cut
        // off there.
        graphics.setClip(3, 3, this.width - 6, this.height - 6 - this.footer.getHeight());
        // textRowOffsets[n3 - n + 1] is where the next row starts, which is the bottom of this
        // one. A row is skipped only when that bottom is at least one line above the top edge.
        for (int n3 = n; n3 < n2 + 1; ++n3) {
            // rows scrolled out above the view are measured but not drawn
            final Graphics graphics2 = this.textRowOffsets[n3 - n + 1] + this.textY > -height ? graphics : null;
            final String value;
            if ((value = this.text.get(n3)) != null) {
                textY = drawWrappedText(graphics2, this.painter, value, 3, textY, this.width - 6, null, this.smallFont, b, true, -1);
            }
            else {
                textY += height;
            }
            // Stops once the running y passes the screen bottom; later rows are neither measured
            // nor drawn.
            if (textY > this.height) {
                break;
            }
        }
        // Restores the full clip and the caller's font so that drawFooter is not clipped.
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setFont(font);
    }

    /**
     * Screen 14 draws the current prompt entry in italic, starting a quarter of the board's height
     * down, with side margins of one italic line height. Under it go the first revealedChars
     * characters of the entry being typed. While textRevealed is false only the board is drawn.
     */
    private void drawTypingBox(final Graphics graphics, final boolean b) {
        final int height = this.italicFont.getHeight();
        final int n = this.bg.getHeight() / 4;
        this.drawBoard(graphics);
        if (this.textRevealed) {
            final Font font = this.italicFont;
            int n2;
            if (this.textRowIndex == -1) {
                n2 = 35;
            }
            else {
                // typingTexts[row][0] is the prompt's text entry; [1] is the first of the entries
                // typed under it.
                n2 = BrainTables.typingTexts[this.textRowIndex][0];
            }
            // The returned y is where the typed text begins.
            final int drawWrappedText = drawWrappedText(graphics, this.painter, this.text.get(n2), height, n, this.width - 2 * height, null, font, b, true, -1);
            if (this.textRowIndex > -1) {
                final short b2 = BrainTables.typingTexts[this.textRowIndex][1];
                // No typed line is drawn before the first character appears. substring(0,
                // revealedChars) needs the count to stay within the entry's length, and
                // updateTyping stops counting when it equals that length.
                if (this.revealedChars > 0) {
                    drawWrappedText(graphics, this.painter, this.text.get(b2 + this.textArrayIndexStart).substring(0, this.revealedChars), height, drawWrappedText, this.width - 2 * height, null, font, b, true, -1);
                }
            }
        }
    }

    /**
     * Clears to black, then draws the screen for state. The footer follows, except on screens 0, 1
     * and 9 and on any unlisted state, which return first. Once finished is set nothing is drawn
     * at all.
     */
    public final void paint(final Graphics graphics) {
        if (!this.finished) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            switch (this.state) {
                case 0: {
                    this.drawSplash(graphics);
                    return;
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 11:
                case 12:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24: {
                    this.drawMenu(graphics);
                    // Only the main menu returns here; the other menu screens go on to drawFooter.
                    if (this.state != 1) {
                        break;
                    }
                    return;
                }
                case 9: {
                    this.drawDialogBackground(graphics);
                    return;
                }
                case 10: {
                    this.drawTitle(graphics);
                    // Screen 10 shows the title and message 25, which drawSprites prefixes with
                    // playerName, plus the professor when it is loaded.
                    drawSprites(graphics, this.painter, this.professor, this.frame, this.messageId, this.width, this.height, null, this.smallFont, this.playerName, this.text, null);
                    break;
                }
                case 13: {
                    this.drawTextList(graphics, 52, 65, false);
                    break;
                }
                case 14: {
                    this.drawTypingBox(graphics, true);
                    break;
                }
                case 15:
                case 16: {
                    this.drawRankingChart(graphics);
                    break;
                }
                case 17: {
                    this.drawRankingTable(graphics);
                    break;
                }
                case 25: {
                    // Screen 25 shows the message chosen by nextRound or advanceState over the
                    // board, with the professor.
                    if (this.bg != null) {
                        Painter.drawClipped(graphics, this.bg, 0, 0, 0, 0, this.bg.getWidth(), this.bg.getHeight());
                    }
                    drawSprites(graphics, this.painter, this.professor, this.frame, this.messageId, this.width, this.height, null, this.smallFont, this.playerName, this.text, null);
                    break;
                }
                case 27: {
                    Painter.drawClipped(graphics, this.bg, 0, 0, 0, 0, this.bg.getWidth(), this.bg.getHeight());
                    sharedStringBuffer.setLength(0);
                    // Three spaces keep the total apart from the message text it is appended to.
                    sharedStringBuffer.append(' ').append(' ').append(' ').append(this.finalTotal);
                    // A null sheet leaves out the professor; the dialog shows the message entry
                    // followed by the total.
                    drawSprites(graphics, this.painter, null, this.frame, this.messageId, this.width, this.height, null, this.smallFont, this.playerName, this.text, sharedStringBuffer.toString());
                    break;
                }
                case 28: {
                    // Same entry range that changeState(28) measured with buildLineOffsets.
                    this.drawInfo(graphics, 124, 128, false);
                    break;
                }
                default: {
                    return;
                }
            }
            this.drawFooter(graphics);
        }
    }

    /**
     * Screen 28 uses the same scrolling text drawing as drawTextList, for entries 124 to 128.
     */
    private void drawInfo(final Graphics graphics, final int n, final int n2, final boolean b) {
        final Font font = graphics.getFont();
        this.drawBoard(graphics);
        graphics.setFont(this.smallFont);
        final int height = this.smallFont.getHeight();
        int textY = this.textY;
        graphics.setClip(3, 3, this.width - 6, this.height - 6 - this.footer.getHeight());
        for (int n3 = n; n3 < n2 + 1; ++n3) {
            // rows scrolled out above the view are measured but not drawn
            final Graphics graphics2 = this.textRowOffsets[n3 - n + 1] + this.textY > -height ? graphics : null;
            final String value;
            if ((value = this.text.get(n3)) != null) {
                textY = drawWrappedText(graphics2, this.painter, value, 3, textY, this.width - 6, null, this.smallFont, b, true, -1);
            }
            else {
                textY += height;
            }
            // Unlike drawTextList, the loop stops at the top of the footer instead of the screen
            // bottom.
            if (textY > this.height - this.footer.getHeight()) {
                break;
            }
        }
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setFont(font);
    }

    /**
     * Screen 15 draws a line chart with x labels 1 to 9 and y labels in steps of chartStep. Screen
     * 16 draws three bars labelled from BrainTables.barLabels, on a 0 to 100 scale. No chart is
     * drawn when chartImage is null.
     */
    private void drawRankingChart(final Graphics clip) {
        clip.setColor(-1);
        if (chartImage != null) {
            // Draws the board first, then the heading on the first small-font line (entry 71 for
            // the line chart, 72 for the bars), then the player's name in brackets on the second.
            Painter.drawClipped(clip, bg, 0, 0, 0, 0, bg.getWidth(), bg.getHeight());
            sharedStringBuffer.setLength(0);
            if (state == 15) {
                sharedStringBuffer.append(text.get(71));
            } else if (state == 16) {
                sharedStringBuffer.append(text.get(72));
            }
            drawWrappedText(clip, painter, sharedStringBuffer.toString(), 0, 0, width, null, smallFont, true, true, -1);
            int n4 = smallFont.getHeight();
            sharedStringBuffer.setLength(0);
            sharedStringBuffer.append('(').append(playerName).append(')');
            drawWrappedText(clip, painter, sharedStringBuffer.toString(), 0, n4, width, null, smallFont, true, true, -1);
            int n6;
            // The chart image is centred vertically in the board; n5 keeps its top for the data
            // and the y labels.
            final int n5 = n6 = bg.getHeight() / 2 - chartImage.getHeight() / 2;
            int n7;
            int n8;
            // The line chart is right-aligned 9 pixels in from the right edge: width 128 and a
            // 100-pixel image start it at x 19. The bars are centred and moved right by half a
            // 'W': with an 8-pixel 'W' they start at x 18.
            if (state == 15) {
                n7 = width - chartImage.getWidth();
                n8 = 9;
            } else {
                n7 = width / 2;
                n8 = (-smallFont.charWidth('W') + chartImage.getWidth()) / 2;
            }
            int n9;
            final int n10 = n9 = n7 - n8;
            Painter.drawClipped(clip, chartImage, 0, 0, n9, n6, chartImage.getWidth(), chartImage.getHeight());
            // Column labels start 7 pixels in from the chart's left edge.
            n9 += 7;
            // Labels go just under the chart image.
            final int n11 = n6 + chartImage.getHeight();
            if (state == 15) {
                for (int i = 1; i < 10; ++i) {
                    sharedStringBuffer.setLength(0);
                    sharedStringBuffer.append(i);
                    clip.setFont(smallFont);
                    // Anchor 20 is TOP | LEFT.
                    clip.drawString(sharedStringBuffer.toString(), n9, n11, 20);
                    n9 += 9;
                    this.drawProgressLine(clip, n10, n5);
                }
            } else if (state == 16) {
                for (int j = 0; j < 3; ++j) {
                    sharedStringBuffer.setLength(0);
                    sharedStringBuffer.append(j);
                    // Labels are 29 pixels wide, the same step drawAreaBars uses between bars.
                    drawWrappedText(clip, painter, text.get(BrainTables.barLabels[j]), n9, n11, 29, null, smallFont, true, true, -1);
                    n9 += 29;
                    this.drawAreaBars(clip, n10, n5);
                }
            }
            // x of the bar chart's scale labels, half an 'M' from the left edge.
            final int labelX = smallFont.charWidth('M') / 2;
            int labelY = n5;
            if (state == 15) {
                int n14 = n10;
                // Six y labels from 6 * chartStep down, 9 pixels apart and right-aligned to the
                // chart's left edge. The 0 label sits 4 pixels below them.
                for (int n12 = 6; n12 > 0; --n12) {
                    sharedStringBuffer.setLength(0);
                    sharedStringBuffer.append(n12 * chartStep);
                    final String string = sharedStringBuffer.toString();
                    final int n13 = smallFont.stringWidth(string);
                    clip.drawString(sharedStringBuffer.toString(), n14 - n13, labelY, 20);
                    labelY += 9;
                }
                labelY += 4;
                sharedStringBuffer.setLength(0);
                sharedStringBuffer.append('0');
                if (state == 15) {
                    n14 -= smallFont.stringWidth(sharedStringBuffer.toString());
                } else {
                    n14 += 9;
                }
                clip.setFont(smallFont);
                clip.drawString(sharedStringBuffer.toString(), n14, labelY, 20);
            } else if (state == 16) {
                clip.setColor(-1);
                // Bar chart scale: 100 goes one pixel above the chart top, then six
                // BrainTables.barScale values 9 pixels apart, from index 5 down to 0.
                --labelY;
                sharedStringBuffer.setLength(0);
                sharedStringBuffer.append(100);
                clip.setFont(smallFont);
                clip.drawString(sharedStringBuffer.toString(), labelX, labelY, 20);
                for (int k = 5; k > -1; --k) {
                    labelY += 9;
                    sharedStringBuffer.setLength(0);
                    sharedStringBuffer.append(BrainTables.barScale[k]);
                    clip.setFont(smallFont);
                    clip.drawString(sharedStringBuffer.toString(), labelX, labelY, 20);
                }
            }
        }
        // Cell 0 is drawn at the right edge only when a later player exists, and cell 1 at the
        // left edge only when an earlier one does. These are the two directions handleRankingKey
        // can step.
        if (signSprite != null) {
            // y is a twelfth of the board's height plus a quarter of a cell; a 128-pixel board and
            // a 16-pixel cell give 14.
            final int n15 = bg.getHeight() / 4 / 3 + signSprite.getCellHeight((short) 0) / 4;
            final int n16 = width - signSprite.getCellWidth((short) 0);
            if (selIndex < strNames.length - 1) {
                signSprite.drawCell(clip, painter, (short) n16, (short) n15, (short) 0, (short) 0, (short) 0, (byte) 0);
            }
            if (selIndex > 0) {
                signSprite.drawCell(clip, painter, (short) 0, (short) n15, (short) 0, (short) 0, (short) 1, (byte) 0);
            }
        }
    }

    /**
     * Loads the sheet for the chart screens. A failed load leaves signSprite unset, and
     * drawRankingChart then skips it.
     */
    private void initSign() {
        try {
            signSprite = new SpriteSheet(new Image[] { Image.createImage("/sigant.png") }, new short[][] { { 2, 1 } }, new byte[] { 1 });
            signSprite.setCell((short) 0, (short) 0, (short) 0, (short) 2, (byte) 1);
        }
        catch (IOException ex) {}
    }

    /**
     * Screen 17 draws heading entry 73 one small-font line down, then one row per record: rank and
     * player name in the left two thirds, score in the right third. advanceState opens this screen
     * only when records is non-null.
     */
    private void drawRankingTable(final Graphics graphics) {
        Painter.drawClipped(graphics, this.bg, 0, 0, 0, 0, this.bg.getWidth(), this.bg.getHeight());
        final int height = this.smallFont.getHeight();
        sharedStringBuffer.setLength(0);
        sharedStringBuffer.append(this.text.get(73));
        drawWrappedText(graphics, this.painter, sharedStringBuffer.toString(), 0, height, this.width, null, this.defaultFont, true, true, -1);
        // Rows start three small-font lines from the top.
        int n = height + (this.smallFont.getHeight() + this.smallFont.getHeight());
        final String[] names = GameData.getNames();
        // Columns come from the width less 6. A 128-pixel screen gives 40, so names get 80 pixels
        // and scores start at x 80.
        final int n3 = (this.width - 6) / 3;
        for (int n4 = 0; n4 < this.records.length; ++n4) {
            // The stored player number is 1-based, hence the - 1.
            final String s = names[this.records[n4][0] - 1];
            final int n2 = this.records[n4][1];
            sharedStringBuffer.setLength(0);
            sharedStringBuffer.append(n4 + 1).append(')');
            sharedStringBuffer.append(s);
            drawWrappedText(graphics, this.painter, sharedStringBuffer.toString(), 0, n, n3 << 1, null, this.smallFont, true, true, -1);
            sharedStringBuffer.setLength(0);
            sharedStringBuffer.append(n2);
            drawWrappedText(graphics, this.painter, sharedStringBuffer.toString(), n3 << 1, n, n3, null, this.smallFont, true, true, -1);
            n += this.smallFont.getHeight();
        }
    }

    /**
     * One point per sessionTotals entry, 9 pixels apart, at baseline - value * 55 /
     * (6 * chartStep); the baseline is 58 below the chart top. Example: step 100 and value 300
     * give 27 pixels up. Entries of -1 are skipped without advancing x.
     */
    private void drawProgressLine(final Graphics graphics, final int n, final int n2) {
        // The first point is 3 pixels right of the chart's left edge.
        int n3 = n + 3;
        final int n4 = n2 + 58;
        graphics.setColor(-65536);
        int prevX = 0;
        int prevY = 0;
        for (int i = 0; i < this.sessionTotals.length; ++i) {
            final int n8;
            if ((n8 = this.sessionTotals[i]) != -1) {
                // After the setup's rounding chartStep is at least 50, so the divisor is at least
                // 300; the result is floored.
                final int shown = n8 * 55 / (this.chartStep * 6);
                graphics.fillRoundRect(n3 - 2, n4 - shown - 2, 4, 4, 2, 2);
                // from the previous point, once one is drawn
                if (prevX != 0) {
                    graphics.drawLine(prevX, prevY, n3, n4 - shown);
                }
                prevX = n3;
                prevY = n4 - shown;
                n3 += 9;
            }
        }
        // Restores white for the labels drawn next.
        graphics.setColor(-1);
    }

    /**
     * Bar i is areaTotals[i] as a percentage of the sum, scaled to 55 pixels with integer division
     * at each step; e.g. 20, 30, 50 give 50 % and 27 pixels for the last bar. A zero sum becomes
     * 1, so every bar is empty instead of dividing by zero.
     */
    private void drawAreaBars(final Graphics graphics, final int n, final int n2) {
        // The first bar sits 11 pixels right of the chart's left edge; later bars follow 29 pixels
        // apart.
        int n3 = n + 3 + 9 - 1;
        final int n4 = n2 + 58;
        long sumOf;
        if ((sumOf = MathUtil.sumOf(this.areaTotals)) == 0L) {
            sumOf = 1L;
        }
        for (int i = 0; i < this.areaTotals.length; ++i) {
            // areaTotals[i] * 100 is computed in long, so large totals do not overflow before the
            // division.
            final int n5 = (int) (this.areaTotals[i] * 100L / sumOf * 55L / 100);
            // The clip is narrowed to the bar's width and to n5 pixels ending at the baseline, so
            // only the top n5 pixels of the cell, placed at that height, appear. The old clip is
            // saved to put back afterwards.
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            graphics.setClip(n3, n4 - n5, this.barSprite.getCellWidth((short) 0), n5);
            // Intersecting with the screen keeps the clip from reaching beyond it.
            graphics.clipRect(0, 0, this.width, this.height);
            this.barSprite.drawCell(graphics, this.painter, (short) n3, (short) (n4 - n5), (short) 0, (short) 0, (byte) i, (byte) 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(0, 0, this.width, this.height);
            n3 += 29;
        }
        // Leaves red set for the caller.
        graphics.setColor(-65536);
    }

    private void initBar() {
        try {
            this.barSprite = new SpriteSheet(new Image[] { Image.createImage("/bargraf.png") }, new short[][] { { 3, 1 } }, new byte[] { 1 });
            this.barSprite.setCell((short) 0, (short) 0, (short) 0, (short) 3, (byte) 1);
        }
        catch (Exception ex) {}
    }

    /**
     * Screen 9 draws the board, then the running game draws itself over it. Nothing is drawn when
     * the board image is missing.
     */
    private void drawDialogBackground(final Graphics graphics) {
        if (this.bg != null) {
            Painter.drawClipped(graphics, this.bg, 0, 0, 0, 0, this.bg.getWidth(), this.bg.getHeight());
            if (this.game != null) {
                this.game.drawScreen(graphics, this.painter, this.width, this.height);
            }
        }
    }

    /**
     * Also fixes width and height from the clip of the first painted screen. Sizes above 128, or
     * reported as 0, become 128, so the layouts assume at most 128 by 128.
     */
    private void drawSplash(final Graphics graphics) {
        this.width = (short) graphics.getClipWidth();
        this.height = (short) graphics.getClipHeight();
        if (128 < this.width || this.width == 0) {
            this.width = 128;
        }
        if (128 < this.height || this.height == 0) {
            this.height = 128;
        }
        if (this.splash != null) {
            Painter.drawClipped(graphics, this.splash, 0, 0, 0, 0, this.splash.getWidth(), this.splash.getHeight());
        }
    }

    /**
     * Draws bg at the top left; bg must be loaded, which changeState(1) does.
     */
    private void drawBoard(final Graphics graphics) {
        Painter.drawClipped(graphics, this.bg, 0, 0, 0, 0, this.bg.getWidth(), this.bg.getHeight());
    }

    /**
     * Draws the title centred across the top in the large font; titleBottom keeps its bottom for
     * drawMenu's layout.
     */
    private void drawTitle(final Graphics graphics) {
        this.drawBoard(graphics);
        this.titleBottom = (short) drawWrappedText(graphics, this.painter, "MOBILE BRAIN TRAINER", 0, 1, this.width, null, this.largeFont, true, true, -1);
    }

    /**
     * Draws the title, then the content for each menu screen, then the professor and any message
     * on top.
     */
    private void drawMenu(final Graphics graphics) {
        this.drawTitle(graphics);
        switch (this.state) {
            case 1: {
                // Items are centred halfway between titleBottom and the screen bottom. >> binds
                // looser than -, so this is titleBottom + (height - titleBottom) / 2; e.g.
                // titleBottom 20 and height 128 give 74.
                this.drawMenuItems(graphics, null, this.defaultFont, 4, BrainTables.mainMenuItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 2: {
                this.drawMenuItems(graphics, null, this.defaultFont, 3, BrainTables.playerMenuItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 3: {
                // Name entry: the typed text starts a third of the width in from the left, two
                // thirds wide, at mid height.
                drawTypedEntry(graphics, this.painter, this.defaultFont, this.width / 3, this.height / 2, (this.width << 1) / 3, this.text);
                break;
            }
            case 4:
            case 5:
            case 6:
            case 8: {
                // The list and level screens pass 5 and no items; drawMenuItems lays them out from
                // strNames or from the level rows.
                this.drawMenuItems(graphics, null, this.defaultFont, 5, null, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 7: {
                this.drawMenuItems(graphics, null, this.defaultFont, 3, BrainTables.categoryMenuItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 11: {
                this.drawMenuItems(graphics, null, this.defaultFont, 3, BrainTables.infoMenuItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 12: {
                this.drawMenuItems(graphics, null, this.defaultFont, 3, BrainTables.statsMenuItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 18: {
                this.drawMenuItems(graphics, null, this.defaultFont, 2, BrainTables.resumeMenuItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 19:
            case 20: {
                // Entry 79 sits above the two confirm items on both confirmation screens.
                drawWrappedText(graphics, this.painter, this.text.get(79), this.width / 3, this.height / 3, this.width / 2, null, this.smallFont, true, true, -1);
                this.drawMenuItems(graphics, null, this.defaultFont, 2, BrainTables.confirmMenuItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 21: {
                this.drawMenuItems(graphics, null, this.defaultFont, 2, BrainTables.modeMenuItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 22: {
                this.drawMenuItems(graphics, null, this.defaultFont, 2, BrainTables.wordGameItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 23: {
                this.drawMenuItems(graphics, null, this.defaultFont, 2, BrainTables.memoryGameItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            case 24: {
                this.drawMenuItems(graphics, null, this.defaultFont, 2, BrainTables.mathGameItems, this.width, titleBottom + (height - titleBottom >> 1));
                break;
            }
            default: {
                break;
            }
        }
        drawSprites(graphics, this.painter, this.professor, this.frame, this.messageId, this.width, this.height, null, this.smallFont, this.playerName, this.text, null);
    }

    /**
     * Name entry draws the typed text, then a dashed line half a line higher, then entry 113 half
     * a line below the dashes, and returns the dash line's y. With a 12-pixel font and y 64 the
     * text ends at 76, the dashes run from 70 to 82, and entry 113 starts at 88.
     */
    public static int drawTypedEntry(final Graphics graphics, final Painter painter, final Font font, final int x, final int y, final int width, final StringTable texts) {
        final int dashY = drawWrappedText(graphics, painter, typedBuf.toString(), x, y, width, null, font, true, true, -1) - font.getHeight() / 2;
        final int hintY = drawWrappedText(graphics, painter, "--------", x, dashY, width, null, font, true, true, -1) + font.getHeight() / 2;
        drawWrappedText(graphics, painter, texts.get(113), x, hintY, width, null, font, true, true, -1);
        return dashY;
    }

    /**
     * Draws the professor sheet 3 pixels above the bottom-left corner when one is given, and the
     * message dialog when messageId is not -1. Message 25 gets playerName in front; other messages
     * get suffix appended when it is non-null. countdown is static and reset whenever frame is 0.
     */
    public static void drawSprites(final Graphics graphics, final Painter painter, final SpriteSheet spriteSheet, final short frame, final short messageId, final short width, final short height, final BitmapFont bitmapFont, final Font font, final String playerName, final StringTable texts, final String suffix) {
        if (spriteSheet != null) {
            // The sheet's bottom sits 3 pixels above the screen bottom.
            final short y = (short) (height - spriteSheet.getCellHeight((short) 0) - 3);
            if (frame == 0) {
                BrainCanvas.countdown = 0;
            }
            spriteSheet.drawCell(graphics, painter, (short) 0, y, (short) 0, frame, BrainCanvas.countdown, (byte) 0);
        }
        if (messageId != -1) {
            sharedStringBuffer.setLength(0);
            switch (messageId) {
                case 25: {
                    sharedStringBuffer.append(playerName).append(texts.get(messageId));
                    break;
                }
                default: {
                    sharedStringBuffer.setLength(0);
                    sharedStringBuffer.append(texts.get(messageId));
                    if (suffix != null) {
                        sharedStringBuffer.append(suffix);
                    }
                    break;
                }
            }
            drawCenteredDialog(graphics, painter, width, height, bitmapFont, font, sharedStringBuffer.toString());
        }
    }

    /**
     * Chooses one of four layouts by state: single-line items right-aligned, two-line items split
     * at the first space, the player list from strNames, and the level rows from firstLevel.
     * itemCount and items are used only by the first two.
     */
    private void drawMenuItems(final Graphics graphics, final BitmapFont bitmapFont, final Font font, final int itemCount, final short[] items, int right, final int centerY) {
        final int height = font.getHeight();
        switch (this.state) {
            case 1:
            case 7:
            case 11:
            case 12:
            case 18:
            case 19:
            case 20:
            case 21: {
                // The block of lines is centred on centerY; two- and four-item menus sit 2
                // pixels higher.
                int i = centerY - (height * itemCount >> 1);
                if (itemCount == 2 || itemCount == 4) {
                    i -= 2;
                }
                // Items are right-aligned 7 pixels in from the right edge.
                right -= 7;
                // Items stay hidden while a screen change is pending, and during the millisecond
                // of entry while frame is still 0.
                if (this.nextState == -1 && (this.frame != 0 || System.currentTimeMillis() - this.enterTime > 0L)) {
                    for (int j = 0; j < itemCount; ++j) {
                        final String value = this.text.get(items[j]);
                        final int stringWidth = font.stringWidth(value);
                        if (j == this.menuOptionIndex) {
                            // -256 gives yellow for the highlighted item and -1 white for the
                            // rest.
                            graphics.setColor(-256);
                        }
                        else {
                            graphics.setColor(-1);
                        }
                        drawTextAt(graphics, font, right - stringWidth, i, value);
                        i += height;
                    }
                    return;
                }
                break;
            }
            case 2:
            case 22:
            case 23:
            case 24: {
                // Each two-line item takes height + height / 2 + 4. The block is centred, then
                // raised 12 more; with a 14-pixel font and two items the first item starts at
                // centerY - 24.
                int k = centerY - (((height + height / 2 + 4) * (itemCount - 1) >> 1) + 12);
                right -= 7;
                if (this.nextState == -1 && (this.frame != 0 || System.currentTimeMillis() - this.enterTime > 0L)) {
                    for (int l = 0; l < itemCount; ++l) {
                        final String s2;
                        final int length = (s2 = this.text.get(items[l])).length();
                        final int n7 = s2.indexOf(' ');
                        String substring2 = null;
                        String s3;
                        // long labels are split at the first space onto two lines
                        if (n7 != -1 && length > 10) {
                            s3 = s2.substring(0, n7);
                            substring2 = s2.substring(n7 + 1, s2.length());
                        }
                        else {
                            s3 = s2;
                        }
                        final int stringWidth2 = font.stringWidth(s3);
                        if (l == this.menuOptionIndex) {
                            graphics.setColor(-256);
                        }
                        else {
                            graphics.setColor(-1);
                        }
                        // The first line is drawn 4 pixels above the item's y, and the second half
                        // a line plus 4 lower.
                        drawTextAt(graphics, font, right - stringWidth2, k - 4, s3);
                        final int n11 = k + (height / 2 + 4);
                        if (substring2 != null) {
                            drawTextAt(graphics, font, right - font.stringWidth(substring2), n11 - 4, substring2);
                        }
                        // The next item starts a full line below the second line's slot.
                        k = n11 + height;
                    }
                    return;
                }
                break;
            }
            case 4:
            case 5:
            case 6: {
                if (this.strNames != null) {
                    final int length2 = this.strNames.length;
                    int n12;
                    // Shows at most five names from listOffset, fewer near the end of the list.
                    if ((n12 = this.listOffset + 5) >= length2) {
                        n12 = length2;
                    }
                    // + binds tighter than the shifts, so this is (height / 2 + 4) * 2 + 12 above
                    // centerY; a 14-pixel font gives centerY - 34.
                    int n13 = centerY - ((height / 2 + 4 << 2 >> 1) + 12);
                    for (int n14 = this.listOffset; n14 < n12; ++n14) {
                        final int n19 = (n14 - this.listOffset == this.menuOptionIndex) ? -256 : -1;
                        // Names are drawn in the small font in the right two thirds but spaced by
                        // the medium font's height. n19 is the colour, which applies on this Font
                        // path.
                        drawWrappedText(graphics, this.painter, this.strNames[n14], this.width / 3, n13, (this.width << 1) / 3, null, this.smallFont, true, true, n19);
                        n13 += height;
                    }
                    return;
                }
                break;
            }
            case 8: {
                int n21 = centerY - ((height / 2 + 4 << 2 >> 1) + 12);
                int index = 0;
                // Level rows are numbered firstLevel to 3, each after text entry 9.
                for (int n22 = this.firstLevel; n22 < 4; ++n22) {
                    sharedStringBuffer.setLength(0);
                    sharedStringBuffer.append(this.text.get(9));
                    sharedStringBuffer.append(' ').append(n22);
                    final int n27 = (index == this.menuOptionIndex) ? -256 : -1;
                    // Each level row reads as entry 9 followed by the level number.
                    drawWrappedText(graphics, this.painter, sharedStringBuffer.toString(), this.width / 3, n21, (this.width << 1) / 3, null, this.smallFont, true, true, n27);
                    n21 += height;
                    index++;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws one string anchored at its top left in the given font, then puts the previous font
     * back.
     */
    private static void drawTextAt(final Graphics graphics, final Font font, final int x, final int y, final String text) {
        Font oldFont = graphics.getFont();
        graphics.setFont(font);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(oldFont);
    }

    /**
     * Acts on the highlighted item of the current screen. run calls it after the selection blink,
     * and pollInput calls it for screens 3, 10 and 25. Most cases set nextState for run to apply;
     * screens 3, 10 and 25 change state at once.
     */
    private void advanceState() {
        switch (this.state) {
            case 1: {
                switch (this.menuOptionIndex) {
                    case 0: {
                        // Item 0 leads to the mode menu 21 when no game exists and none is
                        // pending. Otherwise it leads to screen 18, whose item 0 returns to screen
                        // 9.
                        if (this.game == null && this.currentGameId == -1) {
                            this.nextState = 21;
                            return;
                        }
                        this.nextState = 18;
                        return;
                    }
                    case 1: {
                        this.nextState = 12;
                        return;
                    }
                    case 2: {
                        this.nextState = 11;
                        return;
                    }
                    case 3: {
                        // Item 3 ends the run loop; run then saves or resets progress and quits.
                        this.finished = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 2: {
                switch (this.menuOptionIndex) {
                    case 0: {
                        final String[] strNames;
                        // A new name can be entered only while fewer than 10 are stored; otherwise
                        // the choice does nothing.
                        if ((strNames = GameData.getNames()) == null || strNames.length < 10) {
                            this.nextState = 3;
                        }
                        return;
                    }
                    case 1: {
                        // Both lists need the stored name list to exist.
                        if (GameData.getNames() != null) {
                            this.nextState = 4;
                            return;
                        }
                        return;
                    }
                    case 2: {
                        if (GameData.getNames() != null) {
                            this.nextState = 5;
                            break;
                        }
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 3: {
                final String string;
                // An empty name is ignored. A non-zero result from enterName is printed and the
                // screen stays.
                if ((string = typedBuf.toString()).length() > 0) {
                    final byte enterName;
                    if ((enterName = GameData.enterName(string)) != 0) {
                        System.out.println("Error: " + enterName);
                        return;
                    }
                    this.playerName = string;
                    // selIndex points at the last stored name.
                    this.selIndex = GameData.getNames().length - 1;
                    this.changeState((byte) 10);
                    return;
                }
                break;
            }
            case 4:
            case 5:
            case 6: {
                // The row on screen plus listOffset gives the index into strNames.
                this.selIndex = this.listOffset + this.menuOptionIndex;
                this.playerName = this.strNames[this.selIndex];
                switch (this.state) {
                    case 4: {
                        this.nextState = 10;
                        return;
                    }
                    case 5: {
                        // Screen 5 leads to the confirmation screen 19 for the chosen player.
                        this.nextState = 19;
                        break;
                    }
                    case 6: {
                        // chartState holds the chart screen (15 or 16) chosen on screen 12, opened
                        // after the player is picked.
                        this.nextState = this.chartState;
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 7: {
                switch (this.menuOptionIndex) {
                    // The three categories lead to the two-game menus 24, 23 and 22; lastMenuIndex
                    // keeps the choice.
                    case 0:
                        this.nextState = 24;
                        this.lastMenuIndex = 0;
                        break;
                    case 1:
                        this.nextState = 23;
                        this.lastMenuIndex = 1;
                        return;
                    case 2:
                        this.nextState = 22;
                        this.lastMenuIndex = 2;
                        return;
                    default:
                        break;
                }
                return;
            }
            case 8: {
                // level holds the game id, 0 to 5, set on screens 22 to 24; screen 9 builds that
                // game.
                this.currentGameId = this.level;
                this.nextState = 9;
                return;
            }
            case 10: {
                // Starts the session with its first round on screen 9, or goes back to the menu
                // when the schedule gives none, then begins a fresh record of shown variants.
                this.pickNextGame();
                this.shownGames = new boolean[6];
                break;
            }
            case 11: {
                switch (this.menuOptionIndex) {
                    case 0:
                        // Info items: 0 opens screen 28, 1 opens screen 13, 2 opens screen 14.
                        this.nextState = 28;
                        this.lastMenuIndex = 0;
                        return;
                    case 1:
                        this.nextState = 13;
                        this.lastMenuIndex = 1;
                        return;
                    case 2:
                        this.nextState = 14;
                        this.lastMenuIndex = 2;
                        break;
                    default:
                        break;
                }
                return;
            }
            case 12: {
                switch (this.menuOptionIndex) {
                    case 0: {
                        // Items 0 and 1 remember which chart to show and go through the player
                        // list 6. Item 2 opens the ranking table only when records exist.
                        this.chartState = 15;
                        if (GameData.getNames() != null) {
                            this.nextState = 6;
                        }
                        this.lastMenuIndex = 0;
                        return;
                    }
                    case 1: {
                        this.chartState = 16;
                        if (GameData.getNames() != null) {
                            this.nextState = 6;
                        }
                        this.lastMenuIndex = 1;
                        return;
                    }
                    case 2: {
                        this.records = GameData.getRecords();
                        if (this.records != null) {
                            this.nextState = 17;
                        }
                        this.lastMenuIndex = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 18: {
                switch (this.menuOptionIndex) {
                    case 0: {
                        // Item 0 resumes screen 9; item 1 asks for confirmation on screen 20.
                        this.nextState = 9;
                        return;
                    }
                    case 1: {
                        this.nextState = 20;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 19: {
                switch (this.menuOptionIndex) {
                    // Item 1 calls markLevel for the player and falls through to item 0, so both
                    // go back to the player menu 2.
                    case 1: {
                        this.gameData.markLevel(this.selIndex);
                    }
                    case 0: {
                        this.nextState = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 20: {
                switch (this.menuOptionIndex) {
                    case 0: {
                        this.nextState = 18;
                        break;
                    }
                    case 1: {
                        // When confirmed, the kept game is released, stored progress is reset with
                        // GameData.reset, and the mode menu is shown.
                        if (this.game != null) {
                            this.game.release();
                            this.game = null;
                        }
                        this.nextState = 21;
                        GameData.reset();
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 21: {
                switch (this.menuOptionIndex) {
                    case 0: {
                        this.nextState = 7;
                        // Option 0 is practice with one chosen game (sessionMode false); option 1
                        // runs a full session for a player.
                        this.sessionMode = false;
                        this.initialTotal = 0;
                        this.roundIndex = 0;
                        break;
                    }
                    case 1: {
                        this.nextState = 2;
                        this.sessionMode = true;
                        this.initialTotal = 0;
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 22: {
                switch (this.menuOptionIndex) {
                    case 0: {
                        // Screens 22, 23 and 24 each offer two of the six game ids: 0 and 1, 2 and
                        // 3, 4 and 5. With firstLevel 1, screen 8 lists levels 1 to 3.
                        this.nextState = 8;
                        this.firstLevel = 1;
                        this.level = 0;
                        return;
                    }
                    case 1: {
                        this.nextState = 8;
                        this.firstLevel = 1;
                        this.level = 1;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 23: {
                switch (this.menuOptionIndex) {
                    case 0: {
                        this.nextState = 8;
                        this.firstLevel = 1;
                        this.level = 2;
                        return;
                    }
                    case 1: {
                        this.nextState = 8;
                        this.firstLevel = 1;
                        this.level = 3;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 24: {
                switch (this.menuOptionIndex) {
                    case 0: {
                        this.nextState = 8;
                        this.firstLevel = 1;
                        this.level = 4;
                        return;
                    }
                    case 1: {
                        this.nextState = 8;
                        this.firstLevel = 1;
                        this.level = 5;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 25: {
                // Once the session has ended, scores are stored if any is positive, and the
                // GameData checks may choose message 121, or else 122. With either message the
                // total goes to screen 27; otherwise the main menu returns.
                if (this.currentGameId == -1) {
                    final int n = this.reactionScore + this.arithScore + this.memoryScore;
                    this.messageId = -1;
                    if (this.arithScore > 0 || this.memoryScore > 0 || this.reactionScore > 0) {
                        this.gameData.recordScore(this.selIndex, this.arithScore, this.memoryScore, this.reactionScore);
                        this.gameData.markPlayed(this.selIndex, n);
                        if (this.gameData.isBestScore(this.selIndex, n)) {
                            this.messageId = 121;
                        }
                        if (GameData.isLevelWon(this.selIndex, n) && this.messageId == -1) {
                            this.messageId = 122;
                        }
                    }
                    if (this.messageId == -1) {
                        this.returnToMenu();
                        return;
                    }
                    // paint() appends finalTotal to the message text on screen 27.
                    this.finalTotal = n;
                    this.changeState((byte) 27);
                    return;
                }
                // A round is still pending, so go back to screen 9, which builds its game.
                this.changeState((byte) 9);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Moves to screen 9 for the next scheduled game, or to the main menu when nextRound reports
     * the session over.
     */
    private void pickNextGame() {
        this.currentGameId = this.nextRound();
        if (this.currentGameId != -1) {
            this.changeState((byte) 9);
            return;
        }
        this.returnToMenu();
    }

    /**
     * Vertical menus: key 2 or up/left moves up, and key 8 or down/right moves down, both wrapping
     * over itemCount items. Key 5, fire or the right key starts the selection blink, after which
     * run calls advanceState. Only presses (eventType 1) move the highlight.
     */
    private void handleMenuKey(final int eventType, final int keyCode, final byte itemCount) {
        if (eventType == 1) {
            boolean up = false;
            boolean down = false;
            boolean select = false;
            switch (keyCode) {
                case KEY_NUM2: {
                    up = true;
                    break;
                }
                case KEY_NUM5: {
                    select = true;
                    break;
                }
                case KEY_NUM8: {
                    down = true;
                    break;
                }
                default: {
                    switch (this.getGameAction(keyCode)) {
                        case UP:
                        case LEFT: {
                            up = true;
                            break;
                        }
                        case RIGHT:
                        case DOWN: {
                            down = true;
                            break;
                        }
                        case FIRE: {
                            select = true;
                            break;
                        }
                        default: {
                            if (MathUtil.isRightKey(keyCode, this.getGameAction(keyCode))) {
                                select = true;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            if (up) {
                --this.menuOptionIndex;
                if (this.menuOptionIndex < 0) {
                    this.menuOptionIndex = (byte) (itemCount - 1);
                }
            }
            else if (down) {
                ++this.menuOptionIndex;
                if (this.menuOptionIndex == itemCount) {
                    this.menuOptionIndex = 0;
                }
            }
            else if (select && !this.selected) {
                this.selected = true;
                this.blinkTime = System.currentTimeMillis();
            }
            // serviceRepaints makes the new highlight visible before the method returns.
            this.repaint();
            this.serviceRepaints();
        }
        final int gameAction = this.getGameAction(keyCode);
        // On any screen but the main menu, the left key goes back to it.
        if (this.state != 1 && eventType == 1 && MathUtil.isLeftKey(keyCode, gameAction)) {
            this.returnToMenu();
        }
    }

    /**
     * Player lists: rowCount is the number of visible rows, at most 5. Moving past the first or
     * last visible row scrolls listOffset instead of wrapping. The left key returns to the main
     * menu.
     */
    private void handleListKey(final int eventType, final int keyCode, final byte rowCount) {
        if (eventType == 1) {
            boolean up = false;
            boolean down = false;
            boolean select = false;
            switch (keyCode) {
                case KEY_NUM2: {
                    up = true;
                    break;
                }
                case KEY_NUM5: {
                    select = true;
                    break;
                }
                case KEY_NUM8: {
                    down = true;
                    break;
                }
                default: {
                    switch (this.getGameAction(keyCode)) {
                        case UP:
                        case LEFT: {
                            up = true;
                            break;
                        }
                        case RIGHT:
                        case DOWN: {
                            down = true;
                            break;
                        }
                        case FIRE: {
                            select = true;
                            break;
                        }
                        default: {
                            if (MathUtil.isRightKey(keyCode, this.getGameAction(keyCode))) {
                                select = true;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            if (select) {
                if (!this.selected) {
                    this.selected = true;
                    this.blinkTime = System.currentTimeMillis();
                }
            }
            else if (up) {
                --this.menuOptionIndex;
                if (this.menuOptionIndex < 0) {
                    this.menuOptionIndex = 0;
                    // Scrolling back stops at the first name.
                    if (this.listOffset > 0) {
                        --this.listOffset;
                    }
                }
            }
            else if (down) {
                ++this.menuOptionIndex;
                if (this.menuOptionIndex == rowCount) {
                    this.menuOptionIndex = (byte) (rowCount - 1);
                    // Lists of up to four names fit without scrolling.
                    if (this.strNames.length > 4) {
                        ++this.listOffset;
                        // Undoing the step keeps the last five names in view: with 7 names
                        // listOffset stops at 2, showing names 2 to 6.
                        if (this.listOffset + 5 - 1 == this.strNames.length) {
                            --this.listOffset;
                        }
                    }
                }
            }
            this.repaint();
            this.serviceRepaints();
        }
        if (MathUtil.isLeftKey(keyCode, this.getGameAction(keyCode)) && eventType == 1) {
            this.changeState((byte) 1);
        }
    }

    /**
     * Screen 8 lists 4 - firstLevel rows (firstLevel to 3), so the highlight wraps between 0 and
     * 3 - firstLevel.
     */
    private void handleGridKey(final int eventType, final int keyCode) {
        if (eventType == 1) {
            boolean up = false;
            boolean down = false;
            boolean select = false;
            switch (keyCode) {
                case KEY_NUM2: {
                    up = true;
                    break;
                }
                case KEY_NUM5: {
                    select = true;
                    break;
                }
                case KEY_NUM8: {
                    down = true;
                    break;
                }
                default: {
                    switch (this.getGameAction(keyCode)) {
                        case UP:
                        case LEFT: {
                            up = true;
                            break;
                        }
                        case RIGHT:
                        case DOWN: {
                            down = true;
                            break;
                        }
                        case FIRE: {
                            select = true;
                            break;
                        }
                        default: {
                            if (MathUtil.isRightKey(keyCode, this.getGameAction(keyCode))) {
                                select = true;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            if (select) {
                if (!this.selected) {
                    this.selected = true;
                    this.blinkTime = System.currentTimeMillis();
                }
            }
            else if (up) {
                --this.menuOptionIndex;
                if (this.menuOptionIndex < 0) {
                    this.menuOptionIndex = (byte) (3 - this.firstLevel);
                }
            }
            else if (down) {
                ++this.menuOptionIndex;
                if (this.menuOptionIndex == 4 - this.firstLevel) {
                    this.menuOptionIndex = 0;
                }
            }
            this.repaint();
            this.serviceRepaints();
        }
        if (MathUtil.isLeftKey(keyCode, this.getGameAction(keyCode)) && eventType == 1) {
            this.returnToMenu();
        }
    }

    /**
     * Only sets the flag; the run loop sees it on its next pass and does the cleanup.
     */
    public final void stop() {
        this.finished = true;
    }

    /**
     * A running session is saved for loadGame on the next start; otherwise stored progress is
     * reset. This must happen while gameData is still set.
     */
    private void releaseResources() {
        if (this.game != null && this.sessionMode) {
            this.gameData.saveGame(this);
        }
        else {
            GameData.reset();
        }
        this.painter = null;
        this.footer = null;
        this.keyQueue.release();
        this.keyQueue = null;
        this.text.clear();
        this.text = null;
        typedBuf = null;
        this.gameData = null;
        this.bg = null;
        this.smallFont = null;
        this.defaultFont = null;
        this.italicFont = null;
        this.largeFont = null;
        if (this.professor != null) {
            this.professor.release();
            this.professor = null;
        }
    }

    /**
     * Only creates the thread; the caller must start it for run to begin.
     */
    public final void startThread() {
        this.thread = new Thread(this);
    }

    /**
     * Timed steps of screen 14, driven by lastTick. Each branch waits its delay, changes the
     * reveal state, and asks for one repaint.
     */
    private void updateTyping() {
        boolean b = false;
        if (this.textRowIndex == -1) {
            // The opening text is hidden after 3000 ms on screen, and 500 ms after that the first
            // row starts.
            if (!this.textRevealed) {
                if (System.currentTimeMillis() - this.lastTick > 500L) {
                    this.textRevealed = true;
                    this.textRowIndex = 0;
                    this.lastTick = System.currentTimeMillis();
                    b = true;
                    this.revealedChars = 0;
                    this.textArrayIndexStart = 0;
                    this.scrollDone = false;
                }
            }
            else if (System.currentTimeMillis() - this.lastTick > 3000L) {
                this.textRevealed = false;
                this.lastTick = System.currentTimeMillis();
                b = true;
            }
        }
        else if (this.textRevealed) {
            // The first entry of a row waits 1500 ms before its first character.
            if (this.revealedChars == 0 && this.textArrayIndexStart == 0) {
                if (System.currentTimeMillis() - this.lastTick > 1500L) {
                    this.lastTick = System.currentTimeMillis();
                    b = true;
                    this.revealedChars = 1;
                }
            }
            else if (!this.scrollDone) {
                if (System.currentTimeMillis() - this.lastTick > 100L) {
                    ++this.revealedChars;
                    final short b2 = BrainTables.typingTexts[this.textRowIndex][1];
                    final int length = this.text.get(b2 + this.textArrayIndexStart).length();
                    if (this.revealedChars == length) {
                        this.scrollDone = true;
                        b = true;
                    }
                    this.lastTick = System.currentTimeMillis();
                }
            }
            else if (System.currentTimeMillis() - this.lastTick > 2500L) {
                b = true;
                this.lastTick = System.currentTimeMillis();
                final short b3 = BrainTables.typingTexts[this.textRowIndex][1];
                final short last = BrainTables.typingTexts[this.textRowIndex][2];
                ++this.textArrayIndexStart;
                // typingTexts[row][2] is the row's last entry, so start plus offset stays between
                // [1] and [2].
                if (this.textArrayIndexStart > last - b3) {
                    this.textRevealed = false;
                }
                else {
                    this.revealedChars = 0;
                    this.scrollDone = false;
                }
            }
        }
        else if (System.currentTimeMillis() - this.lastTick > 500L) {
            this.textRevealed = true;
            ++this.textRowIndex;
            if (this.textRowIndex == BrainTables.typingTexts.length) {
                --this.textRowIndex;
                this.returnToMenu();
            }
            else {
                this.revealedChars = 0;
                this.textArrayIndexStart = 0;
                this.scrollDone = false;
            }
            this.lastTick = System.currentTimeMillis();
            b = true;
        }
        if (b) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * While a key is held, moves textY by velocity every scrollDelay ms, clamped between 0 and the
     * last offset less the visible height. With 300 pixels of text, a 128-pixel screen and a
     * 16-pixel footer, 106 pixels are visible, so textY stops at -194.
     */
    private void updateScrollUp() {
        if (System.currentTimeMillis() - this.lastTick > this.scrollDelay) {
            this.lastTick = System.currentTimeMillis();
            boolean b = false;
            if (this.moveDown) {
                this.textY -= this.velocity;
                // The last slot of textRowOffsets holds the full text height plus one line.
                final int n = -this.textRowOffsets[this.textRowOffsets.length - 1] + (this.height - 6 - this.footer.getHeight());
                if (this.textY < n) {
                    this.textY = (short) n;
                }
                b = true;
            }
            else if (this.moveUp) {
                this.textY += this.velocity;
                if (this.textY > 0) {
                    this.textY = 0;
                }
                b = true;
            }
            if (b) {
                this.repaint();
                this.serviceRepaints();
            }
        }
    }

    /**
     * Screen 13's scroll step, with the same timing and the same limits as updateScrollUp uses for
     * screen 28.
     */
    private void updateScrollDown() {
        if (System.currentTimeMillis() - this.lastTick > this.scrollDelay) {
            this.lastTick = System.currentTimeMillis();
            boolean b = false;
            if (this.moveDown) {
                this.textY -= this.velocity;
                final int n = -this.textRowOffsets[this.textRowOffsets.length - 1] + (this.height - 6 - this.footer.getHeight());
                if (this.textY < n) {
                    this.textY = (short) n;
                }
                b = true;
            }
            else if (this.moveUp) {
                // Scrolling up stops at 0, the start of the text.
                this.textY += this.velocity;
                if (this.textY > 0) {
                    this.textY = 0;
                }
                b = true;
            }
            if (b) {
                this.repaint();
                this.serviceRepaints();
            }
        }
    }

    /**
     * The application loop on the worker thread. Each pass does the current screen's timed work,
     * repaints if more than 66 ms have passed, then handles at most one key event. After the loop,
     * resources are freed and the MIDlet is told to quit.
     */
    public final void run() {
        this.changeState((byte) 0);
        while (!this.finished) {
            switch (this.state) {
                case 0: {
                    // The splash shows for 2000 ms, then the main menu.
                    if (System.currentTimeMillis() - this.menuIdleTime > 2000L) {
                        this.changeState((byte) 1);
                        this.frame = 0;
                    }
                    break;
                }
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 11:
                case 12:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24: {
                    if (this.nextState != -1) {
                        // The pending screen is entered once the clock is past the end of the
                        // blink.
                        if (System.currentTimeMillis() - this.arrowsTime > 0L) {
                            this.changeState(this.nextState);
                        }
                    }
                    else {
                        // frame leaves 0 a millisecond after entry, which lets drawMenuItems and
                        // keyPressed act on screens 1 and 2.
                        if (this.frame == 0 && System.currentTimeMillis() - this.enterTime > 1L) {
                            ++this.frame;
                        }
                        // short blink of the chosen item before the selection is applied
                        if (this.selected && System.currentTimeMillis() - this.blinkTime > 1L) {
                            // Each tick more than 1 ms after the last one counts. At the fourth
                            // tick the blink ends and advanceState acts on the item.
                            ++this.blinkTicks;
                            if (this.blinkTicks % 2 == 0) {
                                ++this.blinkCount;
                            }
                            if (this.blinkTicks == 4) {
                                this.selected = false;
                                this.blinkTicks = 0;
                                this.arrowsTime = System.currentTimeMillis();
                                this.blinkCount = 0;
                                this.advanceState();
                            }
                            this.blinkTime = System.currentTimeMillis();
                        }
                    }
                    // A kept game still receives update calls while the menus are shown.
                    if (this.game != null) {
                        this.game.update();
                    }
                    break;
                }
                case 9: {
                    this.game.update();
                    if (this.game.confirmed) {
                        if (this.sessionMode) {
                            // In a session the variant is marked as shown, and the game's score is
                            // added to the total for its subtitleId: 15 to memory, 20 to reaction,
                            // 85 to arithmetic.
                            this.shownGames[this.game.getVariant()] = true;
                            final int scoreSum = this.game.getScoreSum();
                            switch (this.game.subtitleId) {
                                case 15: {
                                    this.memoryScore += scoreSum;
                                    break;
                                }
                                case 20: {
                                    this.reactionScore += scoreSum;
                                    break;
                                }
                                case 85: {
                                    this.arithScore += scoreSum;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // The next round id is taken before this game is released, because
                            // nextRound reads its skipped flag.
                            this.currentGameId = this.nextRound();
                            this.game.release();
                            this.game = null;
                            if (this.currentGameId != -1) {
                                // The next game is built here. If nextRound switched to screen 25,
                                // the later changeState(9) releases this one and builds another.
                                this.game = this.createGame(this.currentGameId);
                            }
                        }
                        else {
                            this.game.release();
                            this.game = null;
                            // Practice returns to the category menu 7.
                            this.changeState((byte) 7);
                        }
                    }
                    // A paused game is kept, and the player is saved for resuming through screen
                    // 18.
                    if (this.game != null && this.game.isPaused()) {
                        this.savedPlayerIndex = this.selIndex;
                        this.savedPlayerName = this.playerName;
                        this.returnToMenu();
                        break;
                    }
                    // In a session, no game and no next id means the session has ended; screen 25
                    // shows the closing message set by nextRound.
                    if (this.game == null && this.currentGameId == -1 && this.sessionMode) {
                        this.changeState((byte) 25);
                    }
                    break;
                }
                case 13: {
                    this.updateScrollDown();
                    break;
                }
                case 14: {
                    this.updateTyping();
                    break;
                }
                case 28: {
                    this.updateScrollUp();
                    break;
                }
                default: {
                    break;
                }
            }
            // Periodic repaint for animation, at most about fifteen per second from here.
            if (System.currentTimeMillis() - this.time > 66L) {
                this.time = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
            }
            // Handles one queued key event per pass.
            this.pollInput();
        }
        // Progress is saved or reset inside releaseResources. The cast needs the MIDlet to be a
        // BrainMIDlet.
        this.releaseResources();
        ((BrainMIDlet) this.midlet).quit();
        this.thread = null;
    }

    /**
     * Scroll screens 13 and 28. Up and down start scrolling on press and stop it on release. Fire,
     * key 5 or the right key go back to the info menu, and the left key to the main menu, on a
     * press only: the release of the key that opened the screen must not close it.
     */
    private void handleScrollKey(final int eventType, final int keyCode, final int gameAction) {
        boolean up = false;
        boolean down = false;
        // Presses and releases map keys 2, 8, up and down the same way; eventType then decides
        // whether scrolling starts or stops.
        if (eventType == 1) {
            switch (keyCode) {
                case KEY_NUM2: {
                    up = true;
                    break;
                }
                case KEY_NUM8: {
                    down = true;
                    break;
                }
                default: {
                    switch (this.getGameAction(keyCode)) {
                        case UP: {
                            up = true;
                            break;
                        }
                        case DOWN: {
                            down = true;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
        else {
            switch (keyCode) {
                case KEY_NUM2: {
                    up = true;
                    break;
                }
                case KEY_NUM8: {
                    down = true;
                    break;
                }
                default: {
                    switch (this.getGameAction(keyCode)) {
                        case UP: {
                            up = true;
                            break;
                        }
                        case DOWN: {
                            down = true;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
        boolean handled = false;
        if (eventType != 1 || gameAction != FIRE && keyCode != KEY_NUM5 && !MathUtil.isRightKey(keyCode, gameAction)) {
            if (eventType == 1 && MathUtil.isLeftKey(keyCode, gameAction)) {
                this.returnToMenu();
                handled = true;
            }
        }
        else {
            this.changeState((byte) 11);
            // Highlights, on screen 11, the item that opened this screen.
            this.menuOptionIndex = this.lastMenuIndex;
            handled = true;
        }
        if (!handled) {
            if (up) {
                if (eventType == 1) {
                    this.moveUp = true;
                    return;
                }
                this.moveUp = false;
                return;
            }
            if (down) {
                // moveDown is set on a press and cleared on a release.
                this.moveDown = eventType == 1;
            }
        }
    }

    /**
     * Highlights the main-menu item that leads back to the area being left: 2 from the info
     * screens, 1 from the statistics screens, 0 otherwise.
     */
    private void returnToMenu() {
        switch (this.state) {
            case 11:
            case 13:
            case 14:
            case 28: {
                this.lastMenuIndex = 2;
                break;
            }
            case 12:
            case 15:
            case 16:
            case 17: {
                this.lastMenuIndex = 1;
                break;
            }
            default: {
                this.lastMenuIndex = 0;
                break;
            }
        }
        this.changeState((byte) 1);
        // Set after changeState, because its menu setup resets menuOptionIndex to 0.
        this.menuOptionIndex = this.lastMenuIndex;
    }

    /**
     * Takes one event from keyQueue, or does nothing when it is empty, and hands it to the current
     * screen's handler. Slot 0 is the key code and slot 1 the type: 1 for press, 2 for release.
     */
    private void pollInput() {
        final int[] take;
        if ((take = this.keyQueue.take()) != null) {
            final int eventType = take[1];
            final int keyCode = take[0];
            final int gameAction = this.getGameAction(keyCode);
            switch (this.state) {
                case 1: {
                    this.handleMenuKey(eventType, keyCode, (byte) 4);
                    return;
                }
                case 2: {
                    this.handleMenuKey(eventType, keyCode, (byte) 3);
                    return;
                }
                case 3: {
                    if (eventType == 1) {
                        if (MathUtil.isLeftKey(keyCode, gameAction)) {
                            this.changeState((byte) 1);
                            // The left key cancels name entry and goes to the main menu with item
                            // 0.
                            this.menuOptionIndex = 0;
                            return;
                        }
                        // Fire counts only when it does not come from key 5, because key 5 types
                        // letters here.
                        if ((gameAction == FIRE && keyCode != KEY_NUM5) || MathUtil.isRightKey(keyCode, gameAction)) {
                            this.advanceState();
                            return;
                        }
                        // All other keys go to multi-tap entry in letter mode.
                        handleDigitKey(keyCode, gameAction, false);
                        return;
                    }
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    // Visible rows: all names when there are fewer than five, otherwise five.
                    this.handleListKey(eventType, keyCode, (byte) ((this.strNames.length < 5) ? this.strNames.length : 5));
                    return;
                }
                case 7: {
                    this.handleMenuKey(eventType, keyCode, (byte) 3);
                    return;
                }
                case 8: {
                    this.handleGridKey(eventType, keyCode);
                    return;
                }
                case 9: {
                    // The game receives both presses and releases.
                    this.game.dispatchKeyInput(eventType, keyCode, this.getGameAction(keyCode));
                    return;
                }
                case 10: {
                    if (eventType == 1) {
                        // On screen 10, key 5, fire or right starts the session, and left goes
                        // back.
                        if (keyCode != KEY_NUM5 && gameAction != FIRE && !MathUtil.isRightKey(keyCode, gameAction)) {
                            if (MathUtil.isLeftKey(keyCode, gameAction)) {
                                this.returnToMenu();
                                return;
                            }
                            break;
                        }
                        this.advanceState();
                        return;
                    }
                    break;
                }
                case 11: {
                    this.handleMenuKey(eventType, keyCode, (byte) 3);
                    return;
                }
                case 12: {
                    this.handleMenuKey(eventType, keyCode, (byte) 3);
                    return;
                }
                case 13:
                case 28: {
                    this.handleScrollKey(eventType, keyCode, gameAction);
                    return;
                }
                case 14: {
                    if (eventType == 1) {
                        this.handleActionKey(keyCode, gameAction);
                        return;
                    }
                    break;
                }
                case 15:
                case 16:
                case 17: {
                    if (eventType == 1) {
                        // Releases on these screens are ignored.
                        this.handleRankingKey(keyCode, gameAction);
                    }
                    break;
                }
                case 18: {
                    this.handleMenuKey(eventType, keyCode, (byte) 2);
                    return;
                }
                case 19:
                case 20: {
                    this.handleMenuKey(eventType, keyCode, (byte) 2);
                    return;
                }
                case 21: {
                    this.handleMenuKey(eventType, keyCode, (byte) 2);
                    return;
                }
                case 22: {
                    this.handleMenuKey(eventType, keyCode, (byte) 2);
                    return;
                }
                case 23: {
                    this.handleMenuKey(eventType, keyCode, (byte) 2);
                    return;
                }
                case 24: {
                    this.handleMenuKey(eventType, keyCode, (byte) 2);
                    return;
                }
                case 25: {
                    // Screen 25 goes on only on a press of key 5, fire or right.
                    if (eventType == 1 && (gameAction == FIRE || keyCode == KEY_NUM5 || MathUtil.isRightKey(keyCode, gameAction))) {
                        this.advanceState();
                        return;
                    }
                    break;
                }
                case 27: {
                    // Screen 27 returns to the main menu on key 5, fire or right.
                    if (eventType == 1 && (keyCode == KEY_NUM5 || gameAction == FIRE || MathUtil.isRightKey(keyCode, gameAction))) {
                        this.returnToMenu();
                        return;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Presses on screen 14: key 5, fire or right go back to the info menu with the item that
     * opened this screen highlighted, and left goes to the main menu. Other keys are ignored.
     */
    private void handleActionKey(final int keyCode, final int gameAction) {
        if (gameAction != FIRE && keyCode != KEY_NUM5 && !MathUtil.isRightKey(keyCode, gameAction)) {
            if (MathUtil.isLeftKey(keyCode, gameAction)) {
                this.returnToMenu();
            }
            return;
        }
        this.changeState((byte) 11);
        this.menuOptionIndex = this.lastMenuIndex;
    }

    /**
     * Presses on screens 15 to 17. Left goes to the main menu; key 5, fire or right go back to the
     * statistics menu 12. On the two charts, key 4 or LEFT and key 6 or RIGHT step to the previous
     * or next player and reload that player's data.
     */
    private void handleRankingKey(final int keyCode, final int gameAction) {
        if (MathUtil.isLeftKey(keyCode, gameAction)) {
            this.returnToMenu();
            return;
        }
        if (!MathUtil.isRightKey(keyCode, gameAction) && gameAction != FIRE && keyCode != KEY_NUM5) {
            if (this.state != 17) {
                boolean b = false;
                if (gameAction != LEFT && keyCode != KEY_NUM4) {
                    if ((gameAction == RIGHT || keyCode == KEY_NUM6) && this.selIndex < this.strNames.length - 1) {
                        ++this.selIndex;
                        b = true;
                    }
                }
                else if (this.selIndex > 0) {
                    --this.selIndex;
                    b = true;
                }
                if (b) {
                    // The record calls take selIndex + 1 as the player number.
                    this.playerName = this.strNames[this.selIndex];
                    if (this.state == 16) {
                        this.areaTotals = GameData.getRecords2(this.selIndex + 1);
                        return;
                    }
                    if (this.state == 15) {
                        this.sessionTotals = GameData.getRecords(this.selIndex + 1);
                        this.chartStep = MathUtil.maxOf(this.sessionTotals);
                        // round the chart scale up to a multiple of 50 per grid step
                        int scale;
                        for (scale = 1; 6 * scale * 50 < this.chartStep; scale++) {}
                        // A highest total of 700 fails the test at scales 1 and 2 (300, 600) and
                        // stops at 3, so chartStep is 150 and the top label reads 900.
                        this.chartStep = 50 * scale;
                        return;
                    }
                }
            }
            return;
        }
        this.changeState((byte) 12);
        this.menuOptionIndex = this.lastMenuIndex;
    }

    /**
     * Multi-tap text entry into typedBuf. With b true, keys 0 and 1 also type characters. With b
     * false, key 0 deletes the last character, key 1 does nothing, and each key cycles over all
     * but the last character of its BrainTables.keyChars row. The LEFT game action deletes in both
     * modes; other keys are ignored.
     */
    public static void handleDigitKey(final int keyCode, final int gameAction, final boolean b) {
        int digit = -1;
        switch (keyCode) {
            case KEY_NUM0: {
                if (b) {
                    digit = 0;
                    break;
                }
                // Deleting lowers the index and truncates typedBuf; at -1 the buffer is empty and
                // nothing happens.
                if (keyBufferIndex != -1) {
                    --keyBufferIndex;
                    typedBuf.setLength(keyBufferIndex + 1);
                    keyBufferPos = 0;
                    keyBufferChar = 0;
                }
                break;
            }
            case KEY_NUM1: {
                if (b) {
                    digit = 1;
                }
                break;
            }
            case KEY_NUM2: {
                digit = 2;
                break;
            }
            case KEY_NUM3: {
                digit = 3;
                break;
            }
            case KEY_NUM4: {
                digit = 4;
                break;
            }
            case KEY_NUM5: {
                digit = 5;
                break;
            }
            case KEY_NUM6: {
                digit = 6;
                break;
            }
            case KEY_NUM7: {
                digit = 7;
                break;
            }
            case KEY_NUM8: {
                digit = 8;
                break;
            }
            case KEY_NUM9: {
                digit = 9;
                break;
            }
            default: {
                switch (gameAction) {
                    case LEFT: {
                        if (keyBufferIndex != -1) {
                            --keyBufferIndex;
                            typedBuf.setLength(keyBufferIndex + 1);
                            keyBufferPos = 0;
                            keyBufferChar = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
        }
        // a full buffer takes only the key of its last character
        if (digit != -1 && (keyBufferIndex < maxDigits - 1 || digit == keyBufferChar)) {
            // a new key or a pause starts the next character, otherwise the current one cycles
            if (keyBufferIndex < maxDigits - 1 && (digit != keyBufferChar || System.currentTimeMillis() - lastKeyTime > 800L)) {
                // With maxDigits 7, indices 0 to 6 are filled. At 6 a different key is ignored,
                // and the same key keeps cycling the last character.
                ++keyBufferIndex;
                // The buffer grows one slot for the new character; a deletion truncated it, so
                // this refills it.
                if (typedBuf.length() < keyBufferIndex + 1) {
                    typedBuf.setLength(keyBufferIndex + 1);
                }
                keyBufferPos = 0;
                keyBufferChar = (byte) digit;
            }
            else {
                ++keyBufferPos;
                int n3 = BrainTables.keyChars[keyBufferChar].length;
                if (!b) {
                    --n3;
                }
                // In letter mode a row of four characters cycles positions 0, 1, 2 and back to 0.
                if (keyBufferPos == n3) {
                    keyBufferPos = 0;
                }
            }
            // The current slot shows the key's character at keyBufferPos, replacing the earlier
            // one when cycling.
            typedBuf.setCharAt(keyBufferIndex, BrainTables.keyChars[keyBufferChar][keyBufferPos]);
            // Starts the 800 ms window for cycling.
            lastKeyTime = System.currentTimeMillis();
        }
    }

    /**
     * Leaves the current state, then sets up the new one. The first switch drops what the old
     * state loaded, and MathUtil.collectGarbage runs on every change.
     */
    private void changeState(final byte b) {
        // release what the state being left used
        switch (this.state) {
            case 0: {
                this.splash = null;
                break;
            }
            case 4:
            case 5: {
                this.strNames = null;
                break;
            }
            case 13:
            case 14:
            case 28: {
                this.textRowOffsets = null;
                this.moveDown = false;
                this.moveUp = false;
                break;
            }
            // No break here: leaving screen 16 also runs the screen 15 cleanup below, so
            // chartImage, sessionTotals, signSprite and strNames are dropped for both charts.
            case 16: {
                if (this.barSprite != null) {
                    this.barSprite.release();
                    this.barSprite = null;
                }
                if (this.signSprite != null) {
                    this.signSprite.release();
                    this.signSprite = null;
                }
                this.strNames = null;
                this.areaTotals = null;
            }
            case 15: {
                this.chartImage = null;
                this.sessionTotals = null;
                if (this.signSprite != null) {
                    this.signSprite.release();
                    this.signSprite = null;
                }
                this.strNames = null;
                break;
            }
            case 17: {
                this.records = null;
                break;
            }
            default: {
                break;
            }
        }
        MathUtil.collectGarbage();
        // previous lets the setup tell where the change came from: the splash for screen 1, screen
        // 8 for screen 9.
        final byte previous = this.state;
        this.state = b;
        // Cases that end with a plain break fall out of the switch and run the professor setup
        // below. Cases that use break setup skip it and keep menuOptionIndex, frame and enterTime
        // as they are.
        setup: {
            switch (b) {
                case 0: {
                    try {
                        this.splash = Image.createImage("/renrolia.png");
                        this.menuIdleTime = System.currentTimeMillis();
                    }
                    catch (IOException ex4) {
                    }
                    break setup;
                }
                case 1: {
                    // The footer is loaded once, when the splash is left.
                    if (previous == 0) {
                        try {
                            this.footer = Image.createImage("/bgmenu.png");
                        }
                        catch (Exception ex5) {}
                    }
                    try {
                        // On the main menu no chart or player is chosen.
                        this.chartState = -1;
                        this.playerName = null;
                        // The board image is loaded once and kept for the whole run.
                        if (this.bg == null) {
                            this.bg = Image.createImage("/pizarra.png");
                        }
                    }
                    catch (Exception ex6) {}
                    if (previous == 0) {
                        this.splash = null;
                        // On first entry a saved session is reloaded: sessionMode is set and the
                        // next round id prepared, so main-menu item 0 leads to the resume menu.
                        if (this.gameData.loadGame(this)) {
                            this.sessionMode = true;
                            this.currentGameId = this.nextRound();
                        }
                    }
                    break;
                }
                case 2:
                case 7:
                case 8:
                case 11:
                case 12:
                case 18:
                case 19:
                case 20:
                case 22:
                case 23:
                case 24: {
                    break;
                }
                case 3: {
                    // Name entry starts with an empty buffer of up to 7 characters.
                    this.frame = 0;
                    typedBuf.setLength(0);
                    keyBufferPos = 0;
                    keyBufferIndex = -1;
                    keyBufferChar = 0;
                    maxDigits = 7;
                    break setup;
                }
                case 4:
                case 5:
                case 6: {
                    // Lists start at the first name, with the names loaded fresh.
                    this.listOffset = 0;
                    this.menuOptionIndex = 0;
                    this.strNames = GameData.getNames();
                    break setup;
                }
                case 9: {
                    // The professor is freed before the game screen is built.
                    if (this.professor != null) {
                        this.professor.release();
                        this.professor = null;
                    }
                    MathUtil.collectGarbage();
                    // A kept game whose state field is 6 resumes with the player saved at the
                    // pause.
                    if (this.game != null && this.game.state == 6) {
                        this.selIndex = this.savedPlayerIndex;
                        this.playerName = this.savedPlayerName;
                        this.game.resume();
                        break setup;
                    }
                    // A new game is created unless a paused one was resumed above. Entries other
                    // than from screen 8 also get a fresh shownGames. After the between-phase
                    // message, the game run() created for the new phase is released first.
                    if (this.game != null) {
                        this.game.release();
                    }
                    this.game = this.createGame(this.currentGameId);
                    // menuOptionIndex still holds the row picked on screen 8, because this case
                    // leaves through break setup and never reaches the reset below. The level is
                    // firstLevel plus that row, e.g. firstLevel 1 and the third row give 3.
                    if (previous == 8) {
                        this.game.setLevel((byte) (this.firstLevel + this.menuOptionIndex));
                        break setup;
                    }
                    this.shownGames = new boolean[6];
                    break setup;
                }
                case 10: {
                    // Greeting: message 25 with the player's name, and zeroed scores and counters
                    // for the new session.
                    this.frame = 0;
                    this.messageId = 25;
                    this.resetGameData();
                    break setup;
                }
                case 13: {
                    // Screen 13 measures entries 52 to 65 and scrolls 10 pixels every 50 ms.
                    this.buildLineOffsets(52, 65);
                    this.velocity = 10;
                    this.scrollDelay = 50L;
                    break setup;
                }
                case 14: {
                    // Starts with the opening text shown.
                    this.textRowIndex = -1;
                    this.lastTick = System.currentTimeMillis();
                    this.textRevealed = true;
                    this.revealedChars = 0;
                    this.textArrayIndexStart = 0;
                    this.scrollDone = false;
                    break setup;
                }
                // No break here: entering screen 16 also runs the screen 15 setup below, which
                // loads signSprite and the chart image. The sessionTotals scale block there is
                // guarded by state == 15, so it is skipped for this screen.
                case 16: {
                    if (this.professor != null) {
                        this.professor.release();
                        this.professor = null;
                    }
                    MathUtil.collectGarbage();
                    this.initBar();
                    // Bar totals for player number selIndex + 1.
                    this.areaTotals = GameData.getRecords2(this.selIndex + 1);
                }
                case 15: {
                    if (this.professor != null) {
                        this.professor.release();
                        this.professor = null;
                    }
                    MathUtil.collectGarbage();
                    this.initSign();
                    if (this.state == 15) {
                        // Session totals for the line chart, with the grid step rounded up below.
                        this.sessionTotals = GameData.getRecords(this.selIndex + 1);
                        this.sessionTotals = GameData.getRecords(this.selIndex + 1);
                        this.chartStep = MathUtil.maxOf(this.sessionTotals);
                        int scale;
                        // Same rule as in handleRankingKey. chartStep ends up as the value of one
                        // grid step, a multiple of 50.
                        for (scale = 1; 6 * scale * 50 < this.chartStep; scale++) {}
                        this.chartStep = 50 * scale;
                    }
                    try {
                        // A failed load leaves chartImage null, so only the sign sprite is drawn.
                        this.chartImage = Image.createImage("/grafica.png");
                    }
                    catch (Exception ex3) {
                    }
                    break setup;
                }
                case 17: {
                    if (this.professor != null) {
                        this.professor.release();
                        this.professor = null;
                    }
                    MathUtil.collectGarbage();
                    break setup;
                }
                case 21: {
                    // Mode menu: no session record yet. The professor and its message are left as
                    // they are.
                    this.shownGames = null;
                    this.frame = 0;
                    this.enterTime = System.currentTimeMillis();
                    this.menuOptionIndex = 0;
                    break setup;
                }
                case 28: {
                    this.buildLineOffsets(124, 128);
                    this.velocity = 10;
                    this.scrollDelay = 50L;
                    break setup;
                }
                default: {
                    break setup;
                }
            }
            // menu screens show the professor and start with the first item
            this.initProfessor();
            this.frame = 0;
            this.enterTime = System.currentTimeMillis();
            this.menuOptionIndex = 0;
        }
        // Any pending change is dropped once the new screen is set up.
        this.nextState = -1;
    }

    /**
     * Start of a session: phase 1 with roundIndex -1, so the first nextRound call returns row 0 of
     * schedule[0].
     */
    private void resetGameData() {
        this.arithScore = 0;
        this.memoryScore = 0;
        this.reactionScore = 0;
        this.phase = 1;
        this.roundIndex = -1;
        this.correctCount = 0;
    }

    /**
     * Centres the footer image at the bottom, with entry 66 in its left quarter and 67 in its
     * right quarter; screens 25 and 27 leave out entry 66. Width 128 and a 16-pixel footer put the
     * labels at y 112 in boxes 32 wide, the right one from x 96.
     */
    private void drawFooter(final Graphics graphics) {
        final int n = this.width / 2 - this.footer.getWidth() / 2;
        final int n2 = this.height - this.footer.getHeight();
        Painter.drawClipped(graphics, this.footer, 0, 0, n, n2, this.footer.getWidth(), this.footer.getHeight());
        if (this.state != 25 && this.state != 27) {
            drawWrappedText(graphics, this.painter, this.text.get(66), 0, n2, this.width / 4, null, this.smallFont, true, true, -1);
        }
        drawWrappedText(graphics, this.painter, this.text.get(67), this.width * 3 / 4, n2, this.width / 4, null, this.smallFont, true, true, -1);
    }

    /**
     * Word-wraps text into a box width wide starting at (x, y) and returns the y just below the
     * last line; e.g. three lines of a 12-pixel font from y 10 return 46. With graphics null
     * nothing is drawn and only the height is measured. centered centres each line. useFont
     * selects the lcdui Font; otherwise bitmapFont is used and must be non-null. color applies only
     * on the Font path.
     */
    public static int drawWrappedText(final Graphics graphics, final Painter painter, final String text, final int x, final int y, final int width, final BitmapFont bitmapFont, final Font font, final boolean centered, final boolean useFont, final int color) {
        if (graphics != null && useFont) {
            graphics.setFont(font);
            graphics.setColor(color);
        }
        // Line height comes from the Font, or from charHeight of the bitmap font.
        final int lineHeight = useFont ? font.getHeight() : bitmapFont.charHeight;
        int penX = x;
        int lineY = y;
        final int length = text.length();
        // sharedStringBuffer collects the current word, lineBuffer the current line
        sharedStringBuffer.setLength(0);
        lineBuffer.setLength(0);
        for (int i = 0; i < length; i++) {
            boolean inWord;
            // Collects characters up to the next space or the end of the text; inWord ends false
            // only when a space was read.
            do {
                final char c = text.charAt(i++);
                if (inWord = c != ' ') {
                    sharedStringBuffer.append(c);
                }
            } while (inWord && i < length);
            if (sharedStringBuffer.length() > 0) {
                final String word = sharedStringBuffer.toString();
                final int wordWidth = useFont ? font.stringWidth(word) : bitmapFont.stringWidth(word);
                // A word that does not fit ends the current line first. A word wider than the box
                // still goes on its own line and runs past the edge.
                if (penX + wordWidth > x + width) {
                    penX = x;
                    int lineX = x;
                    int anchor = 0;
                    // trim drops the trailing space added after the previous word.
                    final String line = lineBuffer.toString().trim();
                    if (centered) {
                        if (useFont) {
                            lineX = x + width / 2;
                            // Centred Font lines are anchored at their bottom, so they are drawn
                            // at lineY + lineHeight, the bottom of the row.
                            anchor = Graphics.HCENTER | Graphics.BOTTOM;
                        }
                        else {
                            final int lineWidth = bitmapFont.stringWidth(line);
                            lineX = width / 2 + x - (lineWidth >> 1);
                        }
                    }
                    if (graphics != null) {
                        if (useFont) {
                            graphics.drawString(line, lineX, lineY + lineHeight, anchor);
                        }
                        else {
                            // The bitmap path draws from the line's top and centres the line by
                            // measuring it.
                            bitmapFont.drawText(graphics, painter, lineX, lineY, line);
                        }
                    }
                    lineY += lineHeight;
                    lineBuffer.setLength(0);
                }
                lineBuffer.append((Object) sharedStringBuffer);
                penX += wordWidth;
            }
            if (!inWord) {
                // A space that would not fit also ends the line.
                final int spaceWidth = useFont ? font.charWidth(' ') : bitmapFont.charWidth;
                if (penX + spaceWidth > x + width) {
                    penX = x;
                    int lineX = x;
                    int anchor = 0;
                    final String line = lineBuffer.toString();
                    if (centered) {
                        if (useFont) {
                            lineX = x + width / 2;
                            anchor = Graphics.HCENTER | Graphics.BOTTOM;
                        }
                        else {
                            final int lineWidth = bitmapFont.stringWidth(line);
                            lineX = width / 2 + x - (lineWidth >> 1);
                        }
                    }
                    if (graphics != null) {
                        if (useFont) {
                            graphics.drawString(line, lineX, lineY + lineHeight, anchor);
                        }
                        else {
                            bitmapFont.drawText(graphics, painter, lineX, lineY, line);
                        }
                    }
                    lineY += lineHeight;
                    lineBuffer.setLength(0);
                }
                // Spaces at the start of a line are dropped, so wrapped lines do not begin with a
                // space.
                if (penX != x) {
                    penX += spaceWidth;
                    lineBuffer.append(' ');
                }
                // The inner loop has already stepped past the space. Undoing that step lets the
                // for loop'text i++ land on the next character.
                --i;
            }
            sharedStringBuffer.setLength(0);
        }
        // The last, unfinished line is always drawn and counted, even for an empty text, so the
        // result is at least y + one line height.
        int lastX = x;
        int lastAnchor = 0;
        final String lastLine = lineBuffer.toString();
        if (centered) {
            if (useFont) {
                lastAnchor = Graphics.HCENTER | Graphics.BOTTOM;
                lastX = x + width / 2;
            }
            else {
                final int lineWidth = bitmapFont.stringWidth(lastLine);
                lastX = width / 2 + x - (lineWidth >> 1);
            }
        }
        if (graphics != null) {
            if (useFont) {
                graphics.drawString(lastLine, lastX, lineY + lineHeight, lastAnchor);
            }
            else {
                bitmapFont.drawText(graphics, painter, lastX, lineY, lastLine);
            }
        }
        return lineY + lineHeight;
    }

    /**
     * On screens 1 and 2, presses are dropped during the selection blink and while frame is still
     * 0; on other screens presses are queued. Releases go straight to the queue.
     */
    public final void keyPressed(final int keyCode) {
        if (this.state != 1 && this.state != 2 || !this.selected && this.frame != 0) {
            this.keyQueue.add(keyCode, 1);
        }
    }

    public final void keyReleased(final int keyCode) {
        this.keyQueue.add(keyCode, 2);
    }

    /**
     * Clears the entry buffer and sets its capacity, as changeState does for name entry; typedBuf
     * must still exist.
     */
    public static void setKeyBufferMode(final byte maxDigits) {
        typedBuf.setLength(0);
        keyBufferPos = 0;
        keyBufferIndex = -1;
        keyBufferChar = 0;
        BrainCanvas.maxDigits = maxDigits;
    }

    /**
     * Returns Integer.MIN_VALUE when the platform throws for a key code. That value equals none of
     * the game action constants, so unmapped keys fall to the default cases.
     */
    public final int getGameAction(final int keyCode) {
        int gameAction = Integer.MIN_VALUE;
        try {
            gameAction = super.getGameAction(keyCode);
        }
        catch (Exception ex) {
        }
        return gameAction;
    }

    /**
     * Builds the game for ids 0 to 5, passing the shared texts, fonts, board and roundIndex + 1;
     * other ids give null. The game's level is set to phase here, and screen 9 sets it again when
     * entered from screen 8.
     */
    private GameScreen createGame(final int b) {
        GameScreen game = null;
        switch (b) {
            case 0: {
                game = new QuizScreen(this.text, (byte) 3, (byte) (this.roundIndex + 1), this.bg, null, null, null, null, this.smallFont, this.defaultFont, this, (short) 131);
                break;
            }
            case 1: {
                game = new WordScrambleScreen(this.text, (byte) 1, (byte) (this.roundIndex + 1), this.bg, null, null, null, null, this.smallFont, this.defaultFont, this, (short) 130);
                break;
            }
            case 2: {
                game = new MemoryScreen(this.text, (byte) 1, (byte) (this.roundIndex + 1), this.bg, null, null, null, null, this.smallFont, this.defaultFont, this, (short) 132);
                break;
            }
            case 3: {
                game = new LetterMemoryScreen(this.text, (byte) 3, (byte) (this.roundIndex + 1), this.bg, null, null, null, null, this.smallFont, this.defaultFont, this, (short) 134);
                break;
            }
            case 4: {
                game = new MathPuzzleScreen(this.text, (byte) 1, (byte) (this.roundIndex + 1), this.bg, null, null, null, null, this.smallFont, this.defaultFont, this, (short) 135);
                break;
            }
            case 5: {
                game = new CalcPuzzleScreen(this.text, (byte) 3, (byte) (this.roundIndex + 1), this.bg, null, null, null, null, this.smallFont, this.defaultFont, this, (short) 137);
                break;
            }
            default: {
                break;
            }
        }
        if (game != null) {
            game.setLevel(this.phase);
        }
        return game;
    }

    /**
     * Steps through BrainTables.schedule. roundIndex walks the rows of schedule[phase - 1], and
     * going past the last row ends the phase. Returns the game id of the new round, or -1 when the
     * session is over, with messageId set to the closing message.
     */
    private byte nextRound() {
        // A skipped flag on the finishing game counts toward correctCount; run calls this before
        // releasing that game so the flag can still be read.
        if (this.game != null && this.game.skipped) {
            ++this.correctCount;
        }
        ++this.roundIndex;
        if (this.roundIndex >= BrainTables.schedule[this.phase - 1].length) {
            ++this.phase;
            // If phase 1 ends with correctCount 2, phase becomes 2 and the session ends with
            // message 114. With 0, message 117 appears on screen 25 and row 0 of phase 2 is
            // returned. A count of 1 ends the session only when entering phase 3.
            if (this.correctCount > 1 || (this.correctCount == 1 && this.phase == 3)) {
                this.messageId = (short) (112 + this.phase);
                this.shownGames = null;
                return -1;
            }
            this.messageId = (short) (115 + this.phase);
            this.roundIndex = 0;
            this.correctCount = 0;
            // Running out of phases also ends the session, with the 115 + phase message already
            // set.
            if (this.phase > BrainTables.schedule.length) {
                this.shownGames = null;
                return -1;
            }
            this.changeState((byte) 25);
        }
        return BrainTables.schedule[this.phase - 1][this.roundIndex][0];
    }

    /**
     * Practice allows every game. In a session only variants not yet marked in shownGames are
     * allowed, so shownGames must then be non-null.
     */
    public final boolean isGameAvailable(final byte b) {
        return !this.sessionMode || !this.shownGames[b];
    }

    // rethrows any exception unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the Throwable is thrown as it is, and the declared
        // return value is never produced.
        throw (T) thrown;
    }
}
