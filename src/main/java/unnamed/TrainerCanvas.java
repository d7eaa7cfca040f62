/*
 * Runs the whole trainer as one screen driven by a byte state machine: the thread in run() loops,
 * advancing each state's timers, handling at most one queued key event and repainting about every
 * 66 ms. paint() switches on the same state to draw menus, scrolling texts, charts or the current
 * activity. keyPressed and keyReleased only queue events; pollKeyEvents sends them to per-state
 * handlers, and a confirmed menu entry blinks for a few ticks before processState picks nextState.
 * setState frees what the old state held and sets up the new one. Level runs chain activities
 * through getNextLevel, add to three score totals and store them when the run ends.
 */
package unnamed;

import com.renrolia.games.brain.BrainMIDlet;
import com.renrolia.games.common.midp10.Painter;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas runs itself as the Runnable of its own game thread and receives its two soft-key
 * commands through commandAction.
 */
public final class TrainerCanvas extends Canvas implements Runnable, CommandListener
{
	// STATES
	private static final byte STATE_LOGO = 0;
	/**
	 * State codes are compared only with each other and are never used as array indexes, so the
	 * gap after STATE_LEVEL_FINISHED does no harm.
	 */
	private static final byte STATE_MAIN_MENU = 1;
	private static final byte STATE_USER_MENU = 2;
	private static final byte STATE_NEW_USER = 3;
	private static final byte STATE_SELECT_USER = 4;
	private static final byte STATE_DELETE_USER = 5;
	private static final byte STATE_STATS_USER = 6;
	private static final byte STATE_GROUP_MENU = 7;
	private static final byte STATE_LEVEL_SELECT = 8;
	private static final byte STATE_ACTIVITY = 9;
	private static final byte STATE_USER_READY = 10;
	private static final byte STATE_HELP_MENU = 11;
	private static final byte STATE_STATS_MENU = 12;
	private static final byte STATE_HELP_TEXT = 13;
	private static final byte STATE_TYPED_TEXT = 14;
	private static final byte STATE_LINE_CHART = 15;
	private static final byte STATE_BAR_CHART = 16;
	private static final byte STATE_RANKINGS = 17;
	private static final byte STATE_CONTINUE_MENU = 18;
	private static final byte STATE_CONFIRM_DELETE = 19;
	private static final byte STATE_CONFIRM_NEW_GAME = 20;
	private static final byte STATE_MODE_MENU = 21;
	private static final byte STATE_PAIR_MENU_1 = 22;
	private static final byte STATE_PAIR_MENU_2 = 23;
	private static final byte STATE_PAIR_MENU_3 = 24;
	private static final byte STATE_LEVEL_FINISHED = 25;
	private static final byte STATE_FINAL_SCORE = 27;
	private static final byte STATE_INFO_TEXT = 28;
	
	/**
	 * Shared scratch buffer for building strings. _paint clears it on entry, so every caller turns
	 * it into a String before handing the text to _paint or to buildWindow.
	 */
	private static StringBuffer BUFFER = new StringBuffer();
	/**
	 * Holds the line that _paint is assembling until the line is flushed to the screen.
	 */
	private static StringBuffer LINEBUFFER = new StringBuffer();
	
	private Painter painter;
	public Thread thread;
	private boolean stopped;
	private long lastPaintedAt;
	private KeyQueue keyQueue;
	/**
	 * Starts at -1 so that the first setState call finds no old state to tear down.
	 */
	private byte state = -1;
	/**
	 * Target state waiting for the run loop to apply it. -1 means none is pending, and setState
	 * always puts it back to -1.
	 */
	private byte nextState;
	private MIDlet midlet;
	public short level;
	private short screenWidth;
	private short screenHeight;
	private TextTable textTable;
	/**
	 * Vertical offset added to scrolling help text. scrollStep keeps it at or below 0, and it
	 * grows more negative as the text moves up.
	 */
	private short scrollOffset;
	private long timerTick;
	private boolean moveUp;
	private boolean moveDown;
	private byte pixelPertick;
	private long scrollTimerTick;
	/**
	 * Top y of each text line at offset 0, plus one last entry that holds the total height and is
	 * used as the scroll limit.
	 */
	private short[] yPositions;
	private Font fontMedium, fontSmall, fontLarge, fontItalic;
	/**
	 * -1 while the intro text is shown. After that it is a row of GameData.TYPING_TEXTS.
	 */
	private byte wordIndex;
	private boolean showingWord;
	/**
	 * Number of characters of the current sub-string revealed so far.
	 */
	private short displayedSubLength = 0;
	/**
	 * Offset of the sub-string being revealed, counted from the row's first sub-string id.
	 */
	private short wordInternalPos = 0;
	private boolean subWordDone = false;
	private Image titleSplash;
	private Image chartImage;
	private long splashTimeCount;
	private long changeTimeStamp;
	/**
	 * Stays 0 until the first loop tick after beginTime. Menus hide their entries, and keyPressed
	 * drops main or user menu presses, until it is set.
	 */
	private byte splashTimeStamp;
	private long beginTime;
	/**
	 * Goes up on every second tick of a confirm blink and is set back to 0 when the confirm ends.
	 */
	private byte splitTimeStampModulo2;
	/**
	 * Row to highlight again when the player goes back to a parent menu.
	 */
	private byte beventSelectionIndex;
	/**
	 * Highlighted row. In user lists it counts from cursorIndex, not from the start of the list.
	 */
	private byte selectionIndex;
	/**
	 * Time of the last confirm-blink tick. The run loop counts a tick whenever more than 1 ms has
	 * passed since then.
	 */
	private long keyHoldTime;
	private byte longKeyHoldCounter;
	/**
	 * True while a confirmed selection is blinking. processState runs once the blink ends.
	 */
	private boolean longKeyHold;
	
	/**
	 * Multi-tap text input state, shared through static fields so handleKeyboard and resetInput
	 * can be called without a canvas. inputPos is the index of the last written character, or -1
	 * when the buffer is empty.
	 */
	public static byte inputPos;
	public static byte repeatCount;
	public static byte lastDigit;
	public static long lastDigitPressTime;
	public static byte maxDigits;
	public static StringBuffer inputBuffer;
	
	private RecordStore recordStore;
	private String[] users;
	/**
	 * Index of the first user shown in the five-row list window.
	 */
	private byte cursorIndex;
	private HintCard currentActivity;
	/**
	 * Activity index handed to createActivity. -1 means no further question is pending.
	 */
	private byte activityIndex;
	/**
	 * Text id of the overlay message window. -1 hides the window.
	 */
	private short messageTextId;
	public String currentActivityUserName;
	/**
	 * Index of the selected user in the registered-user list. The record store methods receive it
	 * either as it is or plus one.
	 */
	public int currentActivityLevel;
	public String comebackUserName;
	public int comebackLevel;
	private byte comebackState;
	/**
	 * Points per stored entry for the line chart. An entry of -1 is skipped.
	 */
	private int[] chartScores;
	/**
	 * Values drawn as bars in the bar chart, each shown as its share of their sum.
	 */
	private long[] splitScores;
	/**
	 * Step of the line chart's y axis, always rounded up to a multiple of 50.
	 */
	private int maxScore;
	/**
	 * Rows of {1-based user number, score} from RecordStore.createRankings.
	 */
	private int[][] rankings;
	public byte currentLevel;
	public byte currentQuestion;
	public boolean hasErros;
	public int logicScore;
	public int timeScore;
	public int neverScore;
	/**
	 * True for a full level run started through the user menu, false for single-activity practice
	 * started through the group menu.
	 */
	private boolean playingLevels;
	/**
	 * First level number offered in level select. Every path shown here sets it to 1.
	 */
	private byte levelBase;
	private byte chosenActivity;
	public Sprite arrow;
	private Command startCommand;
	private Command cancelCommand;
	public boolean selectedPlay_activityDone;
	public boolean selected_cancelLevel;
	private short titleBottom;
	private int levelLastCompleteScore;
	/**
	 * One flag per activity kind (six entries) that has already been played in this run.
	 * isAvailable reads these flags.
	 */
	private boolean[] errors;
	
	
	/**
	 * Loads the painter class name, the text table, the fonts and both commands. Any failure,
	 * including a missing text file, is thrown again unchecked through rethrow, so the constructor
	 * declares no checked exception.
	 */
	public TrainerCanvas(MIDlet mmmm_midlet)
	{
		try
		{
			InputStream classFilesInputStream = getClass().getResourceAsStream("/classnames.properties");
			String[] classNames = new String[1];
			BUFFER.setLength(0);
			int read;
			// the painter class name is the first line of the file
			while((read = classFilesInputStream.read()) != -1)
			{
				// Carriage returns are dropped without being stored. The first line feed ends the
				// name, so both CRLF and LF files work.
				if(read != 10 && read != 13)
				{
					BUFFER.append((char)read);
					continue;
				}
				if(read != 13)
				{
					classNames[0] = BUFFER.toString();
					BUFFER.setLength(0);
					break;
				}
			}
			classFilesInputStream.close();
	
			keyQueue = new KeyQueue((short)5);
			midlet = mmmm_midlet;
			// The concrete Painter is picked by the resource file and built by reflection, so that
			// class needs a public no-argument constructor.
			painter = (Painter)Class.forName(classNames[0]).newInstance();
			// This runs before the text table is loaded, which is possible because the logo setup
			// only loads the splash image. run() calls setState(STATE_LOGO) again, which restarts
			// the splash timer.
			setState(STATE_LOGO);
			textTable = new TextTable();
			InputStream inputStream = getClass().getResourceAsStream("/textos.txt");
			if(!textTable.loadTextTable(inputStream, null, 300, 138))
				throw new Exception();
			try{inputStream.close();}catch(Exception e){}
			inputBuffer = new StringBuffer();
			recordStore = new RecordStore();
			fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			fontItalic = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
			// Both labels come from the text table, so the table has to be loaded before this
			// line.
			startCommand = new Command(textTable.getString(67), 1, 1);
			cancelCommand = new Command(textTable.getString(66), 1, 1);
			setCommandListener(this);
			// With no run in progress, the play entry of the main menu leads to the mode menu
			// instead of the continue menu.
			activityIndex = -1;
		} 
		catch (Throwable e) 
		{
			throw rethrow(e);
		}		
	}

	
	private void clearMessage()
	{		
		try{messageTextId = -1;}catch(Exception e){}
	}

	
	/**
	 * Draws a black 114x67 box centred on a screen whose size is given as x and y, then the
	 * wrapped, centred text inside it. On a 128x128 screen the box starts at (7, 31). setColor
	 * ignores the high byte, so 0xFF000000 paints black.
	 */
	private static void buildWindow(Graphics graphics, Painter painter, short x, short y, FontManager fontManager, Font font, String text)
	{
		short x1 = (short)(x/2 - 57);
		short y1 = (short)(y/2 - 33);
		graphics.setColor(0xFF000000);
		graphics.fillRect(x1, y1, 114, 67);
		// Text starts a little below the box top, by 9 minus a quarter of the font height. The
		// width is the box width, so long messages wrap inside it.
		_paint(graphics, painter, text, x1, (short)(y1 + (9 - font.getHeight()/4)), 114, fontManager, font, true, true, -1);
	}
	
	
	/**
	 * Measures text ids i to j with a null Graphics and stores each line's top y. For ids 52..65
	 * the array has 15 entries: 14 line tops, then the total height plus one extra line height. A
	 * missing text counts as one line.
	 */
	private void calculateHeight(int i, int j)
	{
		scrollOffset = 0;
		int k = fontSmall.getHeight();
		int l = scrollOffset;
		yPositions = new short[(j - i) + 2];
		for(int i1 = 0; i1 < (j - i) + 1; i1++)
		{
			yPositions[i1] = (short)l;
			
			String s = textTable.getString(i1 + i);
			if(s != null)
				l = _paint(null, null, s, 3, l, screenWidth - 6, null, fontSmall, false, true, -1);
			else
				l += k;
		}

		// The final entry sets how far the text may scroll. scrollStep clamps the offset to minus
		// this value plus the visible height.
		yPositions[yPositions.length - 1] = (short)(l + k);
	}
	
	
	/**
	 * Draws text ids i to j shifted by scrollOffset inside a clip area 3 px in from each edge. It
	 * stops as soon as a line starts below the screen.
	 */
	private void renderTitleScreen(Graphics graphics, int i, int j, boolean ifValid)
	{
		Font _font = graphics.getFont();
		graphics.setFont(fontSmall);
		int k = fontSmall.getHeight();
		int l = scrollOffset;
		graphics.setClip(3, 3, screenWidth - 6, screenHeight - 6);
		for(int i1 = i; i1 < j + 1; i1++)
		{
			// lines scrolled above the top are only measured
			Graphics _temp = (yPositions[(i1 - i) + 1] + scrollOffset > -k) ? graphics : null;
			String s = textTable.getString(i1);
			// Missing texts still use one line height, so positions here match those measured in
			// calculateHeight.
			if((l = (s != null) ? _paint(_temp, painter, s, 3, l, screenWidth - 6, null, fontSmall, ifValid, true, -1) : l + k) > screenHeight)
				break;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setFont(_font);
	}

	
	/**
	 * Draws the typing demo. It shows the intro text, or the current row's heading, from a quarter
	 * of the screen height down. Below the heading comes the first displayedSubLength characters
	 * of the current sub-string. The side margins are one italic line height each.
	 */
	private void printOnScreen(Graphics graphics, boolean flag)
	{
		int j = fontItalic.getHeight();
		int i = screenHeight/4;
		
		if(showingWord)
		{
			Font _font = fontItalic;
			String subString = null;
			if(wordIndex == -1)
				subString = textTable.getString(35);
			else
			{
				subString = textTable.getString(GameData.TYPING_TEXTS[wordIndex][0]);
			}
			
			i = _paint(graphics, painter, subString, j, i, screenWidth - 2*j, null, _font, flag, true, -1);
			if(wordIndex > -1)
			{
				short subStringIndex = GameData.TYPING_TEXTS[wordIndex][1]; 
				if(displayedSubLength > 0)
				{
					// The sub-string id is the row's first id plus wordInternalPos, and only the
					// part revealed so far is drawn.
					String s = textTable.getString(subStringIndex + wordInternalPos).substring(0, displayedSubLength);
					_paint(graphics, painter, s, j, i, screenWidth - 2*j, null, _font, flag, true, -1);
				}
			}
		}
	}

	
	public final void paint(Graphics graphics)
	{
		if(!stopped)
		{
			// Only the low 24 bits of the colour count, so the whole screen is cleared to the
			// green background first.
			graphics.setColor(0xFF3B6951);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			switch(state)
			{
				case STATE_LOGO:
					displaySplashScreen(graphics);
					break;
				case STATE_MAIN_MENU:
				case STATE_USER_MENU:
				case STATE_NEW_USER:
				case STATE_SELECT_USER:
				case STATE_DELETE_USER:
				case STATE_STATS_USER:
				case STATE_GROUP_MENU:
				case STATE_LEVEL_SELECT:
				case STATE_HELP_MENU:
				case STATE_STATS_MENU:
				case STATE_CONTINUE_MENU:
				case STATE_CONFIRM_DELETE:
				case STATE_CONFIRM_NEW_GAME:
				case STATE_MODE_MENU:
				case STATE_PAIR_MENU_1:
				case STATE_PAIR_MENU_2:
				case STATE_PAIR_MENU_3:
					renderMenu(graphics);
					break;
				case STATE_ACTIVITY:
					renderActivity(graphics);
					break;
				case STATE_USER_READY:
					renderTitle(graphics);
					// setState puts text 25 here, and buildWindow puts the user name in front of
					// it.
					buildWindow(graphics, painter, null, messageTextId, screenWidth, screenHeight, null, fontSmall, currentActivityUserName, textTable, null);
					break;
				case STATE_HELP_TEXT:
					renderTitleScreen(graphics, 52, 65, false);
					break;
				case STATE_TYPED_TEXT:
					printOnScreen(graphics, true);
					break;
				case STATE_LINE_CHART:
				case STATE_BAR_CHART:
					renderStatistics(graphics);
					break;
				case STATE_RANKINGS:
					renderRankings(graphics);
					break;
				case STATE_LEVEL_FINISHED:
					buildWindow(graphics, painter, null, messageTextId, screenWidth, screenHeight, null, fontSmall, currentActivityUserName, textTable, null);
					break;
				case STATE_FINAL_SCORE:
					// The score is padded with three spaces and sent as the suffix of the message
					// text. It is turned into a String before buildWindow clears BUFFER.
					BUFFER.setLength(0);
					BUFFER.append(' ').append(' ').append(' ').append(levelLastCompleteScore);
					buildWindow(graphics, painter, null, messageTextId, screenWidth, screenHeight, null, fontSmall, currentActivityUserName, textTable, BUFFER.toString());
					break;
				case STATE_INFO_TEXT:
					renderTitleScreenAlt(graphics, 124, 128, false);
					break;
				default:
					break;
			}
		}
	}

	
	/**
	 * Same layout as renderTitleScreen, used for the info text ids 124..128 that calculateHeight
	 * measured when this state was entered.
	 */
	private void renderTitleScreenAlt(Graphics graphics, int i, int j, boolean ifValid)
	{
		Font _font = graphics.getFont();
		graphics.setFont(fontSmall);
		int k = fontSmall.getHeight();
		int l = scrollOffset;
		graphics.setClip(3, 3, screenWidth - 6, screenHeight - 6);
		for(int i1 = i; i1 < j + 1; i1++)
		{
			Graphics _temp = (yPositions[(i1 - i) + 1] + scrollOffset > -k) ? graphics : null;
			String s = textTable.getString(i1);
			if((l = (s != null) ? _paint(_temp, painter, s, 3, l, screenWidth - 6, null, fontSmall, ifValid, true, -1) : l + k) > screenHeight)
				break;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setFont(_font);
	}

	
	/**
	 * Draws the chart heading, the user name in brackets, the chart image roughly centred
	 * vertically, the x labels and data, the y-axis scale, and arrows that show whether another
	 * user can be paged to.
	 */
	private void renderStatistics(Graphics graphics)
	{
		graphics.setColor(0xFFFFFF);
		if(chartImage != null)
		{
			BUFFER.setLength(0);
			if(state == STATE_LINE_CHART)
				BUFFER.append(textTable.getString(71));
			else if(state == STATE_BAR_CHART)
				BUFFER.append(textTable.getString(72));
			_paint(graphics, painter, BUFFER.toString(), 0, 0, screenWidth, null, fontSmall, true, true, -1);
			int y = 0 + fontSmall.getHeight();
			BUFFER.setLength(0);
			BUFFER.append('(').append(currentActivityUserName).append(')');
			_paint(graphics, painter, BUFFER.toString(), 0, y, screenWidth, null, fontSmall, true, true, -1);
			y += fontSmall.getHeight();
			int chartTop = screenHeight/2 - chartImage.getHeight()/2;
			int right;
			int shift;
			if(state == STATE_LINE_CHART)
			{
				// The line chart sits against the right edge, moved 9 px left. The bar chart is
				// placed relative to the middle of the screen, less half the image width plus half
				// a 'W'.
				right = screenWidth - chartImage.getWidth();
				shift = 9;
			}
			else
			{
				right = screenWidth/2;
				shift = (-fontSmall.charWidth('W') + chartImage.getWidth())/2;
			}
			int chartLeft = right - shift;
			int x = chartLeft;
			Painter.drawRegion(graphics, chartImage, 0, 0, x, chartTop, chartImage.getWidth(), chartImage.getHeight());
			x += 7;
			int labelY = chartTop + chartImage.getHeight();
			if(state == STATE_LINE_CHART)
			{
				// Day labels 1 to 9 are placed 9 px apart, matching the 9 px point spacing in
				// displayChart.
				for(int i1 = 1; i1 < 10; i1++)
				{
					BUFFER.setLength(0);
					BUFFER.append(i1);
					graphics.drawString(BUFFER.toString(), x, labelY, 20);
					x += 9;
					displayChart(graphics, chartLeft, chartTop);
				}
			}
			else if(state == STATE_BAR_CHART)
			{
				for(int i1 = 0; i1 < 3; i1++)
				{
					BUFFER.setLength(0);
					BUFFER.append(i1);
					// Each bar gets a caption 29 px wide, the same step drawBarChartLabels uses
					// between bars.
					_paint(graphics, painter, textTable.getString(GameData.BAR_LABELS[i1]), x, labelY, 29, null, fontSmall, true, true, -1);
					x += 29;
					drawBarChartLabels(graphics, chartLeft, chartTop);
				}
			}
			int scaleX = fontSmall.charWidth('M')/2;
			int scaleY = chartTop;
			if(state == STATE_LINE_CHART)
			{
				int labelX = chartLeft;
				// Y labels run from 6×maxScore down to 1×maxScore, 9 px apart and right-aligned to
				// the chart's left edge. A 0 follows 4 px below. With maxScore 50 the labels read
				// 300, 250, 200, 150, 100, 50 and then 0.
				for(int i1 = 6; i1 > 0; i1--)
				{
					BUFFER.setLength(0);
					BUFFER.append(i1 * maxScore);
					String s = BUFFER.toString();
					int stringWidth = fontSmall.stringWidth(s);
					graphics.drawString(BUFFER.toString(), labelX - stringWidth, scaleY, 20);
					scaleY += 9;
				}
				scaleY += 4;
				BUFFER.setLength(0);
				BUFFER.append('0');
				if(state == STATE_LINE_CHART)
					labelX -= fontSmall.stringWidth(BUFFER.toString());
				else
					labelX += 9;
				graphics.drawString(BUFFER.toString(), labelX, scaleY, 20);
			}
			else if(state == STATE_BAR_CHART)
			{
				// The bar scale starts one pixel higher with 100, then shows the six
				// GameData.BAR_SCALE values from index 5 down to 0, 9 px apart.
				scaleY--;
				graphics.setColor(0xFFFFFF);
				BUFFER.setLength(0);
				BUFFER.append(100);
				graphics.drawString(BUFFER.toString(), scaleX, scaleY, 20);
				for(int i1 = 5; i1 > -1; i1--)
				{
					scaleY += 9;
					BUFFER.setLength(0);
					BUFFER.append(GameData.BAR_SCALE[i1]);
					graphics.drawString(BUFFER.toString(), scaleX, scaleY, 20);
				}
			}
		}
		if(arrow != null)
		{
			// Arrows sit at a twelfth of the screen height plus a quarter of the sprite height.
			// The right arrow shows only when a later user exists, the left one only when an
			// earlier user exists.
			int arrowY = screenHeight/4/3 + arrow.getHeight((short)0)/4;
			int arrowX = screenWidth - arrow.getWidth((short)0);
			if(currentActivityLevel < users.length - 1)
				arrow.render(graphics, painter, (short)arrowX, (short)arrowY, (short)0, (short)0, (short)0, (byte)0);
			if(currentActivityLevel > 0)
				arrow.render(graphics, painter, (short)0, (short)arrowY, (short)0, (short)0, (short)1, (byte)0);
		}
	}

	
	/**
	 * Builds a one-image sprite for the paging arrows. If the image fails to load, arrow stays
	 * null and renderStatistics draws no arrows.
	 */
	private void createArrow()
	{
		try
		{
			Image[] images = new Image[1];
			images[0] = Image.createImage("/sigant.png");
			short[][] frames = new short[1][2];
			frames[0][0] = 2;
			frames[0][1] = 1;
			byte[] sequence = new byte[1];
			sequence[0] = 1;
			arrow = new Sprite(images, frames, sequence);
			arrow.setAnimation((short)0, (short)0, (short)0, (short)2, (byte)1);
		}
		catch(IOException e)
		{
		}
	}

	
	/**
	 * Lists the rankings under a heading. The left two thirds of each row hold the position and
	 * name, the right third the score.
	 */
	private void renderRankings(Graphics graphics)
	{
		int height = fontSmall.getHeight();
		BUFFER.setLength(0);
		BUFFER.append(textTable.getString(73));
		_paint(graphics, painter, BUFFER.toString(), 0, height, screenWidth, null, fontMedium, true, true, -1);
		int y = height + (fontSmall.getHeight() + fontSmall.getHeight());
		String[] names = RecordStore.getRegisteredUsers();
		int column = (screenWidth - 6)/3;
		for(int i1 = 0; i1 < rankings.length; i1++)
		{
			// Ranking user numbers start at 1, so one is subtracted to index the name list.
			String name = names[rankings[i1][0] - 1];
			int score = rankings[i1][1];
			BUFFER.setLength(0);
			BUFFER.append(i1 + 1).append(')');
			BUFFER.append(name);
			_paint(graphics, painter, BUFFER.toString(), 0, y, column << 1, null, fontSmall, true, true, -1);
			BUFFER.setLength(0);
			BUFFER.append(score);
			_paint(graphics, painter, BUFFER.toString(), column << 1, y, column, null, fontSmall, true, true, -1);
			y += fontSmall.getHeight();
		}
	}

	
	/**
	 * Plots chartScores as joined dots. The origin moves 3 px right and 58 px down to the plot's
	 * bottom edge, and points advance 9 px.
	 */
	private void displayChart(Graphics graphics, int i, int j)
	{
		i += 3;
		j += 54 + 4;
		graphics.setColor(0xFF0000);
		int k1 = 0;
		int l1 = 0;
		for(int i1 = 0; i1 < chartScores.length; i1++)
		{
			// -1 marks a day without score
			if(chartScores[i1]!=-1)
			{
				// Full scale is 53 px for 6×maxScore. With maxScore 50, a score of 150 gives
				// 150*53/300 = 26 px above the baseline.
				int k = chartScores[i1]*53/(maxScore*6);
				graphics.fillRoundRect(i - 2, j - k - 2, 4, 4, 2, 2);
				// from the previous point, once one is drawn
				if(k1 != 0)
					graphics.drawLine(k1, l1, i, j - k); 
				// Skipped entries do not move x, so missing days close up instead of leaving gaps.
				k1 = i;
				l1= j - k;
				i += 9;
			}
		}
		graphics.setColor(0xFFFFFF);
	}

	/**
	 * Draws one bar per splitScores entry as its percentage of the total, scaled to 53 px. Bars
	 * are 19 px wide and 29 px apart, starting 11 px right of the chart. For {10, 30, 60} the last
	 * bar is 60*100/100*53/100 = 31 px.
	 */
	private void drawBarChartLabels(Graphics graphics, int i, int j)
	{
		i += 3;
		i += 9;
		i--;
		j += 58;
		long totalSize = Rng.sum(splitScores);
		// A zero total becomes 1 so the division is defined. Every bar then has height 0 and is
		// skipped.
		if (totalSize == 0L) totalSize = 1L;
		for (int i1 = 0; i1 < splitScores.length; i1++)
		{
			int k = (int)(((splitScores[i1] * 100L / totalSize) * 53L) / 100);
			int k1; int l1; int i2; int j2;
			if(k!=0)
			{
				// The clip area is saved before drawing a bar and restored afterwards, then kept
				// inside the screen.
				k1 = graphics.getClipX();
				l1 = graphics.getClipY();
				i2 = graphics.getClipWidth();
				j2 = graphics.getClipHeight();	
				graphics.setColor(GameData.BAR_COLORS[i1]);
				graphics.fillRect(i, j - k, 19, k);
				graphics.setColor(0xffffff);
				graphics.setClip(k1, l1, i2, j2);
				graphics.clipRect(0, 0, screenWidth, screenHeight);				
			}
			i += 28+1;
		}

		graphics.setColor(0xff0000);
	}
	
	private void renderActivity(Graphics graphics)
	{
	if ( currentActivity != null)
		currentActivity.render(graphics, painter, screenWidth, screenHeight);
	}

	/**
	 * The logo is the only place where the screen size is read. Sizes above 128, or reported as 0,
	 * become 128, so a 176x208 display is laid out as 128x128. Every later layout uses these
	 * values.
	 */
	private void displaySplashScreen(Graphics graphics)
	{
		screenWidth = (short)graphics.getClipWidth();
		screenHeight = (short)graphics.getClipHeight();
		if(screenWidth > 128 || screenWidth == 0)
			screenWidth = (short)128;
		if(screenHeight > 128 || screenHeight == 0)
			screenHeight = (short)128;
		if(titleSplash != null)
			Painter.drawRegion(graphics, titleSplash, 0, 0, 0, 0, titleSplash.getWidth(), titleSplash.getHeight());
	}

	
	/**
	 * Stores the y just below the wrapped title, which renderMenu uses to place the menu body.
	 */
	private void renderTitle(Graphics graphics)
	{
		titleBottom = (short)_paint(graphics, painter, "MOBILE BRAIN TRAINER", 0, 7, screenWidth, null, fontLarge, true, true, -1);
	}

	/**
	 * Draws the title, then the body for the current menu state centred in the space left below
	 * it, and finally any pending message window on top. With titleBottom 30 on a 128 px screen
	 * the body centre is 30 + 98/2 = 79.
	 */
	private void renderMenu(Graphics graphics)
	{
		renderTitle(graphics);
		int j = screenHeight;
		int k = titleBottom;
		int l = j - k;
		switch (state) 
		{
			case STATE_MAIN_MENU:
			{
				renderMenuBody(graphics, null, fontMedium, 4, GameData.MAIN_MENU, screenWidth, (k + (l >> 1)));
				break;
			}

			case STATE_USER_MENU:
			{
				renderMenuBody(graphics, null, fontMedium, 3, GameData.USER_MENU, screenWidth, (k + (l >> 1)));
				break;
			}
			
			case STATE_NEW_USER:
			{
				// The name entry shows the typed text in the middle third of the screen, starting
				// at half the screen height.
				drawHeader(graphics, painter, null, fontMedium, screenWidth/3, screenHeight/2, (screenWidth << 1)/3, textTable);
				break;
			}
			
			case STATE_SELECT_USER:
			case STATE_DELETE_USER:
			case STATE_STATS_USER:
			case STATE_LEVEL_SELECT:
			{
				renderMenuBody(graphics, null, fontMedium, 5, null, screenWidth, (k + (l >> 1)));
				break;
			}
			
			case STATE_GROUP_MENU:
			{
				renderMenuBody(graphics, null, fontMedium, 3, GameData.GROUP_MENU, screenWidth, (k + (l >> 1)));
				break;
			}
			
			case STATE_HELP_MENU:
			{
				renderMenuBody(graphics, null, fontMedium, 3, GameData.HELP_MENU, screenWidth, (k + (l >> 1)));
				break;
			}
			
			case STATE_STATS_MENU:
			{
				renderMenuBody(graphics, null, fontMedium, 3, GameData.STATS_MENU, screenWidth, (k + (l >> 1)));
				break;
			}
			
			case STATE_CONTINUE_MENU:
			{
				renderMenuBody(graphics, null, fontMedium, 2, GameData.CONTINUE_MENU, screenWidth, (k + (l >> 1)));
				break;
			}
			
			case STATE_CONFIRM_DELETE:
			case STATE_CONFIRM_NEW_GAME:
			{
				_paint(graphics, painter, textTable.getString(79), 0, titleBottom, screenWidth, null, fontSmall, true, true, -1);
				renderMenuBody(graphics, null, fontMedium, 2, GameData.CONFIRM_MENU, screenWidth, (k + (l >> 1)));
				break;
			}
			
			case STATE_MODE_MENU:
			{
				renderMenuBody(graphics, null, fontMedium, 2, GameData.MODE_MENU, screenWidth, (k + (l >> 1)));
				break;
			}
			
			case STATE_PAIR_MENU_1:
			{
				renderMenuBody(graphics, null, fontMedium, 2, GameData.PAIR_MENU_1, screenWidth, (k + (l >> 1)));
				break;
			}
			
			case STATE_PAIR_MENU_2:
			{
				renderMenuBody(graphics, null, fontMedium, 2, GameData.PAIR_MENU_2, screenWidth, (k + (l >> 1)));
				break;
			}
			
			case STATE_PAIR_MENU_3:
			{
				renderMenuBody(graphics, null, fontMedium, 2, GameData.PAIR_MENU_3, screenWidth, (k + (l >> 1)));
				break;
			}
			
			default: break;
		}		
		buildWindow(graphics, painter, null, messageTextId, screenWidth, screenHeight, null, fontSmall, currentActivityUserName, textTable, null);	
	}

	/**
	 * Draws the typed name, a dashed line half a line higher than its bottom, and hint text 113
	 * one line below the dashes. It returns the y of the dashed line.
	 */
	public static int drawHeader(Graphics graphics, Painter painter, FontManager fontManager, Font font, int x, int y, int width, TextTable textTable)
	{
		int middle = font.getHeight()/2;
		y = _paint(graphics, painter, inputBuffer.toString(), x, y, width, fontManager, font, true, true, -1);
		y -= middle;
		String separator = "--------";
		int nextY = _paint(graphics, painter, separator, x, y, width, fontManager, font, true, true, -1);
		nextY += font.getHeight();
		_paint(graphics, painter, textTable.getString(113), x, nextY, width, fontManager, font, true, true, -1);
		return y;
	}
	
	/**
	 * Builds the message for textId and shows it in the centred window. Text 25 is prefixed with
	 * the user name. Any other text gets the optional suffix. -1 draws nothing.
	 */
	public static void buildWindow(Graphics graphics, Painter painter, Sprite sprite, short textId, short x, short y, FontManager fontManager, Font font, String currentUserName, TextTable textTable, String suffix)
	{
		if(textId != -1)
		{
			BUFFER.setLength(0);
			switch(textId)
			{
				case 25:
				{
					BUFFER.append(currentUserName).append(textTable.getString(textId));
					break;
				}
				default:
				{
					BUFFER.setLength(0);
					BUFFER.append(textTable.getString(textId));
					if (suffix!=null)
						BUFFER.append(suffix);
					
					break;
				}
			}
			buildWindow(graphics, painter, x, y, fontManager, font, BUFFER.toString());
		}
	}

	
	/**
	 * Lays out i entries around the centre point (k/2, l). Entries are drawn only when no state
	 * change is pending and after the first tick following beginTime, so they vanish while the
	 * menu switches. The selected entry is yellow and the others white.
	 */
	private void renderMenuBody(Graphics graphics, FontManager fontManager, Font font, int i, short[] ps, int k, int l)
	{
		int i1 = font.getHeight();
		switch(state)
		{
			case STATE_MAIN_MENU:
			case STATE_GROUP_MENU:
			case STATE_HELP_MENU:
			case STATE_STATS_MENU:
			case STATE_CONTINUE_MENU:
			case STATE_CONFIRM_DELETE:
			case STATE_CONFIRM_NEW_GAME:
			case STATE_MODE_MENU:
			{
				// Moves up by half the block height so the entries are centred. Four entries with
				// a 15 px font move up 30 px, then 2 more because the count is 4.
				l -= (i1*i)>>1;
				if(i == 2 || i == 4)
					l-=2;
				k/=2;
				// entries are only shown while no state change is pending
				if(nextState == -1 && (splashTimeStamp != 0 || System.currentTimeMillis() - beginTime > 0L))
				{
					for (int j1 = 0; j1 < i; j1++)
					{
						String s = textTable.getString(ps[j1]);
						int wordWidth = font.stringWidth(s);
						graphics.setColor((j1 == selectionIndex)  ? 0xffff00 : 16777215);
						drawText(graphics, font, k - (wordWidth/2), l, s);	
						l += i1;
					}
				}
				break;
			}
			
			case STATE_USER_MENU:
			case STATE_PAIR_MENU_1:
			case STATE_PAIR_MENU_2:
			case STATE_PAIR_MENU_3:
			{
				// Rows here use half a line plus 4 px for the first line and a full line for the
				// second. The block is moved up by half of that spacing times (i-1), plus 12.
				l -= ((i1 + (i1/2)+4)*(i-1)>>1) + 12;
				k/=2;
				if(nextState == -1 && (splashTimeStamp != 0 || System.currentTimeMillis() - beginTime > 0L))
				{
					for (int j1 = 0; j1 < i; j1++)
					{
						String s = textTable.getString(ps[j1]);
						int length = s.length();
						int idx = s.indexOf(' ');
						String s2 = null;
						// long entries are split into two lines at the first space
						if (idx!=-1 && length>10)
						{
							s2 = s.substring(idx+1, s.length());
							s = s.substring(0, idx);
						}
						int wordWidth = font.stringWidth(s);
						graphics.setColor((j1 == selectionIndex)  ? 0xffff00 : 16777215);
						drawText(graphics, font, k - (wordWidth/2), l-4, s);
						l += (i1/2)+4;	
						if (s2!=null)
						{
							drawText(graphics, font, k - (font.stringWidth(s2)/2) ,l-4, s2);
						}
						l += i1;
					}
				}
				break;
			}

			case STATE_SELECT_USER:
			case STATE_DELETE_USER:
			case STATE_STATS_USER:
			{
				if(users != null)
				{
					int objectCount = users.length;
					// At most five users are shown, starting at cursorIndex.
					int upperBound = (cursorIndex + 5) < objectCount ? (cursorIndex + 5) : objectCount;
					// Because of precedence the offset is 2*(i1/2 + 4) + 12. A 15 px font gives
					// (7+4)*2+12 = 34.
					l-=((i1/2 + 4 << 2 >> 1) + 12);
					for(int j1 = cursorIndex; j1 < upperBound; j1++)
					{
						int color = (j1 - cursorIndex == selectionIndex)  ? 0xffff00 : 16777215;
						_paint(graphics, painter, users[j1], 0, l, screenWidth, null, fontSmall, true, true, color);							
						l += i1;
					}
				}
				break;
			}
			
			case STATE_LEVEL_SELECT:
			{
			    l -= ((i1/2 + 4 << 2 >> 1)) + 12;
			    // Offers the levels from levelBase to 3. l1 counts rows from 0, so selectionIndex
			    // plus levelBase gives the chosen level.
			    for(int l1 = 0, j1 = levelBase; j1< 4; j1++)
			    {
					BUFFER.setLength(0);
					BUFFER.append(textTable.getString(9));
					BUFFER.append(' ').append(j1);
					int color = (l1 == selectionIndex)  ? 0xffff00 : 16777215;
					_paint(graphics, painter, BUFFER.toString(), 0, l, screenWidth, null, fontSmall, true, true, color);				
					l += i1;
					l1++;
			    }

				break;
			}
		}
	}

	/**
	 * Draws one string anchored top-left in the given font and puts the previous font back.
	 */
	private static void drawText(Graphics graphics, Font font, int i, int j, String s)
	{
		Font _font = graphics.getFont();
		graphics.setFont(font);
		graphics.drawString(s, i, j, Graphics.TOP | Graphics.LEFT);
		graphics.setFont(_font);
	}
	
	/**
	 * Acts on the entry confirmed in the current state. Most branches only set nextState, which
	 * the run loop applies one tick later. New user, user ready and level finished call setState
	 * directly.
	 */
	private void processState()
	{
		switch(state)
		{
			case STATE_MAIN_MENU:
			{
				switch(selectionIndex)
				{
					case 0:
					{
						// Play leads to the mode menu only when no activity exists and no question
						// is pending. Otherwise the player is offered to continue.
						if(currentActivity == null && activityIndex == -1)
							nextState = STATE_MODE_MENU;	
						else
							nextState = STATE_CONTINUE_MENU;
						break;
					}
					case 1:
					{
						nextState = STATE_STATS_MENU;
						break;
					}
					
					case 2:
					{
						nextState = STATE_HELP_MENU;
						break;
					}
					
					case 3:
					{
						// Exit only stops the loop. run() then calls cleanup and exits the
						// application.
						stopped = true;
						break;
					}
				}
				break;
			}
			case STATE_USER_MENU:
			{
				switch(selectionIndex)
				{
					case 0:
					{
						String[] names = RecordStore.getRegisteredUsers();
						// A new user can be added only while fewer than 10 users are registered.
						if(names == null || names.length < 10)
							nextState = STATE_NEW_USER;
						break;
					}
					case 1:
					{
						if(RecordStore.getRegisteredUsers() != null)
							nextState = STATE_SELECT_USER;
						break;
					}
					case 2:
					{
						if(RecordStore.getRegisteredUsers() != null)
								nextState = STATE_DELETE_USER;
						break;
					}
				}
				break;
			}

			case STATE_NEW_USER:
			{
				String name = inputBuffer.toString();
				if(name.length() > 0)
				{
					// A return value of 0 means the user was added. The new user is the last
					// entry, so its index is the list length minus one.
					byte RET = RecordStore.addRegisteredUser(name);
					if(RET==0)
					{
						currentActivityUserName = name;
						currentActivityLevel = RecordStore.getRegisteredUsers().length-1;
						setState(STATE_USER_READY);
					}
					else System.out.println("Error: "+RET);
				}
				break;
			}
			
			case STATE_SELECT_USER:
			case STATE_DELETE_USER:
			case STATE_STATS_USER:
			{
				// The absolute index is the window start plus the highlighted row. For example,
				// cursorIndex 2 with row 1 selects user 3.
				currentActivityLevel = cursorIndex + selectionIndex;
				currentActivityUserName = users[currentActivityLevel];
				switch(state)
				{
					case STATE_SELECT_USER:
						nextState = STATE_USER_READY;
						break;
					case STATE_DELETE_USER:
						nextState = STATE_CONFIRM_DELETE;
						break;
					case STATE_STATS_USER:
						// A stats selection goes on to the chart chosen earlier in the stats menu.
						nextState = comebackState;
						break;
				}
				break;
			}
			
			case STATE_GROUP_MENU:
			{
				switch(selectionIndex)
				{
					case 0:
						nextState = STATE_PAIR_MENU_1;
						beventSelectionIndex = 0;
						break;
					case 1:
						nextState = STATE_PAIR_MENU_2;
						beventSelectionIndex = 1;
						break;
					case 2:
						nextState = STATE_PAIR_MENU_3;
						beventSelectionIndex = 2;
						break;
				}
				break;
			}
			
			case STATE_LEVEL_SELECT:
			{
				// setState(STATE_ACTIVITY) then builds this activity at level levelBase +
				// selectionIndex.
				activityIndex = chosenActivity;
				nextState = STATE_ACTIVITY;
				break;
			}
			
			case STATE_USER_READY:
			{
				// startNewRun may already have switched state, so the error flags are replaced
				// after it.
				startNewRun();
				errors = new boolean[6];
				break;
			}
			
			case STATE_HELP_MENU:
			{
				switch (selectionIndex)
				{
					case 0:
						nextState = STATE_INFO_TEXT;
						beventSelectionIndex = 0;
						break;
					case 1:
						nextState = STATE_HELP_TEXT;
						beventSelectionIndex = 1;
						break;
					case 2:
						nextState = STATE_TYPED_TEXT;
						beventSelectionIndex = 2;
						break;
				}
				break;
			}
			
			case STATE_STATS_MENU:
			{
				switch(selectionIndex)
				{
					case 0:
					{
						comebackState = STATE_LINE_CHART;
						if (RecordStore.getRegisteredUsers()!=null)
							nextState = STATE_STATS_USER;
						beventSelectionIndex = 0;
						break;
					}
					case 1:
					{
						comebackState = STATE_BAR_CHART;
						if (RecordStore.getRegisteredUsers()!=null)
							nextState = STATE_STATS_USER;
						beventSelectionIndex = 1;
						break;
					}
					case 2:
					{
						// The rankings page opens only when the record store returns rankings.
						rankings = RecordStore.createRankings();
						if (rankings!=null)
							nextState = STATE_RANKINGS;
						beventSelectionIndex = 2;
						break;
					}
				}
				break;
			}
			
			case STATE_CONTINUE_MENU:
			{
				switch(selectionIndex)
				{
					case 0:
						nextState = STATE_ACTIVITY;
						break;
					case 1:
						nextState = STATE_CONFIRM_NEW_GAME;
						break;
				}
				break;
			}
			
			case STATE_CONFIRM_DELETE:
			{
				switch(selectionIndex)
				{
					case 1:
					{
						// After deleting, control falls into case 0, so both answers go back to
						// the user menu.
						recordStore.deleteRecord(currentActivityLevel);
					}
					case 0:
					{
						nextState = STATE_USER_MENU;
						break;
					}	
				}
				break;
			}
			
			case STATE_CONFIRM_NEW_GAME:
			{
				switch(selectionIndex)
				{
					case 0:
						nextState = STATE_CONTINUE_MENU;
						break;
					case 1:
						if(currentActivity != null)
						{
							// Starting over releases the current activity and clears the saved
							// game in the record store.
							currentActivity.release();
							currentActivity = null;
						}
						nextState = STATE_MODE_MENU;
						RecordStore.deactivateGame();
						break;
				}
				break;
			}
			
			case STATE_MODE_MENU:
			{
				switch(selectionIndex)
				{
					case 0:
						nextState = STATE_USER_MENU;
						// Mode 0 is a level run that goes through user selection. Mode 1 is
						// practice through the activity groups.
						playingLevels = true;
						level = 0;
						break;
					case 1:
						nextState = STATE_GROUP_MENU;
						playingLevels = false;
						level = 0;
						currentQuestion = 0;
						break;
				}
				break;
			}
			
			case STATE_PAIR_MENU_1:
			{
				switch(selectionIndex)
				{
					case 0:
						nextState = STATE_LEVEL_SELECT;
						// Each pair menu maps its two rows to activity indexes. Across the three
						// menus these cover 0 to 5.
						levelBase = 1;
						chosenActivity = 0;
						break;
					case 1:
						nextState = STATE_LEVEL_SELECT;
						levelBase = 1;
						chosenActivity = 1;
						break;
				}
				break;
			}
			
			case STATE_PAIR_MENU_2:
			{
				switch(selectionIndex)
				{
					case 0:
						nextState = STATE_LEVEL_SELECT;
						levelBase = 1;
						chosenActivity = 2;
						break;
					case 1:
						nextState = STATE_LEVEL_SELECT;
						levelBase = 1;
						chosenActivity = 3;
						break;
				}
				break;
			}
			
			case STATE_PAIR_MENU_3:
			{
				switch(selectionIndex)
				{
					case 0:
						nextState = STATE_LEVEL_SELECT;
						levelBase = 1;
						chosenActivity = 4;
						break;
					case 1:
						nextState = STATE_LEVEL_SELECT;
						levelBase = 1;
						chosenActivity = 5;
						break;
				}
				break;
			}
			
			case STATE_LEVEL_FINISHED:
			{
				// activityIndex -1 means the run has ended. Otherwise a level was passed and the
				// next question is already waiting.
				if (activityIndex == -1)
				{
					// Points are saved only when at least one total is above zero. Message 121
					// wins over 122. Without any message the player goes straight to the main
					// menu, otherwise the total is shown in the final score window.
					int total = neverScore+logicScore+timeScore;
					messageTextId = -1;
					if (logicScore>0 || timeScore>0 || neverScore>0)
					{
						recordStore.addPoints(currentActivityLevel, logicScore, timeScore, neverScore);
						recordStore.setLevelScoreIfHigher(currentActivityLevel, total);
						if (recordStore.isRecordScore(currentActivityLevel, total))
							messageTextId = 121;
						if (RecordStore.isLastlevelScore(currentActivityLevel, total) && messageTextId == -1)
							messageTextId = 122;
					}
					if (messageTextId == -1)
						goToMainMenu();
					else
					{
						levelLastCompleteScore = total;
						setState(STATE_FINAL_SCORE);
					}
				}
				else
					setState(STATE_ACTIVITY);
			
				break;
			}
		}
	}
	
	/**
	 * Picks the first question of the run and opens it. If there is none, it returns to the main
	 * menu.
	 */
	private void startNewRun()
	{	
		activityIndex = getNextLevel();
		if(activityIndex != -1)
		{
			setState(STATE_ACTIVITY);
			return;
		}
		goToMainMenu();
	}

	/**
	 * Key handler for the menus whose selection wraps. Only presses count: 2, up and left move up,
	 * 8, down and right move down, and 5 or fire starts the confirm blink. With len 3, moving up
	 * from 0 goes to 2.
	 */
	private void nothing2(byte type, byte key, byte len)
	{
		if(type == 1)
		{
			boolean up = false;
			boolean down = false;
			boolean fire = false;
			
			switch (key)
			{
				case Canvas.KEY_NUM2:
					up = true;
					break;
				case Canvas.KEY_NUM5:
					fire = true;
					break;
				case Canvas.KEY_NUM8:
					down = true;
					break;
				default:
					switch (getGameAction(key))
					{
						case Canvas.UP:
						case Canvas.LEFT:
							up = true;
							break;
						case Canvas.RIGHT:
						case Canvas.DOWN:
							down = true;
							break;
						case Canvas.FIRE:
							fire = true;
							break;
					}
					break;
			}

			if(up)
			{
				selectionIndex--;
				if(selectionIndex < 0)
					selectionIndex = (byte)(len - 1);
			}
			else if(down)
			{
				selectionIndex++;
				if(selectionIndex == len)
					selectionIndex = 0;
			}
			else if(fire && !longKeyHold)
			{
				longKeyHold = true;
				keyHoldTime = System.currentTimeMillis();
			}
			
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Key handler for the user lists. Instead of wrapping, it scrolls the five-row window through
	 * cursorIndex. len is the number of visible rows, at most 5.
	 */
	private void handleKey2(byte type, byte key, byte len)
	{
		if(type == 1)
		{
			boolean up = false;
			boolean down = false;
			boolean fire = false;
			
			switch (key)
			{
				case Canvas.KEY_NUM2:
					up = true;
					break;
				case Canvas.KEY_NUM5:
					fire = true;
					break;
				case Canvas.KEY_NUM8:
					down = true;
					break;
				default:
					switch (getGameAction(key))
					{
						case Canvas.UP:
						case Canvas.LEFT:
							up = true;
							break;
						case Canvas.RIGHT:
						case Canvas.DOWN:
							down = true;
							break;
						case Canvas.FIRE:
							fire = true;
							break;
					}
					break;
			}

			if(fire)
			{
				if(!longKeyHold)
				{
					longKeyHold = true;
					keyHoldTime = System.currentTimeMillis();
				}
			}
			else if(up)
			{
				selectionIndex--;
				if(selectionIndex < 0)
				{
					selectionIndex = 0;
					// At the top row the window moves back one user until it reaches the start of
					// the list.
					if(cursorIndex > 0)
						cursorIndex--;
				}	
			}
			else if(down)
			{
				selectionIndex++;
				if (selectionIndex == len)
				{
					// keep the selection on the last row and scroll the list instead
					selectionIndex = (byte)(len-1);
					if(users.length > 4)
					{
						cursorIndex++;
						// The window start never passes users.length-5. With 7 users, cursorIndex
						// goes 0, 1, 2 and stops there, showing users 2 to 6.
						if(cursorIndex+5-1 == users.length)
							cursorIndex--;
					}
				}
			}
			
			repaint();
			serviceRepaints();
		}
	}

	
	/**
	 * Key handler for level select. The selection wraps between 0 and 3-levelBase, which is 0 to 2
	 * with levelBase 1.
	 */
	private void handleLevelSelectKey(byte type, byte key)
	{
		if(type == 1)
		{
			boolean up = false;
			boolean down = false;
			boolean fire = false;
			
			switch (key)
			{
				case Canvas.KEY_NUM2:
					up = true;
					break;
				case Canvas.KEY_NUM5:
					fire = true;
					break;
				case Canvas.KEY_NUM8:
					down = true;
					break;
				default:
					switch (getGameAction(key))
					{
						case Canvas.UP:
						case Canvas.LEFT:
							up = true;
							break;
						case Canvas.RIGHT:
						case Canvas.DOWN:
							down = true;
							break;
						case Canvas.FIRE:
							fire = true;
							break;
					}
					break;
			}
		
			if(fire)
			{
				if(!longKeyHold)
				{
					longKeyHold = true;
					keyHoldTime = System.currentTimeMillis();
				}
			}
			else if(up)
			{
				selectionIndex--;
				if(selectionIndex < 0)
					selectionIndex = (byte)(3-levelBase);
			}
			else if(down)
			{
				selectionIndex++;
				if (selectionIndex == (4 - levelBase))
					selectionIndex = 0;
			}

			repaint();
			serviceRepaints();
		}
	}
	
	public final void stop()
	{
		stopped = true;
	}

	/**
	 * Saves the run for later when a level-run activity is in progress, and otherwise clears any
	 * saved run. This must happen before the record store and text table are dropped. Afterwards
	 * the canvas cannot paint or handle keys.
	 */
	private void cleanup()
	{
		if(currentActivity!=null && playingLevels)
			recordStore.activateGame(this);
		else
			RecordStore.deactivateGame();
		painter = null;
		keyQueue.release();
		keyQueue = null;
		textTable.release();
		textTable = null;
		inputBuffer = null;
		recordStore = null;
		fontSmall = null;
		fontLarge = null;
		fontMedium = null;
		fontItalic = null;
		Rng.collectGarbage();
	}

	/**
	 * Only creates the thread. It runs once start() is called on the public thread field.
	 */
	public final void start()
	{
		thread = new Thread(this);
	}

	
	/**
	 * Runs the typing demo timeline. The intro shows for 3 s, then there is a 500 ms pause. For
	 * each row: wait 1.5 s, reveal one character every 100 ms, hold the full sub-string for 2.5 s,
	 * go to the next sub-string, pause 500 ms after the row. After the last row the player returns
	 * to the main menu. The screen repaints only when something changed.
	 */
	private void updateWordTyping()
	{
		boolean paintScreen = false;
		if (wordIndex == -1)
		{
			if (!showingWord)
			{
				if(System.currentTimeMillis() - timerTick > 500L)
				{
					showingWord = true;
					wordIndex = 0;
					timerTick = System.currentTimeMillis();
					paintScreen = true;		
					// The intro is showing here, so these resets are for row 0.
					displayedSubLength = 0;	 wordInternalPos = 0;	subWordDone = false;
				}
			}
			else
			{
				if (System.currentTimeMillis() - timerTick > 3000L)
				{
					showingWord = false;
					timerTick = System.currentTimeMillis();
					paintScreen = true;
				}
			}
		}
		else if (showingWord)
		{
			// Only a row's first sub-string waits 1.5 s. Later ones have wordInternalPos above 0
			// and start revealing after 100 ms.
			if (displayedSubLength == 0 && wordInternalPos==0)
			{
				if (System.currentTimeMillis() - timerTick > 1500L)
				{
					timerTick = System.currentTimeMillis();
					paintScreen = true;
					displayedSubLength = 1;	
				}
			}
			else if (!subWordDone)
			{
				if (System.currentTimeMillis() - timerTick > 100L)
				{
					displayedSubLength++;
					short sourceStringIndex = GameData.TYPING_TEXTS[wordIndex][1];
					int sourceLength = textTable.getString(sourceStringIndex + wordInternalPos).length();
					// A 5-character sub-string is complete after four 100 ms steps that follow the
					// first character.
					if (displayedSubLength == sourceLength)
					{
						subWordDone = true;
						paintScreen  = true;	
					}
					timerTick = System.currentTimeMillis();
				}	
			}
			else if (System.currentTimeMillis() - timerTick > 2500L)
			{
				paintScreen = true;	
				timerTick = System.currentTimeMillis();
				short sourceStringIndex = GameData.TYPING_TEXTS[wordIndex][1];	
				short sourceStringLastIndex = GameData.TYPING_TEXTS[wordIndex][2];
				
				wordInternalPos++;
				// Index [2] is the row's last sub-string id. Moving past it ends the row and
				// starts the 500 ms pause.
				if(wordInternalPos > sourceStringLastIndex-sourceStringIndex)
					showingWord = false;
				else	
				{
					displayedSubLength = 0;
					subWordDone = false;
				}
			}
		}
		else
		{
			if(System.currentTimeMillis() - timerTick > 500L)
			{
				showingWord = true;
				wordIndex++;
				if(wordIndex == GameData.TYPING_TEXTS.length)
				{
					// Undoing the increment keeps wordIndex a valid row while printOnScreen may
					// still read it.
					wordIndex--;
					goToMainMenu();
				}
				else 
				{
					displayedSubLength = 0;	 wordInternalPos = 0;	subWordDone = false;
				}
				timerTick = System.currentTimeMillis();
				paintScreen = true;		
			}		
		}
		
		if (paintScreen)
		{
			repaint();
			serviceRepaints();
		}
	}
	
	/**
	 * Every scrollTimerTick ms, moves the text pixelPertick px while a scroll key is held. The
	 * offset stays between 0 and minus the total height plus the visible height. For 300 px of
	 * text on a 128 px screen that is -178.
	 */
	private void scrollStep()
	{
		if(System.currentTimeMillis() - timerTick > scrollTimerTick)
		{
			timerTick = System.currentTimeMillis();
			boolean paintScreen = false;
			if(moveDown)
			{
				scrollOffset -= pixelPertick;
				int i1 = -yPositions[yPositions.length - 1] + (screenHeight - 6);
				if(scrollOffset < i1)
					scrollOffset = (short)i1;
				paintScreen = true;
			}
			else if(moveUp)
			{
				scrollOffset += pixelPertick;
				if( scrollOffset > 0)
					 scrollOffset = 0;
				paintScreen = true;
			}
			if(paintScreen)
			{
				repaint();
				serviceRepaints();
			}
		}
	}

	
	/**
	 * Same stepping as scrollStep, used for the info text.
	 */
	private void scrollStepAlt()
	{
		if(System.currentTimeMillis() - timerTick > scrollTimerTick)
		{
			timerTick = System.currentTimeMillis();
			boolean paintScreen = false;
			if(moveDown)
			{
				scrollOffset -= pixelPertick;
				int i1 = -yPositions[yPositions.length - 1] + (screenHeight - 6);
				if(scrollOffset < i1)
					scrollOffset = (short)i1;
				paintScreen = true;
			}
			else if(moveUp)
			{
				scrollOffset += pixelPertick;
				if( scrollOffset > 0)
					 scrollOffset = 0;
				paintScreen = true;
			}
			if(paintScreen)
			{
				repaint();
				serviceRepaints();
			}
		}
	}

	/**
	 * Game loop. Each pass advances the current state, repaints when 66 ms have passed (about 15
	 * frames per second) and handles at most one queued key. When the loop stops it cleans up and
	 * exits the application.
	 */
	public final void run()
	{
		setState(STATE_LOGO);
		while(!stopped)
		{
			switch(state)
			{
				case STATE_LOGO:
				{
					// The splash stays for 2 s before the main menu opens.
					if(System.currentTimeMillis() - splashTimeCount > 2000L)
					{
						setState(STATE_MAIN_MENU);
						splashTimeStamp = 0;
					}
					break;
				}		
				
				case STATE_MAIN_MENU:
				case STATE_USER_MENU:
				case STATE_SELECT_USER:
				case STATE_DELETE_USER:
				case STATE_STATS_USER:
				case STATE_GROUP_MENU:
				case STATE_LEVEL_SELECT:
				case STATE_HELP_MENU:
				case STATE_STATS_MENU:
				case STATE_CONTINUE_MENU:
				case STATE_CONFIRM_DELETE:
				case STATE_CONFIRM_NEW_GAME:
				case STATE_MODE_MENU:
				case STATE_PAIR_MENU_1:
				case STATE_PAIR_MENU_2:
				case STATE_PAIR_MENU_3:
				{
					if(nextState != -1)
					{
						// A pending state is applied on the first pass at least 1 ms after the
						// confirm finished, so the highlight is drawn once more first.
						if(System.currentTimeMillis() - changeTimeStamp > 0L)
							setState(nextState);	
					}
					else
					{
						if(splashTimeStamp == 0 && System.currentTimeMillis() - beginTime > 1L)
							splashTimeStamp++;
						// a confirmed selection blinks a few ticks before it is processed
						if(longKeyHold && System.currentTimeMillis() - keyHoldTime > 1L)
						{		
							longKeyHoldCounter++;
							// After four ticks, about 1 ms apart or more, the confirm ends and
							// processState acts on the highlighted row.
							if (longKeyHoldCounter%2==0)
								splitTimeStampModulo2++;

							if(longKeyHoldCounter == 4)
							{
								longKeyHold = false;
								longKeyHoldCounter = 0;
								changeTimeStamp = System.currentTimeMillis();
								splitTimeStampModulo2 = 0;
								processState();
							}

							keyHoldTime = System.currentTimeMillis();
						}
					}
					// A paused activity keeps getting updates while the menus are open.
					if(currentActivity != null)
						currentActivity.update();
					break;
				}
				
				case STATE_ACTIVITY:
				{
					currentActivity.update();
					byte state2 = currentActivity.state;
					// The cancel command is offered only while the activity is in one of its
					// states 0, 1, 2 or 7.
					if(state2 != 1 && state2 != 7 && state2 != 0 && state2 != 2)
						removeCommand(cancelCommand);
					else
						addCommand(cancelCommand);
					if(currentActivity.clicked)
					{
						if(playingLevels)
						{
							// A finished question in a level run marks its kind as played. Its
							// hits go into one of the three totals, chosen by textId2 being 15, 20
							// or 85. Then the next question's activity replaces the old one.
							errors[currentActivity.getKind()] = true;
							int activityScore = currentActivity.totalHits();
							switch(currentActivity.textId2)
							{
								case 15:timeScore+=activityScore; break;
								case 20:neverScore+=activityScore; break;
								case 85:logicScore+=activityScore; break;
            				}
							activityIndex = getNextLevel();
							currentActivity.release();
							currentActivity = null;
							if(activityIndex != -1)
								currentActivity = createActivity(activityIndex);
						}
						else
						{
							currentActivity.release();
							currentActivity = null;
							setState(STATE_GROUP_MENU);
						}
					}
					// An activity that reports itself active sends the player to the main menu.
					// The user is remembered so the activity can be resumed later.
					if(currentActivity != null && currentActivity.isActive())
					{
						comebackLevel = currentActivityLevel;
						comebackUserName = currentActivityUserName;
						goToMainMenu();
						break;
					}
					// A level run with no activity and no next question has ended.
					if(currentActivity == null && activityIndex == -1 && playingLevels)
						setState(STATE_LEVEL_FINISHED);
					break;
				}
				
				case STATE_HELP_TEXT:
				{
					scrollStep();
					break;
				}
				case STATE_TYPED_TEXT:
				{
					updateWordTyping();
					break;
				}
				case STATE_INFO_TEXT:	
				{
					scrollStepAlt();
					break;
				}
			}
			// Repaints are limited to one per 66 ms, whatever the state code asked for.
			if (System.currentTimeMillis() - lastPaintedAt > 66L)
			{
				lastPaintedAt = System.currentTimeMillis();
				repaint();
				serviceRepaints();
			}
			pollKeyEvents();
		}
		cleanup();
		((BrainMIDlet)midlet).exitApp();
		thread = null;
	}

	/**
	 * Keys for the scrolling texts. 2 or up scrolls in one direction and 8 or down in the other. 5
	 * or fire returns to the help menu with the same row highlighted.
	 */
	private void handleScrollKey(int type, int key, int gameAction)
	{
		boolean up = false;
		boolean down = false;
		boolean leave = false;
		
		switch (key)
		{
			case Canvas.KEY_NUM2:
				up = true;
				break;
			case Canvas.KEY_NUM8:
				down = true;
				break;
			default:
				switch (getGameAction(key))
				{
					case Canvas.UP:
						up = true;
						break;
					case Canvas.DOWN:
						down = true;
						break;
				}
				break;
		}

		// on a press only: the release of the key that opened the text must not close it
		if (type == 1 && (gameAction == Canvas.FIRE || key == Canvas.KEY_NUM5))
		{
			setState(STATE_HELP_MENU);
			selectionIndex = beventSelectionIndex;
			leave = true;
		}
		
		if (!leave)
		{
			// scrolling lasts while the key is held down
			if (up)
			{
				moveUp = type == 1;
				// The return keeps a single event from changing both scroll flags.
				return;
			}
			if (down)
				moveDown = type == 1;
		}
	}
	
	/**
	 * Opens the main menu with the row for the area being left: 2 from help, 1 from statistics, 0
	 * otherwise. The selection is set after setState because setState puts it back to 0.
	 */
	private void goToMainMenu()
	{
		switch(state)
		{
			case STATE_HELP_MENU:
			case STATE_HELP_TEXT:
			case STATE_TYPED_TEXT:
			case STATE_INFO_TEXT:
				beventSelectionIndex = 2;
				break;
			case STATE_STATS_MENU:
			case STATE_LINE_CHART:
			case STATE_BAR_CHART:
			case STATE_RANKINGS:
				beventSelectionIndex = 1;
				break;
			default:
				beventSelectionIndex = 0;
				break;
		}
		setState(STATE_MAIN_MENU);
		selectionIndex = beventSelectionIndex;
	}
	
	/**
	 * Takes at most one event from the queue. event[0] holds the key code and event[1] is 1 for a
	 * press or 2 for a release. The event goes to the handler for the current state.
	 */
	private void pollKeyEvents()
	{
		byte[] event;
		if((event = keyQueue.poll()) != null)
		{
			byte type = event[1];
			byte key = event[0];
			int gameAction = getGameAction(key);
			switch(state)
			{
				case STATE_MAIN_MENU:
					nothing2(type, key, (byte)4);
					break;
				case STATE_USER_MENU:
					nothing2(type, key, (byte)3);
					break;
				case STATE_NEW_USER:
					if(type == 1)
					{
						// Fire from a key other than 5 confirms the name, because 5 is a letter
						// key during text entry.
						if(gameAction == Canvas.FIRE && key != Canvas.KEY_NUM5)
						{
							processState();
							break;
						}
						handleKeyboard(key, gameAction, false);
					}
					break;
				case STATE_SELECT_USER:
				case STATE_DELETE_USER:
				case STATE_STATS_USER:
					// The list handler is told how many rows are visible: the user count, but no
					// more than 5.
					handleKey2(type, key, (byte)(users.length < 5 ? users.length : 5));
					break;
				case STATE_GROUP_MENU:
					nothing2(type, key, (byte)3);
					break;
				case STATE_LEVEL_SELECT:
					handleLevelSelectKey(type, key);
					break;
				case STATE_ACTIVITY:
					currentActivity.handleKey(type, key, getGameAction(key));
					break;
				case STATE_USER_READY:
					if(type == 1 && (key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE))
						processState();
					break;
				case STATE_HELP_MENU:
				case STATE_STATS_MENU:
					nothing2(type, key, (byte)3);
					break;
				case STATE_HELP_TEXT:
				case STATE_INFO_TEXT:
					handleScrollKey(type, key, gameAction);
					break;
				case STATE_TYPED_TEXT:
					if(type == 1)
						handleTypingKey(key, gameAction);
					break;
				case STATE_LINE_CHART:
				case STATE_BAR_CHART:
				case STATE_RANKINGS:
					if(type == 1)
						handleChartKey(key, gameAction);
					break;
				case STATE_CONTINUE_MENU:
				case STATE_CONFIRM_DELETE:
				case STATE_CONFIRM_NEW_GAME:
				case STATE_MODE_MENU:
				case STATE_PAIR_MENU_1:
				case STATE_PAIR_MENU_2:
				case STATE_PAIR_MENU_3:
					nothing2(type, key, (byte)2);
					break;
				case STATE_LEVEL_FINISHED:
					if(type == 1 && (gameAction == Canvas.FIRE || key == Canvas.KEY_NUM5))
						processState();
					break;
				case STATE_FINAL_SCORE:
					if(type == 1 && (key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE))
						goToMainMenu();
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Leaves the typing demo for the help menu on 5 or fire.
	 */
	private void handleTypingKey(int key, int gameAction)
	{
		if(gameAction == Canvas.FIRE || key == Canvas.KEY_NUM5)
		{
			setState(STATE_HELP_MENU);
			selectionIndex = beventSelectionIndex;
		}
	}
	
	/**
	 * On the charts, left or 4 moves to the previous user and right or 6 to the next, within the
	 * list, and the chart data is reloaded. 5 or fire returns to the statistics menu. The rankings
	 * page only reacts to 5 or fire.
	 */
	private void handleChartKey(int key, int gameAction)
	{
		if(gameAction != Canvas.FIRE && key != Canvas.KEY_NUM5)
		{
			if(state != STATE_RANKINGS)
			{
				boolean changed = false;
				if(gameAction != Canvas.LEFT && key != Canvas.KEY_NUM4)
				{
					if((gameAction == Canvas.RIGHT || key == Canvas.KEY_NUM6) && currentActivityLevel < users.length - 1)
					{
						currentActivityLevel++;
						changed = true;
					}
				}
				else if(currentActivityLevel > 0)
				{
					currentActivityLevel--;
					changed = true;
				}
				if(changed)
				{
					currentActivityUserName = users[currentActivityLevel];
					if(state == STATE_BAR_CHART)
					{
						// The record store numbers users from 1, so the list index is raised by
						// one.
						splitScores = RecordStore.getLevelsCompleted(currentActivityLevel + 1);
						return;
					}
					if(state == STATE_LINE_CHART)
					{
						chartScores = RecordStore.getPoints(currentActivityLevel + 1);
						maxScore = Rng.max(chartScores);
						// round the axis step up to a multiple of 50
						int z;
						// With a highest score of 420, z stops at 2 because 600 ≥ 420, so each
						// axis step is 100.
						for(z = 1; z * 6 * 50 < maxScore; z++) {}
						maxScore = 50 * z;
						return;
					}
				}
			}
			return;
		}
		setState(STATE_STATS_MENU);
		selectionIndex = beventSelectionIndex;
	}
	
	/**
	 * Multi-tap entry into the shared inputBuffer. In letter mode, 0 or left deletes the last
	 * character and 1 is ignored. Keys 2 to 9 write or cycle characters from GameData.KEY_CHARS.
	 * Any other key returns at once.
	 */
	public static void handleKeyboard(int keyCode, int gameAction, boolean allowDigits)
	{
		int digit = -1;
		switch (keyCode)
		{
			case Canvas.KEY_NUM0:
				if (allowDigits)
				{
					digit = 0;
					break;
				}
				if (inputPos!=-1)
				{
					inputPos--;	
					// The length is cut to inputPos+1, so inputPos -1 leaves the buffer empty.
					inputBuffer.setLength(inputPos+1);  
					repeatCount = 0;lastDigit = 0;
				}
				break;
			case Canvas.KEY_NUM1:
				if (allowDigits)
					digit = 1;
				break;
			case Canvas.KEY_NUM2:
				digit = 2;
				break;
			case Canvas.KEY_NUM3:
				digit = 3;
				break;
			case Canvas.KEY_NUM4:
				digit = 4;
				break;
			case Canvas.KEY_NUM5:
				digit = 5;
				break;
			case Canvas.KEY_NUM6:
				digit = 6;
				break;
			case Canvas.KEY_NUM7:
				digit = 7;
				break;
			case Canvas.KEY_NUM8:
				digit = 8;
				break;
			case Canvas.KEY_NUM9:
				digit = 9;
				break;
			default:
				switch (gameAction)
				{
					case Canvas.LEFT:
						if (inputPos!=-1)
						{
							inputPos--;	
							inputBuffer.setLength(inputPos+1);  
							repeatCount = 0;lastDigit = 0;
						}
						break;
				}
				return;
		}

		// a full buffer takes only the key of its last character
		if (digit!=-1 && (inputPos < maxDigits-1 || digit == lastDigit))
		{
			// a new key or a slow repeat starts the next character, otherwise cycle the current one
			if(inputPos < maxDigits-1 && ( digit!= lastDigit  || (System.currentTimeMillis()-lastDigitPressTime) > (800L)))
			{
				// The buffer grows only when the new position is past its current length.
				inputPos++;  if (inputBuffer.length()<inputPos+1)  inputBuffer.setLength(inputPos+1);
				repeatCount = 0; lastDigit = (byte)digit;
			}
			else 
			{
				// Pressing 2 twice within 800 ms writes KEY_CHARS[2][0] and then replaces it with
				// KEY_CHARS[2][1]. The count wraps back to 0 at the end of the row.
				repeatCount++;
				
				int maxRept = GameData.KEY_CHARS[lastDigit].length;
				// In letter mode, the last character of each KEY_CHARS row is left out of the
				// cycle.
				if (!allowDigits) 
					maxRept--;
				if (repeatCount==maxRept)
					repeatCount=0;				
			}
		
			inputBuffer.setCharAt(inputPos, (GameData.KEY_CHARS[lastDigit][repeatCount]));	
			lastDigitPressTime = System.currentTimeMillis();
		}			
	}

	/**
	 * Switches states in two phases. First it frees what the state being left holds, then it sets
	 * up the new one. pending nextState is always cleared at the end. The old state is read before
	 * state is overwritten.
	 */
	private void setState(byte newState)
	{
		switch (state)
		{
			case STATE_MAIN_MENU:
				// The cancel command is shown on every screen except the main menu.
				addCommand(cancelCommand);
				break;
			case STATE_SELECT_USER:
			case STATE_DELETE_USER:
				// The stats user list is kept, because the charts that follow page through it.
				users = null;
				break;
			case STATE_HELP_TEXT:
			case STATE_TYPED_TEXT:
			case STATE_INFO_TEXT:
				yPositions = null;
				moveDown = false;
				moveUp = false;
				break;
			case STATE_BAR_CHART:
				if (arrow != null)
				{
					arrow.release();
					arrow=null;
				}
				users = null;
				splitScores = null;
				// falls through
			case STATE_LINE_CHART:
				chartImage = null;
				chartScores = null;
				if (arrow != null)
				{
					arrow.release();
					arrow=null;
				}
				users = null;
				break;
			case STATE_RANKINGS:
				rankings = null;
				break;
			default:
				break;
		}
		// Memory is reclaimed between states, because the splash, chart and text data are large.
		Rng.collectGarbage();
		byte previousState = state;
		state = newState;

		// states that leave this block with "break setup" keep their selection and message
		setup:
		{
			switch (newState)
			{
				case STATE_LOGO:
					try
					{
						titleSplash = Image.createImage("/renrolia.png");
						splashTimeCount = System.currentTimeMillis();
					}
					catch (IOException e)
					{
					}
					break setup;
				case STATE_MAIN_MENU:
					// The main menu shows the start command only. Coming from the logo, it also
					// drops the splash and resumes a saved level run when the record store reports
					// one for this canvas.
					addCommand(startCommand);
					removeCommand(cancelCommand);
					if (previousState == STATE_LOGO)
					{
						titleSplash = null;
						Rng.collectGarbage();
					}
					try
					{
						comebackState = -1;
						currentActivityUserName = null;
					}
					catch (Exception e)
					{
					}
					if (previousState == STATE_LOGO)
					{
						titleSplash = null;
						// resume a saved level run
						if (recordStore.isUserSetup(this))
						{
							// getNextLevel works from the scores and question position that
							// isUserSetup has placed on this canvas.
							playingLevels = true;
							activityIndex = getNextLevel();
						}
					}
					break;
				case STATE_USER_MENU:
				case STATE_GROUP_MENU:
				case STATE_LEVEL_SELECT:
				case STATE_HELP_MENU:
				case STATE_STATS_MENU:
				case STATE_CONTINUE_MENU:
				case STATE_CONFIRM_DELETE:
				case STATE_CONFIRM_NEW_GAME:
				case STATE_PAIR_MENU_1:
				case STATE_PAIR_MENU_2:
				case STATE_PAIR_MENU_3:
					break;
				case STATE_NEW_USER:
					splashTimeStamp = 0;
					inputBuffer.setLength(0);
					repeatCount = 0;
					inputPos = -1;
					lastDigit = 0;
					// Names are limited to 7 characters, so inputPos runs from -1 to 6.
					maxDigits = 7;
					break setup;
				case STATE_SELECT_USER:
				case STATE_DELETE_USER:
				case STATE_STATS_USER:
					cursorIndex = 0;
					selectionIndex = 0;
					users = RecordStore.getRegisteredUsers();
					break setup;
				case STATE_ACTIVITY:
					Rng.collectGarbage();
					// An activity in state 6 is resumed for the user who left it. Otherwise a new
					// activity is built for activityIndex.
					if (currentActivity != null && currentActivity.state == 6)
					{
						currentActivityLevel = comebackLevel;
						currentActivityUserName = comebackUserName;
						currentActivity.resume();
						break setup;
					}
					currentActivity = createActivity(activityIndex);
					if (previousState == STATE_LEVEL_SELECT)
					{
						// createActivity sets the run's current level, so a level chosen in level
						// select overrides it here.
						currentActivity.setLevel((byte)(levelBase + selectionIndex));
						break setup;
					}
					errors = new boolean[6];
					break setup;
				case STATE_USER_READY:
					splashTimeStamp = 0;
					// Text 25 greets the user, and the run totals start from zero.
					messageTextId = 25;
					resetScores();
					break setup;
				case STATE_HELP_TEXT:
					calculateHeight(52, 65);
					// Help and info texts scroll 10 px every 50 ms while a key is held.
					pixelPertick = 10;
					scrollTimerTick = 50L;
					break setup;
				case STATE_TYPED_TEXT:
					wordIndex = -1;
					timerTick = System.currentTimeMillis();
					showingWord = true;
					displayedSubLength = 0;
					wordInternalPos = 0;
					subWordDone = false;
					break setup;
				case STATE_BAR_CHART:
					Rng.collectGarbage();
					splitScores = RecordStore.getLevelsCompleted(currentActivityLevel + 1);
					// falls through
				case STATE_LINE_CHART:
					Rng.collectGarbage();
					createArrow();
					// state already holds the new value, so this check separates the line chart
					// from the bar chart, which falls through from above.
					if (state == STATE_LINE_CHART)
					{
						chartScores = RecordStore.getPoints(currentActivityLevel + 1);
						chartScores = RecordStore.getPoints(currentActivityLevel + 1);
						maxScore = Rng.max(chartScores);
						int z;
						for (z = 1; z * 6 * 50 < maxScore; z++) {}
						maxScore = 50 * z;
					}
					try
					{
						// If the chart image fails to load, chartImage stays null and
						// renderStatistics draws only the arrows.
						chartImage =  Image.createImage("/grafica.png");
					}
					catch (Exception e) 
					{
					}
					break setup;
				case STATE_RANKINGS:
					Rng.collectGarbage();
					break setup;
				case STATE_MODE_MENU:
					// Mode selection clears the error flags and resets the menu itself. It skips
					// clearMessage, so a pending message window stays visible.
					errors = null;
					splashTimeStamp = 0;
					beginTime = System.currentTimeMillis();
					selectionIndex = 0;
					break setup;
				case STATE_INFO_TEXT:
					calculateHeight(124, 128);
					pixelPertick = 10;
					scrollTimerTick = 50L;
					break setup;
				default:
					break setup;
			}
			clearMessage();
			splashTimeStamp = 0;
			beginTime = System.currentTimeMillis();
			selectionIndex = 0;
		}
		nextState = -1;
	}
	
	/**
	 * currentQuestion starts at -1 so that the first getNextLevel call moves it to question 0 of
	 * level 1.
	 */
	private void resetScores()
	{
		logicScore = 0;
		timeScore = 0;
		neverScore = 0;
		currentLevel = 1;
		currentQuestion = -1;
		hasErros = false;
	}
	
	/**
	 * Draws the text word-wrapped to the given width and returns the y below the last line;
	 * a null graphics only measures.
	 */
	public static int _paint(Graphics graphics, Painter painter, String text, int left, int top, int width, FontManager fontManager, Font font, boolean centered, boolean useFont, int color)
	{
		// Word-wraps text into width px from (left, top) and returns the y just below the last
		// line. When graphics is null, lines are only measured. A colour of -1 draws white,
		// because setColor ignores the high byte. Example: three 40 px words with 4 px spaces in a
		// width of 100 take two lines, so the result is top plus two line heights.
		if (graphics != null && useFont)
		{
			graphics.setFont(font);
			graphics.setColor(color);
		}
		// Text uses the given Font, or the FontManager's line height and widths when useFont is
		// false.
		int lineHeight = useFont ? font.getHeight() : (int)fontManager.lineHeight;
		int x = left;
		int y = top;
		int length = text.length();
		BUFFER.setLength(0);
		LINEBUFFER.setLength(0);
		for (int i = 0; i < length; i++)
		{
			boolean notSpace;
			do
			{
				// Each pass reads one word up to the next space or the end of the text.
				char charAt = text.charAt(i++);
				notSpace = charAt != ' ';
				if (notSpace)
					BUFFER.append(charAt);
			}
			while (notSpace && i < length);
			if (BUFFER.length() > 0)
			{
				String word = BUFFER.toString();
				int wordWidth = useFont ? font.stringWidth(word) : fontManager.stringWidth(word);
				// A word that would pass the right edge flushes the current line first. The word
				// then starts the next line.
				if (x + wordWidth > left + width)
				{
					x = left;
					int lineX = left;
					int anchor = 0;
					String line = LINEBUFFER.toString().trim();
					if (centered)
					{
						if (useFont)
						{
							lineX = left + width / 2;
							// Anchor 65 is BASELINE|HCENTER, so centred lines are drawn on the
							// baseline at y plus one line height. Anchor 0 counts as TOP|LEFT.
							anchor = 65;
						}
						else
						{
							int lineWidth = fontManager.stringWidth(line);
							lineX = width / 2 + left - (lineWidth >> 1);
						}
					}
					if (graphics != null)
					{
						if (useFont)
							graphics.drawString(line, lineX, y + lineHeight, anchor);
						else
							fontManager.drawString(graphics, painter, lineX, y, line);
					}
					y += lineHeight;
					LINEBUFFER.setLength(0);
				}
				LINEBUFFER.append((Object)BUFFER);
				x += wordWidth;
			}
			if (!notSpace)
			{
				int spaceWidth = useFont ? font.charWidth(' ') : (int)fontManager.spaceWidth;
				if (x + spaceWidth > left + width)
				{
					x = left;
					int lineX = left;
					int anchor = 0;
					String line = LINEBUFFER.toString();
					if (centered)
					{
						if (useFont)
						{
							lineX = left + width / 2;
							anchor = 65;
						}
						else
						{
							int lineWidth = fontManager.stringWidth(line);
							lineX = width / 2 + left - (lineWidth >> 1);
						}
					}
					if (graphics != null)
					{
						if (useFont)
							graphics.drawString(line, lineX, y + lineHeight, anchor);
						else
							fontManager.drawString(graphics, painter, lineX, y, line);
					}
					y += lineHeight;
					LINEBUFFER.setLength(0);
				}
				// A space is added only after a word on the same line, so lines never start with a
				// space.
				if (x != left)
				{
					x += spaceWidth;
					LINEBUFFER.append(' ');
				}
				// The inner loop has already moved past the space, so this cancels the for-loop's
				// own increment.
				i--;
			}
			BUFFER.setLength(0);
		}
		int lineX = left;
		int anchor = 0;
		String line = LINEBUFFER.toString();
		if (centered)
		{
			int centerX;
			if (useFont)
			{
				anchor = 65;
				centerX = left + width / 2;
			}
			else
			{
				int lineWidth = fontManager.stringWidth(line);
				centerX = width / 2 + left - (lineWidth >> 1);
			}
			lineX = centerX;
		}
		if (graphics != null)
		{
			if (useFont)
				graphics.drawString(line, lineX, y + lineHeight, anchor);
			else
				fontManager.drawString(graphics, painter, lineX, y, line);
		}
		// The remaining line is always drawn, so the result is at least one line height below top,
		// even for empty text.
		return y + lineHeight;
	}

	/**
	 * Queues the key as a press of type 1. The key code is cast to a byte, and the run loop
	 * handles the event later.
	 */
	public final void keyPressed(int i)
	{
		// while a main or user menu entry is confirming, further presses are ignored
		if((state != STATE_MAIN_MENU && state != STATE_USER_MENU) || (!longKeyHold && splashTimeStamp != 0))		
			keyQueue.add((byte)i, (byte)1); 
	}

	public final void keyReleased(int keyCode)
	{
		// Releases are always queued. The scrolling texts rely on them to stop moving.
		keyQueue.add((byte)keyCode, (byte)2);
	}
	
	
	/**
	 * Clears the shared multi-tap input and sets its length limit, the same way setState prepares
	 * name entry.
	 */
	public static void resetInput(byte limitInputDigits)
	{
		inputBuffer.setLength(0);
		repeatCount = 0; inputPos = -1; lastDigit = 0; maxDigits = limitInputDigits;
	}

	
	/**
	 * Returns Integer.MIN_VALUE when the platform rejects the key code, so keys without a game
	 * action never match any action constant.
	 */
	public final int getGameAction(int i)
	{
		int g = Integer.MIN_VALUE;
		try
		{
			g = super.getGameAction(i);
		}
		catch(Exception e)
		{}
		return g;
	}
	
	
	/**************************************/
	/*****		ACTIVITY CREATION Y STUFF			*/
    /**************************************/	

	private HintCard createActivity(int levelInd)
	{
		// Builds the activity for index 0 to 5 at the current level. The question number is
		// currentQuestion+1. Any other index gives null. The play-done and cancel flags are
		// cleared for the new activity.
		HintCard activity = null;
        
		switch (levelInd)
		{
			case 0:
				activity = new KnowledgeActivity(textTable, (byte)3, (byte)(currentQuestion + 1), null, null, null, null, null, fontSmall, fontMedium, this, (short)131);
				break;
			case 1:
				activity = new DiffernceActivity(textTable, (byte)1, (byte)(currentQuestion + 1), null, null, null, null, null, fontSmall, fontMedium, this, (short)130);
				break;
			case 2:
				activity = new SequenceActivity(textTable, (byte)1, (byte)(currentQuestion + 1), null, null, null, null, null, fontSmall, fontMedium, this, (short)132);
				break;
			case 3:
				activity = new SpeedActivity(textTable, (byte)3, (byte)(currentQuestion + 1), null, null, null, null, null, fontSmall, fontMedium, this, (short)134);
				break;
			case 4:
				activity = new MatchActivity(textTable, (byte)1, (byte)(currentQuestion + 1), null, null, null, null, null, fontSmall, fontMedium, this, (short)135);
				break;
			case 5:
				activity = new MemoryActivity(textTable, (byte)3, (byte)(currentQuestion + 1), null, null, null, null, null, fontSmall, fontMedium, this, (short)137);
				break;
			default:
				break;
		}
		if (activity != null)
			activity.setLevel(currentLevel);

        selectedPlay_activityDone = false;
        selected_cancelLevel = false;
        return activity;
	}

	
    /**************************************/
    /*****		QUESTION COUNTER STUFF			*/
    /**************************************/	

	private byte getNextLevel()
	{
		// Moves to the next question and returns its activity index, which is the first element of
		// the GameData.LEVELS row. It returns -1 when the run ends.
		if (currentActivity!=null && currentActivity.failed)
			hasErros = true;
		currentQuestion++;
		// After the last question of a level, the level goes up. With 3 questions in level 1 and
		// no errors, the question moves from 2 to 3, so the level becomes 2, the message becomes
		// 117 and LEVELS[1][0][0] is returned.
		if (currentQuestion>=GameData.LEVELS[currentLevel-1].length)
		{
			currentLevel++;
			
			// a level with errors ends the run
			if (hasErros)
			{
				messageTextId = (short)(112+currentLevel);
				errors = null;
				return -1;
			}
			// Passing a level shows message 115 plus the new level and switches to
			// STATE_LEVEL_FINISHED. The first question of the new level is still returned.
			messageTextId = (short)(115+currentLevel);
			currentQuestion = 0;
			
			if (currentLevel>GameData.LEVELS.length)
			{
				errors = null;
				return -1;
			}
			setState(STATE_LEVEL_FINISHED);
		}
				
		return GameData.LEVELS[currentLevel-1][currentQuestion][0];
	}
	
	/**
	 * In a level run, an activity kind already marked in errors is unavailable. errors must not be
	 * null then. In practice mode every kind is available.
	 */
	public final boolean isAvailable(byte temp)
	{
		if (playingLevels && errors[temp])
			return false;
		return true;
	}

	
	/**************************************/
	/*****			COMMAND MENU SUPPORT		*/
	/**************************************/	
	
	
	public final void commandAction(Command command, Displayable displayable)
	{
		// Cancel flags an open activity as cancelled and returns to the main menu. The start
		// command works like confirming with fire, or starts the confirm blink in plain menus.
		if (command == cancelCommand)
		{
			if (state == STATE_ACTIVITY)
				selected_cancelLevel = true;

			goToMainMenu();
		}
		else	
		{
			// Outside an activity, the start command also sets selectedPlay_activityDone.
			if (state!=STATE_ACTIVITY)
				selectedPlay_activityDone = true;
			
			switch (state)
			{
				case STATE_NEW_USER:
				case STATE_USER_READY:
				case STATE_LEVEL_FINISHED:
				{
					processState();
					break;
				}	
				case STATE_HELP_TEXT:
				case STATE_TYPED_TEXT:
				case STATE_INFO_TEXT:
				{
					setState(STATE_HELP_MENU);
					selectionIndex = beventSelectionIndex;
					break;
				}
				case STATE_LINE_CHART:
				case STATE_BAR_CHART:
				case STATE_RANKINGS:
				{
					setState(STATE_STATS_MENU);
					selectionIndex = beventSelectionIndex;
					break;
				}
			    case STATE_FINAL_SCORE:
			    {
			    	goToMainMenu();
			    	break;
			    }
				default:
				{
					if(!longKeyHold)
					{
						longKeyHold = true;
						keyHoldTime = System.currentTimeMillis();								
					}	
				}
			}
		}
	}
	
	
	/**
	 * Throws any Throwable without declaring it. At the call site T is inferred as an unchecked
	 * type, so the checked exception passes through. The return type lets callers write throw
	 * rethrow(e), so that path counts as ending in a throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T 
	{
		throw (T) e;
	}

}
