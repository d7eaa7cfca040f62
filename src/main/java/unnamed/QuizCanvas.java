/*
 * Runs a full-screen quiz game on a MIDP game canvas as a state machine keyed by byte state codes.
 * The game thread's run loop first advances the current screen's timers, animations or quiz stage.
 * It then repaints at most every 66 ms and takes one queued key event, which pollInput passes to a
 * handler for the current state. On menu screens a selection first plays a short knock animation;
 * when it ends, handleSelect sets newState, and run commits it through changeState 500 ms later.
 * changeState frees what the old state loaded and loads what the new one needs, and paint picks a
 * drawing routine by the same state. drawWrappedText does all word wrapping, and with a null
 * Graphics it only measures.
 */
package unnamed;

import com.renrolia.games.brain.BrainMIDlet;
import com.renrolia.games.common.midp20.Painter;
import com.renrolia.games.common.midp20.SoundController;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Also the Runnable for the game thread; startGameThread only builds the Thread, and run expects
 * the constructor to have loaded texts, the Painter, the sound controller and the save store.
 */
public final class QuizCanvas extends GameCanvas implements Runnable {

	/**
	 * Value of hintTextType while the heading line (text 35) is shown, before the rows of
	 * Tables.kerningTriples are stepped through.
	 */
	private static final byte HINT_TITLE = -1;
	/**
	 * Shared "none" marker for newState, nextStageId, messageId, knockState, pendingChartState and
	 * questionIndex.
	 */
	private final static byte UNDEFINED = -1;
	//ESTADOS
	private final static byte STATE_INIT = 0;
	/**
	 * State codes are the case labels of the switches in paint, run, pollInput, handleSelect,
	 * changeState and returnToMenu, so a new state needs a branch in each switch where it should
	 * act.
	 */
	private final static byte STATE_MENU_INIT = 1;
	private final static byte STATE_MENU_START_AGAIN = 2;
	private final static byte STATE_NAME_INPUT = 3;
	private final static byte STATE_LEVEL_LIST = 4;
	private final static byte STATE_LEVEL_MENU = 5;
	private final static byte STATE_IN_STAGE = 6;
	private final static byte STATE_MENU_CONTINUE = 7;
	private final static byte STATE_MENU_KM = 8;
	private final static byte STATE_GAME = 9;
	private final static byte STATE_MENU_GENERATED = 10;
	private final static byte STATE_MENU_AUTHOR = 11;
	private final static byte STATE_MENU_SUMMARY = 12;
	private final static byte STATE_MENU_SUMMARY_SCREEN_12 = 13;
	private final static byte STATE_MENU_SUMMARY_SCREEN_13 = 14;
	private final static byte STATE_MENU_SUMMARY_SCREEN_14 = 15;
	private final static byte STATE_MENU_KM_SCREEN_16 = 16;
	private final static byte STATE_MENU_KM_SCREEN_17 = 17;
	private final static byte STATE_MENU_KM_SCREEN_18 = 18;
	private final static byte STATE_MENU_KM_SCREEN_19 = 19;
	private final static byte STATE_MENU_KM_SCREEN_20 = 20;
	private final static byte STATE_MENU_KM_SCREEN_21 = 21;
	private final static byte STATE_MENU_KM_SCREEN_22 = 22;
	private final static byte STATE_MENU_KM_SCREEN_23 = 23;
	private final static byte STATE_MENU_KM_SCREEN_24 = 24;
	/**
	 * Between-levels screen of career mode: nextLevelId enters it when a level is done, and run
	 * enters it when the career has no next stage.
	 */
	private final static byte MENU_GENERATED = 25;
	private final static byte END = 26;
	/**
	 * Result screen that shows lastScore in the bubble; handleSelect on MENU_GENERATED enters it
	 * only when a personal best or top score message applies.
	 */
	private final static byte STATE_SPLASH = 27;
	private final static byte CAREER_GRID = 28;

	/**
	 * Static scratch buffer shared by paint helpers, the constructor and drawWrappedText, which
	 * clears it; any text built here must be turned into a String before drawWrappedText is
	 * called.
	 */
	private static StringBuffer _formatBuffer = new StringBuffer();
	/**
	 * Collects the words of the line drawWrappedText is building until the line is flushed.
	 */
	private static StringBuffer _wordBuffer = new StringBuffer();

	/**
	 * Created by reflection from the first line of classnames.properties; all image drawing goes
	 * through it.
	 */
	private Painter g2d;
	public Thread gameThread;
	private boolean finished; //boolean para detectar el fin de la aplicación  
	/**
	 * Time of the last repaint that run forced; keeps forced repaints at least 66 ms apart.
	 */
	private long canvasTime; //último momento en que se pintó el canvas
	//cola de teclas pulsadas/liberadas
	private EventQueue keyInput;
	//estado actual de ejecución del juego
	private byte screenState;
	/**
	 * Target state picked by handleSelect, UNDEFINED when none; run commits it 500 ms after
	 * stateStartTime, and changeState always clears it.
	 */
	private byte newState;
	private MIDlet midlet;
	//sonido para el juego
	private SoundController sound;
	/**
	 * Loaded by SaveStore.loadSettings and toggled by option 2 of the main menu.
	 */
	public boolean soundEnable;
	public short score;
	/**
	 * Both are zero until the first paint in STATE_INIT measures the clip, then capped at 176 by
	 * 220.
	 */
	private short canvasWidth;
	private short canvasHeight;
	private TextResource texts;
	/**
	 * Scroll position of the text screens, kept between 0 and a negative bound; it is added to the
	 * lineOffsets positions.
	 */
	private short yScrollOffset;
	/**
	 * Timestamp shared by the hint reveal timers and the scroll throttling; each of those screens
	 * resets it on entry or on each step.
	 */
	private long messageTimer;
	private boolean scrollUp;
	private boolean scrollDown;
	private byte yScrollSpeed;
	private long scrollDelay;
	/**
	 * Start y of each line from layoutLines, plus one last entry holding the total height and one
	 * more line, which is the scroll bound.
	 */
	private short[] lineOffsets;
	private Font mediumSystemFont;
	private Font smallSystemFont;
	private Font italicSystemFont;
	/**
	 * HINT_TITLE, or a row index into Tables.kerningTriples, whose entries are the heading line,
	 * the first revealed line and the last revealed line.
	 */
	private byte hintTextType;
	private boolean showHint;
	/**
	 * Count of characters of the current hint line already revealed.
	 */
	private short letras;
	/**
	 * Offset of the line being revealed from the row's first line.
	 */
	private short hintLineOffset;
	/**
	 * Set once the whole current line is shown, which starts the 2500 ms pause before the next
	 * line.
	 */
	private boolean hintReady;
	private Image spritesImage;
	private Image boardImage;
	private Image boardCutImage;
	private Image titleImage;
	private Image bubbleImage;
	private Image imGrafica;
	public Image backgroundImage;
	/**
	 * Start of STATE_INIT; run leaves for the main menu after 2000 ms.
	 */
	private long splashStartTime;
	/**
	 * Set when a knock animation ends; a pending newState waits 500 ms from here.
	 */
	private long stateStartTime;
	//fuentes bitmap
	private BitmapFont mediumBitmapFont;
	private BitmapFont smallBitmapFont;
	//sprites
	private Sprite introSprite;
	/**
	 * Either 0 or 1: 1 once the teacher sprite has been shown 1000 ms; it is the sprite frame,
	 * gates the option labels and the arm, and in the main and player menus gates key presses.
	 */
	private byte ticTimer;
	private long screenEntryTime;
	private Sprite armSprite;
	private Sprite barChartSprite;
	private Sprite tocSprite;
	/**
	 * UNDEFINED when idle, 0 while the knock plays, which makes drawOptionLabels paint tocSprite.
	 */
	private byte knockState;
	/**
	 * Frame of tocSprite, advanced on every second knock step.
	 */
	private byte knockFrame;
	/**
	 * Option to restore as modeState when coming back to a parent menu.
	 */
	private byte savedSelection;
	/**
	 * Highlighted option in the current menu; on list screens it is the row inside the visible
	 * window.
	 */
	private byte modeState;
	private long knockTime;
	/**
	 * Counts 100 ms knock ticks; at 4 the knock ends and the selection is applied.
	 */
	private byte knockStep;
	private boolean knocking;
	//datos entrada texto
	public static byte inputCursor;
	/**
	 * Multi-tap text entry state is static so the static handleDigitKey, resetInput and
	 * drawNameEntry can use it without an instance; inputCursor is the index of the last typed
	 * character, -1 when empty, keyCycleIndex is the letter reached on the current key, lastDigit
	 * that key, lastKeyTime its last press.
	 */
	public static byte keyCycleIndex;
	public static byte lastDigit;
	public static long lastKeyTime;
	public static byte maxInputLength;
	public static StringBuffer inputText;
	private SaveStore saveStore;
	/**
	 * Player names from SaveStore.getPlayerNames for the list screens and chart screens;
	 * changeState drops them when those screens are left.
	 */
	private String[] levelENames;
	/**
	 * Index of the first name shown in the five-row list window.
	 */
	private byte subMenuPos;
	private BaseScreen currentStage;
	/**
	 * Stage id for createStage, UNDEFINED when no stage is pending; in career mode nextLevelId
	 * sets it.
	 */
	private byte nextStageId;
	/**
	 * Text line shown in the speech bubble by drawHud; UNDEFINED hides the bubble.
	 */
	private short messageId;
	public String selectedName;
	public int selectedIndex;
	/**
	 * Copies of the player taken when a stage asks to exit, restored when a stage with stageId 6
	 * is resumed.
	 */
	public String savedName;
	public int savedIndex;
	/**
	 * Chart screen that STATE_IN_STAGE opens once a player is picked, set by the statistics menu.
	 */
	private byte pendingChartState;
	//arrays lineGraph y barGraph
	private int[] lineGraph;
	/**
	 * One bar value per category; each bar is drawn as its share of their sum.
	 */
	private long[] barGraph;
	/**
	 * Vertical step of the line chart, rounded up to 50 times s so that six steps reach the
	 * largest value.
	 */
	private int maxvalue;
	/**
	 * Rows of player number (starting at 1) and points, from SaveStore.getRanking.
	 */
	private int[][] rankingList;
	private byte soundHandle;
	public byte levelNumber;
	public byte questionIndex;
	public byte wrongCount;
	public int bonusPointsA;
	public int bonusPointsB;
	public int bonusPointsC;
	private boolean careerMode;
	/**
	 * Lowest number shown in STATE_MENU_KM; the list shows numbers from it to 3, so it has 4 minus
	 * optionOffset entries.
	 */
	private byte optionOffset;
	/**
	 * Stage id picked in practice mode, copied to nextStageId on selection.
	 */
	private byte optionId;
	public Sprite signSprite;
	private int lastScore;
	/**
	 * Nine flags, one per stage id, set in career mode when that stage finishes; isAnswered reads
	 * them.
	 */
	private boolean[] playedStages;

	/**
	 * Builds the canvas and loads what every state needs: helper class names, texts, settings and
	 * system fonts; any failure escapes unchecked through rethrow.
	 */
	public QuizCanvas(boolean suppressKeyEvents, MIDlet midlet) {
		super(suppressKeyEvents);
		try {
			//pantalla completa
			setFullScreenMode(true);
			// Lines end at '\n' and '\r' is skipped; a line is only stored when its '\n' is read,
			// and at most three lines fit.
			InputStream propsStream = getClass().getResourceAsStream("/classnames.properties");
			int numberChar;
			String payback[] = new String[3];//nºlineas del fichero
			//Leer el fichero properties con los nombres de clase
			int lineType = 0;
			// Each pass reads one line into _formatBuffer; the loop ends when read returns -1.
			do {
				_formatBuffer.setLength(0);

				while ((numberChar = propsStream.read()) != -1) {
					if (numberChar != 10 && numberChar != 13) { // caracter != \n && != \r
						_formatBuffer.append((char) numberChar);
					} else {
						if (numberChar != 13) {
							payback[lineType++] = _formatBuffer.toString();
							break;
						}
					}
				}
			} while (numberChar != -1);
			propsStream.close();

			// Key queue with five slots, filled by keyPressed and keyReleased.
			keyInput = new EventQueue((short) 5);
			this.midlet = midlet;

			//cargamos las clases
			g2d = (Painter) Class.forName(payback[0]).newInstance();
			sound = (SoundController) Class.forName(payback[2]).newInstance();
			sound.init((byte) 1);
			//empezar en estado inicial
			changeState(STATE_INIT);
			this.texts = new TextResource();
			//Cargo todos los textos del cuestionario
			InputStream textStream = getClass().getResourceAsStream("/textos.txt");
			// A false result from loadLines becomes an exception, which stops construction.
			if (!texts.loadLines(textStream, null, 300, 138)) {
				throw new Exception();
			}
			try {
				textStream.close();
			} catch (Exception e) {
			}

			inputText = new StringBuffer();

			this.saveStore = new SaveStore();
			// Settings fill soundEnable before updateSoundOption sets the main menu's sound label.
			this.saveStore.loadSettings(this);
			this.updateSoundOption();
			//creo fuentes de sistema q usaremos en el juego
			smallSystemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			mediumSystemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			italicSystemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);

			// A byte field starts at 0, which is a real stage id, so it must be marked UNDEFINED
			// explicitly.
			nextStageId = UNDEFINED;
		} catch (Throwable thrown) {
			// Passes checked and unchecked throwables out of the constructor without wrapping
			// them.
			throw rethrow(thrown);
		}
	}

	//creación de las fuentes como bitmaps
	public static BitmapFont loadBitmapFont(String fontName, short spacing, String charset) {
		// Returns null when the image cannot be loaded; changeState retries on each main menu
		// entry while the field is still null.
		BitmapFont font = null;
		try {
			Image image = Image.createImage(fontName);
			font = new BitmapFont(image, spacing, charset, (short) 6);
		} catch (Exception e) {
		}
		return font;
	}

	/**
	 * Creates the teacher and arm sprites only while they are null, so repeat calls keep them; the
	 * teacher's timer resets only on creation, the bubble is hidden every time, and a load failure
	 * leaves the sprite null.
	 */
	private void loadIntroSprites() {
		try {
			//***sprite del maestro***
			if (introSprite == null) {
				introSprite = new Sprite(new Image[]{Image.createImage("/profesor.png")},
						new short[][]{new short[]{1, 1}}, new byte[]{2});
				introSprite.addAnimation((short) 0, (short) 0, (short) 0, (short) (1), (byte) 1);
				introSprite.addAnimation((short) 0, (short) (1), (short) 0, (short) (1), (byte) 1);
				ticTimer = 0;
				screenEntryTime = System.currentTimeMillis();
			}
			//***sprite del brazo***
			if (armSprite == null) {
				armSprite = new Sprite(new Image[]{Image.createImage("/brazo.png")},
						new short[][]{new short[]{5, 1}}, new byte[]{1});
				armSprite.addAnimation((short) 0, (short) 0, (short) 0, (short) 1, (byte) 1);
			}
			// Each menu entry starts with no bubble message.
			messageId = UNDEFINED;
		} catch (Exception ioe) {
		}
	}

	/**
	 * Draws the speech bubble with text centered in it: with a sprite it sits 5 px from the right
	 * edge and is centered on the sprite's top edge; without one it is centered on the canvas,
	 * e.g. width 176 and bubble 100 give x 38.
	 */
	private static void drawLabeledImage(Graphics g, Painter g2d, Sprite sprite, short canvasWidth, short canvasHeight,
	                                     Image bocadillo, BitmapFont smallBitmapFont, Font smallSystemFont, String text) {
		short aaX;
		int aaY;
		// aaY is the sprite's top, since the teacher is drawn at the bottom of the canvas.
		if (sprite != null) {
			aaX = (short) (canvasWidth - 5 - bocadillo.getWidth());
			aaY = canvasHeight - sprite.frameHeight((short) 0);
		}
		//sin sprite el bocadillo va centrado
		else {
			aaX = (short) (canvasWidth / 2 - bocadillo.getWidth() / 2);
			aaY = canvasHeight / 2;
		}
		// Bubble top is half its height above aaY; text starts a seventh of the bubble's height
		// lower.
		int aA = (short) (aaY - bocadillo.getHeight() / 2);
		g2d.drawRegion(g, bocadillo, 0, 0,
				aaX,
				aA,
				bocadillo.getWidth(),
				bocadillo.getHeight());
		drawWrappedText(g, g2d, text,
				aaX,
				(short) (aA + (bocadillo.getHeight() / 7)),
				bocadillo.getWidth(),
				smallBitmapFont,
				smallSystemFont, true, false, -1);
	}

	/**
	 * Measures lines range_0 to range_1 inclusive with no Graphics and records where each starts,
	 * from a scroll of 0; e.g. 124 to 128 gives five lines and six entries, the last being total
	 * height plus one line.
	 */
	private void layoutLines(int range_0, int range_1) {
		yScrollOffset = 0;
		int lineHeight = smallSystemFont.getHeight();
		int y0 = (int) yScrollOffset;
		//offset en Y de cada línea para realizar el SCROLL
		lineOffsets = new short[range_1 - range_0 + 2];
		String line;

		// A line missing from the text resource takes one line height, the same as in
		// drawTextList.
		for (int i = 0; i < (range_1 - range_0) + 1; i++) {
			lineOffsets[i] = (short) y0;
			if ((line = texts.lineAt(i + range_0)) != null) {
				//sólo se mide el texto, no se dibuja
				y0 = drawWrappedText(null, null, line, 5, y0, canvasWidth - 10, null, smallSystemFont, false, true, -1);
			} else {
				y0 += lineHeight;
			}
		}
		//relleno último elem
		lineOffsets[lineOffsets.length - 1] = (short) (y0 + lineHeight);
	}

	/**
	 * Draws lines init to index_3 inside the board, clipped to a 5 px margin above the bottom
	 * strip; needs lineOffsets from layoutLines over the same range, and restores clip and font
	 * afterwards.
	 */
	private void drawTextList(Graphics g, int init, int index_3, boolean influenceAlignment) {
		Font font = g.getFont();
		drawBoardFrame(g);
		g.setFont(smallSystemFont);
		int textHeight = smallSystemFont.getHeight();
		int endY = yScrollOffset;
		int lastIndex = index_3;

		// endY starts at the scroll offset and advances with the measured height of each line, so
		// it matches lineOffsets plus yScrollOffset.
		g.setClip(5, 5, canvasWidth - 10, canvasHeight - boardCutImage.getHeight() - 10);
		for (int i = init; i < lastIndex + 1; i++) {
			//las líneas por encima de la pantalla sólo se miden
			Graphics g7 = lineOffsets[(i - init) + 1] + yScrollOffset > -textHeight ? g : null;
			Font font2 = smallSystemFont;
			String line;
			if ((line = texts.lineAt(i)) != null) {
				endY = drawWrappedText(g7, g2d, line, 5, endY, canvasWidth - 10,
						null, font2, influenceAlignment, true, -1);
			} else {
				endY += textHeight;
			}
			// Stops at the first line that ends below the bottom strip, since nothing under it can
			// be seen.
			if (endY > canvasHeight - boardCutImage.getHeight()) {
				break;
			}
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setFont(font);
	}

	/**
	 * Draws the current hint heading, then the first letras characters of the line being revealed
	 * just below it; textWidth is used as the heading's y, a quarter of the board's height.
	 */
	private void drawHintWord(Graphics g, boolean influenceAlignment) {
		int textHeight = italicSystemFont.getHeight();
		int textWidth = boardImage.getHeight() / 4;
		drawBoardFrame(g);
		if (showHint) {
			Font font = italicSystemFont;
			String line;

			// hintTextType is HINT_TITLE only before the first row starts.
			if (hintTextType != HINT_TITLE) {
				line = texts.lineAt(Tables.kerningTriples[hintTextType][0]);
			} else {
				line = texts.lineAt(35);
			}
			int dY = drawWrappedText(g, g2d, line, textHeight, textWidth,
					canvasWidth - 2 * textHeight, null, font, influenceAlignment, true, -1);
			//se va revelando la palabra letra a letra
			if (hintTextType > UNDEFINED) {
				// Second entry of the row is the first revealed line; hintLineOffset moves through
				// the following ones.
				short l3 = Tables.kerningTriples[hintTextType][1];
				if (letras > 0) {
					line = texts.lineAt(l3 + hintLineOffset).substring(0, letras);
					drawWrappedText(g, g2d, line, textHeight, dY,
							canvasWidth - 2 * textHeight, null, font, influenceAlignment, true, -1);
				}
			}
		}
	}

	/**
	 * Clears to black, then draws by state; states that break out of the switch also get the
	 * footer, while STATE_INIT, STATE_GAME, the main menu and unknown states return without it.
	 */
	public final void paint(Graphics g) {
		if (!finished) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());

			switch (screenState) {
				// Painting this state also measures the canvas, so sizes are ready before any menu
				// is drawn.
				case STATE_INIT:
					drawBackground(g);
					return;
				case STATE_MENU_INIT:
				case STATE_MENU_START_AGAIN:
				case STATE_NAME_INPUT:
				case STATE_LEVEL_LIST:
				case STATE_LEVEL_MENU:
				case STATE_IN_STAGE:
				case STATE_MENU_CONTINUE:
				case STATE_MENU_KM:
				case STATE_MENU_AUTHOR:
				case STATE_MENU_SUMMARY:
				case STATE_MENU_KM_SCREEN_18:
				case STATE_MENU_KM_SCREEN_19:
				case STATE_MENU_KM_SCREEN_20:
				case STATE_MENU_KM_SCREEN_21:
				case STATE_MENU_KM_SCREEN_22:
				case STATE_MENU_KM_SCREEN_23:
				case STATE_MENU_KM_SCREEN_24:
					drawMenuOptions(g);
					// Other menus break to reach drawFooter.
					if (screenState != STATE_MENU_INIT) {
						break;
					}
					//el menú principal no lleva pie de pantalla
					return;
				case STATE_GAME:
					drawBoardContent(g);
					return;
				case STATE_MENU_GENERATED: {
					drawTitleScreen(g);
					drawHud(g, g2d, introSprite, ticTimer, messageId, canvasWidth, canvasHeight,
							bubbleImage, smallBitmapFont, smallSystemFont, selectedName, texts, null);
				}
				break;
				case STATE_MENU_SUMMARY_SCREEN_12: {
					drawTextList(g, 52, 65, false);
					break;
				}
				case STATE_MENU_SUMMARY_SCREEN_13: {
					drawHintWord(g, true);
				}
				break;
				case STATE_MENU_SUMMARY_SCREEN_14:
				case STATE_MENU_KM_SCREEN_16: {
					drawResultPanel(g);
					break;
				}
				case STATE_MENU_KM_SCREEN_17: {
					drawQuestionList(g);
					break;
				}
				case MENU_GENERATED: {
					if (boardImage != null) {
						g2d.drawRegion(g, boardImage, 0, 0, 0, 0, boardImage.getWidth(), boardImage.getHeight());
					}
					drawHud(g, g2d, introSprite, ticTimer, messageId, canvasWidth, canvasHeight,
							bubbleImage, smallBitmapFont, smallSystemFont, selectedName, texts, null);
				}
				break;
				case STATE_SPLASH: {
					g2d.drawRegion(g, boardImage, 0, 0, 0, 0, boardImage.getWidth(), boardImage.getHeight());
					_formatBuffer.setLength(0);
					// Three spaces and the score are appended to the bubble text by drawHud.
					_formatBuffer.append(' ').append(' ').append(' ').append(lastScore);
					drawHud(g, g2d, introSprite, ticTimer, messageId, canvasWidth, canvasHeight,
							bubbleImage, smallBitmapFont, smallSystemFont, selectedName, texts, _formatBuffer.toString());
				}
				break;
				case CAREER_GRID: {
					drawTextRange(g, 124, 128, false);
					break;
				}
				default:
					return;
			}
			drawFooter(g);
		}
	}

	/**
	 * Same drawing as drawTextList, used for the CAREER_GRID range; lineOffsets must come from
	 * layoutLines over init to index_4.
	 */
	private void drawTextRange(Graphics g, int init, int index_4, boolean influenceAlignment) {
		Font font = g.getFont();
		drawBoardFrame(g);
		g.setFont(smallSystemFont);
		int textHeight = smallSystemFont.getHeight();
		int endY = yScrollOffset;
		int lastIndex = index_4;

		g.setClip(5, 5, canvasWidth - 10, canvasHeight - boardCutImage.getHeight() - 10);
		for (int i = init; i < lastIndex + 1; i++) {
			Graphics g7 = lineOffsets[(i - init) + 1] + yScrollOffset > -textHeight ? g : null;
			Font font2 = smallSystemFont;
			String line;
			if ((line = texts.lineAt(i)) != null) {
				endY = drawWrappedText(g7, g2d, line, 5, endY, canvasWidth - 10, null, font2, influenceAlignment, true, -1);
			} else {
				endY += textHeight;
			}
			if (endY > canvasHeight - boardCutImage.getHeight()) {
				break;
			}
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setFont(font);
	}

	/**
	 * Draws the chart for the selected player when the chart image loaded, then arrows when
	 * players exist to either side; line chart on STATE_MENU_SUMMARY_SCREEN_14, bar chart with
	 * percentages on STATE_MENU_KM_SCREEN_16.
	 */
	private void drawResultPanel(Graphics g) {
		if (imGrafica != null) {
			//Imagen del tablero superior
			g2d.drawRegion(g, boardImage, 0, 0, 0, 0, boardImage.getWidth(), boardImage.getHeight());
			_formatBuffer.setLength(0);
			if (screenState == STATE_MENU_SUMMARY_SCREEN_14) {
				_formatBuffer.append(texts.lineAt(71));
			} else if (screenState == STATE_MENU_KM_SCREEN_16) {
				_formatBuffer.append(texts.lineAt(72));
				_formatBuffer.append(' ').append('(').append('%').append(')');
			}
			drawWrappedText(g, g2d, _formatBuffer.toString(), 0, 0, canvasWidth, smallBitmapFont, smallSystemFont, true, false, -1);
			// Player name goes two thirds of a line lower; e.g. lineHeight 12 gives y 8.
			int dY = 0 + (smallBitmapFont.lineHeight << 1) / 3;
			_formatBuffer.setLength(0);
			_formatBuffer.append('(').append(selectedName).append(')');
			drawWrappedText(g, g2d, _formatBuffer.toString(), 0, dY, canvasWidth, smallBitmapFont, smallSystemFont, true, false, -1);
			int x1, y1 = boardImage.getHeight() / 2 - imGrafica.getHeight() / 2, sW;
			// The line chart's image is right-aligned and moved left 10 px; the bar chart's is
			// centered, moved left by half its width minus half a character.
			if (screenState == STATE_MENU_SUMMARY_SCREEN_14) {
				x1 = canvasWidth - imGrafica.getWidth();
				sW = 10;
			} else {
				x1 = canvasWidth / 2;
				// Together with x1 at the center, this shift makes the image span half a character
				// left of center plus its width.
				sW = (-smallBitmapFont.charWidth + imGrafica.getWidth()) / 2;
			}
			int lineGraphPosX = x1 - sW, lineGraphPosY = y1;//origen de la gráfica

			g2d.drawRegion(g, imGrafica,
					0, 0,
					lineGraphPosX, y1,
					imGrafica.getWidth(),
					imGrafica.getHeight());

			x1 = lineGraphPosX + 10;
			y1 += imGrafica.getHeight();

			if (screenState == STATE_MENU_SUMMARY_SCREEN_14) {
				//GRAFICA LINEAL
				for (int i = 1; i < 10; i++) {
					_formatBuffer.setLength(0);
					_formatBuffer.append(i);
					smallBitmapFont.drawString(g, g2d, x1, y1, _formatBuffer.toString());
					x1 += 14;
					drawLineChart(g, lineGraphPosX, lineGraphPosY);
				}
			} else if (screenState == STATE_MENU_KM_SCREEN_16) {
				//GRAFICA BARRAS
				for (int i = 0; i < 3; i++) {
					_formatBuffer.setLength(0);
					_formatBuffer.append(i);
					drawWrappedText(g, this.g2d,
							texts.lineAt(Tables.substrings[i]),
							x1, y1,
							41, smallBitmapFont, smallSystemFont, true, false, -1);
					x1 += 41;
					drawBarChart(g, lineGraphPosX, lineGraphPosY);
				}
			}

			//Escala numérica vertical
			int yS = lineGraphPosY, kX = smallBitmapFont.charWidth / 2;
			if (screenState == STATE_MENU_SUMMARY_SCREEN_14) {
				int xLG = lineGraphPosX;
				// Labels run from 6 times maxvalue down to maxvalue at 14 px steps, right-aligned
				// to the image's left edge; e.g. maxvalue 50 gives 300, 250 and so on down to 50,
				// then "0" 7 px below the last.
				for (int i = 6; i > 0; i--) {
					_formatBuffer.setLength(0);
					_formatBuffer.append(i * maxvalue);
					String pS = _formatBuffer.toString();
					int pSW = smallBitmapFont.stringWidth(pS);
					smallBitmapFont.drawString(g, g2d, xLG - pSW, yS, pS);
					yS += 14;
				}
				yS += 7;
				_formatBuffer.setLength(0);
				_formatBuffer.append('0');
				if (screenState == STATE_MENU_SUMMARY_SCREEN_14) {
					xLG -= smallBitmapFont.stringWidth(_formatBuffer.toString());
				} else {
					xLG += 14;
				}
				smallBitmapFont.drawString(g, g2d, xLG, yS, _formatBuffer.toString());
			} else if (screenState == STATE_MENU_KM_SCREEN_16) {
				// Bar scale starts with 100 one pixel higher, then six values from
				// Tables.frameDelays, last index first, 14 px apart.
				yS--;
				_formatBuffer.setLength(0);
				_formatBuffer.append(100);
				smallBitmapFont.drawString(g, g2d, kX, yS, _formatBuffer.toString());
				for (int i = 5; i > -1; i--) {
					yS += 14;
					_formatBuffer.setLength(0);
					_formatBuffer.append(Tables.frameDelays[i]);
					smallBitmapFont.drawString(g, g2d, kX, yS, _formatBuffer.toString());
				}
			}
		}
		//flechas para cambiar de jugador
		if (signSprite != null) {
			// Arrows sit a twelfth of the board's height plus a quarter of the arrow's height from
			// the top.
			int offsY = boardImage.getHeight() / 4 / 3 + signSprite.frameHeight((short) 0) / 4;
			int x = canvasWidth - signSprite.frameWidth((short) 0);
			if (selectedIndex < levelENames.length - 1) {
				signSprite.paint(g, g2d,
						(short) x, (short) offsY, (short) 0,
						(short) 0, (short) 0, (byte) 0);
			}
			if (selectedIndex > 0) {
				signSprite.paint(g, g2d,
						(short) 0, (short) offsY, (short) 0,
						(short) 0, (short) 1, (byte) 0);
			}
		}
	}

	/**
	 * Draws the ranking title, then one row per ranking entry: position, ")" and name in the left
	 * two thirds, points in the last third; e.g. canvas 176 gives j 55, names 110 px wide and
	 * points from x 110.
	 */
	private void drawQuestionList(Graphics g) {
		g2d.drawRegion(g, boardImage, 0, 0, 0, 0, boardImage.getWidth(), boardImage.getHeight());
		int dY = smallBitmapFont.lineHeight;
		_formatBuffer.setLength(0);
		_formatBuffer.append(texts.lineAt(73));
		drawWrappedText(g, g2d, _formatBuffer.toString(), 0, dY, canvasWidth, mediumBitmapFont, mediumSystemFont, true, false, -1);
		dY += (smallBitmapFont.lineHeight << 2) / 3;
		String[] ranking = SaveStore.getPlayerNames();
		int j = (canvasWidth - 10) / 3;
		for (int i = 0; i < rankingList.length; i++) {
			// Player numbers in the ranking start at 1, so one is subtracted to index the name
			// list.
			String name = ranking[rankingList[i][0] - 1];
			int ctrd = rankingList[i][1];
			_formatBuffer.setLength(0);
			_formatBuffer.append(i + 1).append(')');//posición + nombre y puntuación
			_formatBuffer.append(name);
			drawWrappedText(g, g2d, _formatBuffer.toString(), 0, dY, j << 1, smallBitmapFont, smallSystemFont, true, false, -1);
			_formatBuffer.setLength(0);
			_formatBuffer.append(ctrd);
			drawWrappedText(g, g2d, _formatBuffer.toString(), j << 1, dY, j, smallBitmapFont, smallSystemFont, true, false, -1);
			dY += smallBitmapFont.lineHeight;
		}
	}

	private void drawLineChart(Graphics g0, int lineGraphPosX, int yS) {
		int xPos = lineGraphPosX + 5;
		int adjustY = 89;
		int yPos = yS + adjustY;
		g0.setColor(0xFF0000);
		int lx = 0, ly = 0;
		for (int i = 0; i < lineGraph.length; i++) {
			int value = lineGraph[i];
			if (value != -1) { //-1: sin valor, no se dibuja
				// maxvalue is at least 50 after changeState or handleListNavigation rounds it, so
				// k is never zero.
				int k = 6 * maxvalue;
				value = value * 80 / k;
				g0.fillRoundRect(xPos - 2, yPos - value - 2, 4, 4, 2, 2);
				if (lx != 0) { //desde el punto anterior, si ya hay uno
					g0.drawLine(lx, ly, xPos, yPos - value);
				}
				lx = xPos;
				ly = yPos - value;
				xPos += 14;
			}
		}
	}

	/**
	 * Draws one bar per value, 41 px apart, each as its percent of the sum scaled to 80 px; e.g.
	 * 1, 1 and 2 give 25%, 25% and 50%, so 20, 20 and 40 px.
	 */
	private void drawBarChart(Graphics g0, int lineGraphPosX, int yS) {
		int xPos = lineGraphPosX + 5 + 14 - 1;
		int adjustY = 89;
		int yPos = yS + adjustY;
		g0.setColor(0xFF0000);
		long sumval = MathUtils.sumOf(barGraph);
		if (sumval == 0) {
			sumval = 1; //no dividir por 0
		}
		int clX, clY, clW, clH;
		for (int i = 0; i < barGraph.length; i++) {
			// Percent is taken first with integer division, so heights step in whole percents.
			int yT = (int) ((barGraph[i] * 100 / sumval) * 80 / 100);
			clX = g0.getClipX();
			clY = g0.getClipY();
			clW = g0.getClipWidth();
			clH = g0.getClipHeight();
			// The clip is limited to the bar's rectangle, so only the top yT rows of sprite frame
			// i show; the caller's clip is saved above and restored after.
			g0.setClip(xPos, yPos - yT, barChartSprite.frameWidth((short) 0), yT);
			g0.clipRect(0, 0, canvasWidth, canvasHeight);
			barChartSprite.paint(g0, g2d, (short) xPos, (short) (yPos - yT), (short) 0, (short) 0, (byte) i, (byte) 0);
			g0.setClip(clX, clY, clW, clH);
			g0.clipRect(0, 0, canvasWidth, canvasHeight);
			xPos += 41;
		}
	}

	/**
	 * Draws the board and lets the current stage paint over it, only when the board image is
	 * loaded.
	 */
	private void drawBoardContent(Graphics g) {
		if (boardImage != null) {
			g2d.drawRegion(g, boardImage, 0, 0, 0, 0, boardImage.getWidth(), boardImage.getHeight());
			if (currentStage != null) {
				currentStage.paint(g, g2d, canvasWidth, canvasHeight);
			}
		}
	}

	/**
	 * A load failure leaves signSprite null, and drawResultPanel then draws no arrows.
	 */
	private void loadSignSprite() {
		try {
			signSprite = new Sprite(new Image[]{Image.createImage("/sigant.png")},
					new short[][]{new short[]{2, 1}}, new byte[]{1});
			signSprite.addAnimation((short) 0, (short) 0, (short) 0, (short) 2, (byte) 1);
		} catch (IOException ioe) {
		}
	}

	/**
	 * Takes the canvas size from the clip of the first paint; a size above 176 by 220, or a zero
	 * size, is replaced by that maximum.
	 */
	private void drawBackground(Graphics g) {
		canvasWidth = (short) g.getClipWidth();
		canvasHeight = (short) g.getClipHeight();
		//como máximo 176x220
		if (176 < canvasWidth || canvasWidth == 0) {
			canvasWidth = 176;
		}
		if (220 < canvasHeight || canvasHeight == 0) {
			canvasHeight = 220;
		}
		if (spritesImage != null) {
			g2d.drawRegion(g, spritesImage, 0, 0, 0, 0,
					spritesImage.getWidth(), spritesImage.getHeight());
		}
	}

	/**
	 * Needs both boardImage and boardCutImage; the strip is drawn against the bottom edge.
	 */
	private void drawBoardFrame(Graphics g) {
		//Imagen del tablero superior
		g2d.drawRegion(g, boardImage, 0, 0, 0, 0, boardImage.getWidth(), boardImage.getHeight());
		//borde inferior de la pizarra
		int jt = canvasHeight - boardCutImage.getHeight();
		g2d.drawRegion(g, boardCutImage, 0, 0,
				0, jt,
				boardCutImage.getWidth(),
				boardCutImage.getHeight());
	}

	/**
	 * A load failure leaves barChartSprite null.
	 */
	private void loadBarSprite() {
		try {
			barChartSprite = new Sprite(new Image[]{Image.createImage("/bargraf.png")},
					new short[][]{new short[]{3, 1}}, new byte[]{1});
			barChartSprite.addAnimation((short) 0, (short) 0, (short) 0, (short) 3, (byte) 1);
		} catch (Exception ioe) {
		}
	}

	/**
	 * Draws the board with the title image centered 10 px from the top.
	 */
	private void drawTitleScreen(Graphics g) {
		drawBoardFrame(g);
		int h = titleImage.getWidth();
		g2d.drawRegion(g, titleImage, 0, 0,
				(canvasWidth >> 1) - (h >> 1),
				10,
				h,
				titleImage.getHeight());
	}

	/**
	 * Picks option count, label table and frame table for the current menu and draws the options
	 * centered between the title's bottom and the bottom strip; the bubble and teacher are drawn
	 * even when the title image is missing.
	 */
	private void drawMenuOptions(Graphics g) {
		if (titleImage != null) {
			drawTitleScreen(g);
			int oY;
			int fontSize;
			short[] options;
			short[] targets;
			int width;
			prop_:
			{
				// yEnd and ySeleccion bound the free area; the options' center is halfway between
				// them.
				int yEnd = canvasHeight - boardCutImage.getHeight();
				int ySeleccion = titleImage.getHeight();
				switch (screenState) {
					case STATE_MENU_INIT:
						// fontSize carries the option count into drawOptionLabels.
						fontSize = 5;
						options = Tables.firstOffsets;
						targets = Tables.secondOffsets;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					case STATE_MENU_START_AGAIN:
						fontSize = 3;
						options = Tables.playerMenuLabels;
						targets = Tables.playerMenuFrames;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					case STATE_NAME_INPUT:
						drawNameEntry(g, g2d, mediumBitmapFont, mediumSystemFont, canvasWidth / 3, canvasHeight / 2, (canvasWidth << 1) / 3, texts);
						break prop_;
					case STATE_LEVEL_LIST:
					case STATE_LEVEL_MENU:
					case STATE_IN_STAGE:
					case STATE_MENU_KM:
						fontSize = 5;
						// List screens draw player names rather than labels, so only the arm
						// frames are needed.
						options = null;
						targets = Tables.listMenuFrames;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					case STATE_MENU_CONTINUE:
						fontSize = 3;
						options = Tables.modeMenuLabels;
						targets = Tables.modeMenuFrames;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					case STATE_MENU_AUTHOR:
						fontSize = 3;
						options = Tables.extrasMenuLabels;
						targets = Tables.extrasMenuFrames;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					case STATE_MENU_SUMMARY:
						fontSize = 3;
						options = Tables.statsMenuLabels;
						targets = Tables.statsMenuFrames;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					case STATE_MENU_KM_SCREEN_18:
						fontSize = 2;
						options = Tables.continueMenuLabels;
						targets = Tables.continueMenuFrames;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					case STATE_MENU_KM_SCREEN_19:
					case STATE_MENU_KM_SCREEN_20:
						drawWrappedText(g, g2d, texts.lineAt(79),
								canvasWidth / 3,
								canvasHeight / 3,
								canvasWidth / 2, smallBitmapFont, smallSystemFont, true, false, -1);
						fontSize = 2;
						options = Tables.confirmMenuLabels;
						targets = Tables.confirmMenuFrames;
						width = canvasWidth;
						oY = ySeleccion + 5;
						break;
					case STATE_MENU_KM_SCREEN_21:
						fontSize = 2;
						options = Tables.careerMenuLabels;
						targets = Tables.careerMenuFrames;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					case STATE_MENU_KM_SCREEN_22:
						fontSize = 3;
						options = Tables.groupOneLabels;
						targets = Tables.groupOneFrames;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					case STATE_MENU_KM_SCREEN_23:
						fontSize = 3;
						options = Tables.groupTwoLabels;
						targets = Tables.groupTwoFrames;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					case STATE_MENU_KM_SCREEN_24:
						fontSize = 3;
						options = Tables.groupThreeLabels;
						targets = Tables.groupThreeFrames;
						width = canvasWidth;
						oY = ySeleccion;
						break;
					default:
						break prop_;
				}
				//opciones centradas en el hueco entre el título y el borde inferior
				drawOptionLabels(g, mediumBitmapFont, mediumSystemFont, fontSize, options, targets, width, oY + (yEnd - ySeleccion >> 1));
			}
		}
		// Drawn last so the teacher and bubble cover the options.
		drawHud(g, g2d, introSprite, ticTimer, messageId, canvasWidth, canvasHeight,
				bubbleImage, smallBitmapFont, smallSystemFont, selectedName, texts, null);
	}

	/**
	 * Draws the typed name centered, a dashed line under it, then prompt text 113; static so
	 * stages can reuse it, and it returns the y under the name.
	 */
	public static int drawNameEntry(Graphics g, Painter g2d, BitmapFont bitmapFont, Font font, int x, int y, int width,
	                                TextResource resource) {
		// The name's end is pulled up half a line so the dashes sit close below it.
		int nameEnd = drawWrappedText(g, g2d, inputText.toString(), x, y, width, bitmapFont, font, true, false, -1)
				- bitmapFont.lineHeight / 2;
		int lineEnd = drawWrappedText(g, g2d, "--------", x, nameEnd, width, bitmapFont, font, true, false, -1)
				+ bitmapFont.lineHeight / 3;
		drawWrappedText(g, g2d, resource.lineAt(113), x, lineEnd, width, bitmapFont, font, true, false, -1);
		// Returns the y before the dashes, not the end of the prompt.
		return nameEnd;
	}

	/**
	 * Creates the knock sprite once and resets its state and frame; on failure it stays null and
	 * is retried on the next menu entry.
	 */
	private void loadTocSprite() {
		if (tocSprite == null) {
			try {
				tocSprite = new Sprite(new Image[]{Image.createImage("/toctoc.png")},
						new short[][]{new short[]{2, 1}}, new byte[]{1});
				tocSprite.addAnimation((short) 0, (short) 0, (short) 0, (short) 2, (byte) 1);
				knockState = UNDEFINED;
				knockFrame = 0;
			} catch (Exception ioe) {
			}
		}
	}

	/**
	 * Draws the teacher at the bottom left, 5 px above the edge, with ticTimera as frame, then the
	 * bubble when messageId is set; static so stages can call it with their own values.
	 */
	public static void drawHud(Graphics g, Painter g2d, Sprite owner, short ticTimera, short messageId, short canvasWidth,
	                           short canvasHeight, Image bocadillo, BitmapFont smallBitmapFont1, Font smallSystemFont1, String playerName,
	                           TextResource resource, String ints) {
		//pintar el sprite
		if (owner != null) {
			owner.paint(g, g2d,
					(short) 0,
					(short) (canvasHeight - owner.frameHeight((short) 0) - 5),
					(short) 0, (short) ticTimera, (short) 0, (byte) 0);
		}

		if (messageId != UNDEFINED) {
			_formatBuffer.setLength(0);
			switch (messageId) {
				case 25: {
					_formatBuffer.append(playerName).append(resource.lineAt(messageId));
				}
				break;
				default: {
					_formatBuffer.setLength(0);
					_formatBuffer.append(resource.lineAt(messageId));
					if (ints != null) {
						_formatBuffer.append(ints);
					}
				}
			}
			// The text is turned into a String first because drawWrappedText clears _formatBuffer.
			drawLabeledImage(g, g2d, owner, canvasWidth, canvasHeight, bocadillo, smallBitmapFont1, smallSystemFont1, _formatBuffer.toString());
		}
	}

	private void drawFooter(Graphics g) {
		//PIES DE PANTALLA
		int x2 = canvasWidth / 2 - backgroundImage.getWidth() / 2;
		int y2 = canvasHeight - backgroundImage.getHeight();

		g2d.drawRegion(g, backgroundImage, 0, 0,
				x2,
				y2,
				backgroundImage.getWidth(),
				backgroundImage.getHeight());
		// The two score screens show only the right label.
		if (screenState != MENU_GENERATED && screenState != STATE_SPLASH) {
			drawWrappedText(g, g2d, texts.lineAt(66),
					0, y2,
					canvasWidth / 4, smallBitmapFont, smallSystemFont, true, false, -1);
		}
		drawWrappedText(g, g2d, texts.lineAt(67),
				canvasWidth * 3 / 4, y2,
				canvasWidth / 4, smallBitmapFont, smallSystemFont, true, false, -1);
	}

	/**
	 * Draws the option labels for the current state right-aligned 10 px from the right edge, then
	 * the teacher's arm pointing at option modeState; labels are held back while a transition is
	 * pending and until the teacher shows or 500 ms pass.
	 */
	private void drawOptionLabels(Graphics g, BitmapFont smallBitmapFont1, Font smallSystemFont1, int mo, short[] labels, short[] frames, int width, int yCur) {
		//dibujo las opciones predefinidas de cada menu.
		int lineHeight = smallBitmapFont1.lineHeight - 6;
		switch (screenState) {
			case STATE_MENU_INIT:
			case STATE_MENU_CONTINUE:
			case STATE_MENU_AUTHOR:
			case STATE_MENU_SUMMARY:
			case STATE_MENU_KM_SCREEN_18:
			case STATE_MENU_KM_SCREEN_19:
			case STATE_MENU_KM_SCREEN_20:
			case STATE_MENU_KM_SCREEN_21:
				// Moves up by half the block, e.g. five options with lineHeight 10 start 25 px
				// above the center.
				yCur -= (lineHeight * mo >> 1);
				if (mo == 2) {
					yCur -= 10;
				}
				if (screenState == STATE_MENU_KM_SCREEN_20) {
					yCur -= 5;
				}
				width -= 10;
				// Once a selection sets newState, the labels vanish until the state changes.
				if (newState == UNDEFINED
						&& (ticTimer != 0
						|| System.currentTimeMillis() - screenEntryTime > 500)) {
					for (int i = 0; i < mo; i++) {
						String line = texts.lineAt(labels[i]);
						int cadrE = width - smallBitmapFont1.stringWidth(line);
						drawBitmapString(g, smallBitmapFont1, cadrE, yCur, line);
						yCur += lineHeight;
					}
				}
				break;
			case STATE_MENU_START_AGAIN:
			case STATE_MENU_KM_SCREEN_22:
			case STATE_MENU_KM_SCREEN_23:
			case STATE_MENU_KM_SCREEN_24:
				// Two-row menus use rows of lineHeight/2+6 plus lineHeight, and the start moves up
				// half of the blocks between options plus 18 px.
				yCur -= (lineHeight + lineHeight / 2 + 6) * (mo - 1) >> 1;
				yCur -= 18;
				width -= 10;
				if (newState == UNDEFINED
						&& (ticTimer != 0
						|| System.currentTimeMillis() - screenEntryTime > 500)) {
					for (int i = 0; i < mo; i++) {
						int space;
						// A label longer than 10 characters that has a space is split at the first
						// space, e.g. 14 characters with a space at index 5 give 5 and 8
						// characters.
						String routine = texts.lineAt(labels[i]);
						int routineSize = routine.length();
						space = routine.indexOf(' ');
						String line;
						String line_2_ = null;
						//las opciones largas se parten en dos filas
						if (space != -1 && routineSize > 10) {
							line = routine.substring(0, space);
							line_2_ = routine.substring(space + 1, routine.length());
						} else {
							line = routine;
						}
						drawBitmapString(g, smallBitmapFont1, width - smallBitmapFont1.stringWidth(line), yCur, line);
						yCur += lineHeight / 2 + 6;
						if (line_2_ != null) {
							drawBitmapString(g, smallBitmapFont1, width - smallBitmapFont1.stringWidth(line_2_), yCur, line_2_);
						}
						yCur += lineHeight;
					}
				}
				break;
			case STATE_LEVEL_LIST:
			case STATE_LEVEL_MENU:
			case STATE_IN_STAGE:
				// Shows up to five names from subMenuPos, each centered in the right two thirds.
				if (levelENames != null) {
					int levelOptionMaxCount = levelENames.length;
					int displayLimit = subMenuPos + 5;
					int count = displayLimit >= levelOptionMaxCount ? levelOptionMaxCount : displayLimit;
					// Shifts, not division: (lineHeight/2+6)<<2>>1 doubles it, e.g. lineHeight 10
					// gives 22 plus 18, so 40 px up.
					yCur -= (lineHeight / 2 + 6 << 2 >> 1) + 18;
					for (int i = subMenuPos; i < count; i++) {
						drawWrappedText(g, this.g2d,
								levelENames[i], canvasWidth / 3, yCur, (canvasWidth << 1) / 3,
								mediumBitmapFont, smallSystemFont, true, false, -1);
						yCur += lineHeight;
					}
				}
				break;
			case STATE_MENU_KM:
				yCur -= (lineHeight / 2 + 6 << 2 >> 1) + 18;
				for (int i = optionOffset; i < 4; i++) {
					_formatBuffer.setLength(0);
					_formatBuffer.append(texts.lineAt(9)).append(' ').append(i);
					drawWrappedText(g, this.g2d,
							_formatBuffer.toString(),
							canvasWidth / 3, yCur, (canvasWidth << 1) / 3,
							mediumBitmapFont, smallSystemFont, true, false, -1);
					yCur += lineHeight;
				}
				break;
		}
		//brazo del profesor apuntando a la opción
		if (ticTimer != 0) {
			// The arm is anchored to the teacher's frame: x at half its width plus a fifth of the
			// arm's width, y a bit under three tenths of its height from its top.
			int xRef = introSprite.frameWidth((short) 0) / 2;
			short te = introSprite.frameHeight((short) 0);
			int offsetYicy = canvasHeight - te - armSprite.frameHeight((short) 0) / 3;
			xRef = xRef + armSprite.frameWidth((short) 0) / 5;
			int yRef = offsetYicy + (introSprite.frameHeight((short) 0) * 3 / 10 - 5 + 2);
			// The knock sprite is offset by the Tables.digitPairs entry of the selected option's
			// arm frame.
			if (knockState != UNDEFINED) {
				tocSprite.paint(g, g2d, (short) (xRef + Tables.digitPairs[frames[modeState]][0]),
						(short) (yRef + Tables.digitPairs[frames[modeState]][1]),
						(short) 0, (short) 0, knockFrame, (byte) 0);
			}
			// The arm moves down 4 px on even knock steps, so it bobs while knocking.
			if (knocking && knockStep % 2 == 0) {
				yRef += 4;
			}
			xRef -= 8;
			armSprite.paint(g, g2d,
					(short) xRef, (short) yRef, (short) 0, (short) 0,
					frames[modeState], (byte) 0);
		}
	}

	private void drawBitmapString(Graphics g, BitmapFont smallBitmapFont1, int cadrE, int yCur, String line) {
		smallBitmapFont1.drawString(g, g2d, cadrE, yCur, line);
	}

	/**
	 * Applies the highlighted option of the current screen once the knock ends; most cases set
	 * newState for run to commit later, while name input, MENU_GENERATED and advanceStage call
	 * changeState at once.
	 */
	private void handleSelect() {
		switch (screenState) {
			case STATE_MENU_INIT: {
				switch (modeState) {
					case 0:
						// With no stage in progress and none pending, asks for the game type (21);
						// otherwise offers continue or new (18).
						if (currentStage == null && nextStageId == UNDEFINED) {
							newState = STATE_MENU_KM_SCREEN_21;
						} else {
							newState = STATE_MENU_KM_SCREEN_18;
						}
						break;
					case 1:
						newState = STATE_MENU_SUMMARY;
						break;
					// Toggles sound and refreshes the label and music at once, with no screen
					// change.
					case 2: //sonido true/false
						soundEnable = !soundEnable;
						updateSoundOption();
						break;
					case 3:
						newState = STATE_MENU_AUTHOR;
						break;
					case 4:
						// Ends run's loop, which then saves, releases and exits.
						finished = true;//exit
						break;
				}
			}
			break;
			case STATE_MENU_START_AGAIN: {
				switch (modeState) {
					case 0:
						String[] recordScore = SaveStore.getPlayerNames();
						// Name entry is offered only while fewer than ten players exist.
						if (recordScore == null || recordScore.length < 10) {
							newState = STATE_NAME_INPUT;
						}
						break;
					case 1:
						// The player list screens need at least one saved player.
						if (SaveStore.getPlayerNames() != null) {
							newState = STATE_LEVEL_LIST;
						}
						break;
					case 2:
						if (SaveStore.getPlayerNames() != null) {
							newState = STATE_LEVEL_MENU;
						}
				}
			}
			break;
			case STATE_NAME_INPUT: {
				String name = inputText.toString();
				if (name.length() > 0) {
					byte errorCode = SaveStore.addPlayer(name);
					// A nonzero result from addPlayer only prints the code, and the screen stays
					// open.
					if (errorCode != 0) {
						System.out.println(new StringBuffer("Error: ").append(errorCode).toString());
					} else {
						selectedName = name;
						// A new player is taken to be last in the name list.
						selectedIndex = SaveStore.getPlayerNames().length - 1;
						changeState(STATE_MENU_GENERATED);
					}
					return;
				}
			}
			break;
			case STATE_LEVEL_LIST:
			case STATE_LEVEL_MENU:
			case STATE_IN_STAGE: {
				// The chosen name is at the window start plus the highlighted row.
				selectedIndex = subMenuPos + modeState;
				selectedName = levelENames[selectedIndex];
				switch (screenState) {
					case STATE_LEVEL_LIST: {
						newState = STATE_MENU_GENERATED;
					}
					break;
					case STATE_LEVEL_MENU: {
						newState = STATE_MENU_KM_SCREEN_19;
					}
					break;
					case STATE_IN_STAGE: {
						// The chart state was set by the statistics menu before the list opened.
						newState = pendingChartState;
					}
					break;
				}
			}
			break;
			case STATE_MENU_CONTINUE: {
				switch (modeState) {
					case 0: {
						newState = STATE_MENU_KM_SCREEN_24;
						// savedSelection matches the option picked, so returning from the submenu
						// highlights it again.
						savedSelection = 0;
					}
					break;
					case 1: {
						newState = STATE_MENU_KM_SCREEN_23;
						savedSelection = 1;
					}
					break;
					case 2: {
						newState = STATE_MENU_KM_SCREEN_22;
						savedSelection = 2;
					}
					break;
				}
			}
			break;
			case STATE_MENU_KM: {
				// Practice mode plays the single stage picked in the group submenus.
				nextStageId = optionId;
				newState = STATE_GAME;
			}
			break;
			case STATE_MENU_GENERATED: {
				// Starts the career with the first stage, then gives it a fresh set of played
				// flags.
				advanceStage();
				playedStages = new boolean[9];
			}
			break;
			case STATE_MENU_AUTHOR: {
				switch (modeState) {
					case 0: {
						newState = CAREER_GRID;
						savedSelection = 0;
					}
					break;
					case 1: {
						newState = STATE_MENU_SUMMARY_SCREEN_12;
						savedSelection = 1;
					}
					break;
					case 2: {
						newState = STATE_MENU_SUMMARY_SCREEN_13;
						savedSelection = 2;
					}
					break;
				}
			}
			break;
			case STATE_MENU_SUMMARY: {
				switch (modeState) {
					case 0: {
						pendingChartState = STATE_MENU_SUMMARY_SCREEN_14;
						if (SaveStore.getPlayerNames() != null) {
							newState = STATE_IN_STAGE;
						}
						savedSelection = 0;
					}
					break;
					case 1: {
						pendingChartState = STATE_MENU_KM_SCREEN_16;
						if (SaveStore.getPlayerNames() != null) {
							newState = STATE_IN_STAGE;
						}
						savedSelection = 1;
					}
					break;
					case 2: {
						// Without ranking data the screen stays put.
						rankingList = SaveStore.getRanking();
						if (rankingList != null) {
							newState = STATE_MENU_KM_SCREEN_17;
						}
						savedSelection = 2;
					}
					break;
				}
			}
			break;
			case STATE_MENU_KM_SCREEN_18: {
				switch (modeState) {
					case 0: {
						newState = STATE_GAME;
					}
					break;
					case 1: {
						newState = STATE_MENU_KM_SCREEN_20;
					}
					break;
				}
			}
			break;
			case STATE_MENU_KM_SCREEN_19: {
				switch (modeState) {
					// Option 1 resets the player's data and falls through to go back to the player
					// menu like option 0.
					case 1:
						saveStore.resetPlayer(selectedIndex);
					case 0: {
						newState = STATE_MENU_START_AGAIN;
					}
					break;
				}
			}
			break;
			case STATE_MENU_KM_SCREEN_20: {
				switch (modeState) {
					case 0: {
						newState = STATE_MENU_KM_SCREEN_18;
					}
					break;
					case 1: {
						//se descarta la partida guardada
						if (currentStage != null) {
							// Dropping the stage in progress also deletes the saved game.
							currentStage.release();
							currentStage = null;
						}
						newState = STATE_MENU_KM_SCREEN_21;
						SaveStore.deleteSavedGame();
					}
					break;
				}
			}
			break;
			case STATE_MENU_KM_SCREEN_21: {
				switch (modeState) {
					case 0: {
						newState = STATE_MENU_CONTINUE;
						// Practice mode: scores and question index restart, and stages come from
						// the group submenus.
						careerMode = false;
						score = 0;
						questionIndex = 0;
					}
					break;
					case 1: {
						newState = STATE_MENU_START_AGAIN;
						careerMode = true;
						score = 0;
					}
					break;
				}
			}
			break;
			case STATE_MENU_KM_SCREEN_22: {
				switch (modeState) {
					case 0: {
						newState = STATE_MENU_KM;
						// Groups 22, 23 and 24 map options to stage ids 0-2, 3-5 and 6-8;
						// optionOffset is the lowest number offered for that stage.
						optionOffset = 1;
						optionId = 0;
					}
					return;
					case 1: {
						newState = STATE_MENU_KM;
						optionOffset = 3;
						optionId = 1;
					}
					return;
					case 2: {
						newState = STATE_MENU_KM;
						optionOffset = 2;
						optionId = 2;
					}
					break;
				}
			}
			break;
			case STATE_MENU_KM_SCREEN_23: {
				switch (modeState) {
					case 0: {
						newState = STATE_MENU_KM;
						optionOffset = 1;
						optionId = 3;
					}
					return;
					case 1: {
						newState = STATE_MENU_KM;
						optionOffset = 2;
						optionId = 4;
					}
					return;
					case 2: {
						newState = STATE_MENU_KM;
						optionOffset = 3;
						optionId = 5;
					}
					break;
				}
			}
			break;
			case STATE_MENU_KM_SCREEN_24: {
				switch (modeState) {
					case 0: {
						newState = STATE_MENU_KM;
						optionOffset = 1;
						optionId = 6;
					}
					return;
					case 1: {
						newState = STATE_MENU_KM;
						optionOffset = 2;
						optionId = 7;
					}
					return;
					case 2: {
						newState = STATE_MENU_KM;
						optionOffset = 3;
						optionId = 8;
					}
					break;
				}
			}
			break;
			case MENU_GENERATED: {
				// With no next stage the career is over: the three bonus totals are saved and a
				// bubble message is picked; otherwise play goes on with the pending stage.
				if (nextStageId == UNDEFINED) {
					//Cálculo puntuación total y guardo si mejora la anterior
					int score = bonusPointsC + bonusPointsA + bonusPointsB;
					messageId = -1;
					if (bonusPointsA > 0 || bonusPointsB > 0 || bonusPointsC > 0) {
						saveStore.addScores(selectedIndex, bonusPointsA, bonusPointsB, bonusPointsC);
						saveStore.addTotalScore(selectedIndex, score);
						// Personal best (121) wins over top score (122); with neither, or with no
						// points, the game returns to the menu.
						if (saveStore.isPersonalBest(selectedIndex, score)) {
							messageId = 121;
						}
						if (SaveStore.isTopScore(selectedIndex, score) && messageId == -1) {
							messageId = 122;
						}
					}
					// Without a message there is nothing to show, so the result screen is skipped.
					if (messageId == -1) {
						returnToMenu();
						return;
					}
					lastScore = score;
					changeState(STATE_SPLASH);
					return;
				}
				changeState(STATE_GAME);
			}
			break;
		}
	}

	/**
	 * Asks nextLevelId for the next career stage and starts it, or returns to the menu when the
	 * career has ended.
	 */
	private void advanceStage() {
		nextStageId = nextLevelId();
		if (nextStageId != UNDEFINED) {
			changeState(STATE_GAME);
			return;
		}
		returnToMenu();
	}

	/**
	 * Writes the text index of the sound label (2 or 3) into the shared Tables.firstOffsets, so
	 * the main menu shows the current setting; music starts only while on the main menu.
	 */
	private void updateSoundOption() {
		if (soundEnable) {
			// Index 2 is the main menu's sound option.
			Tables.firstOffsets[2] = 2;
			if (soundEnable && screenState == STATE_MENU_INIT) {
				playMusic("/menu.mid");
			}
		} else {
			Tables.firstOffsets[2] = 3;
		}
	}

	/**
	 * Stops whatever soundHandle is playing, then loads, prepares and plays the new resource;
	 * nothing happens when sound is off.
	 */
	public final void playMusic(String fileName) {
		if (soundEnable) {
			//para el anterior y reproduce el nuevo
			sound.stop(soundHandle);
			soundHandle = sound.load(getClass().getResourceAsStream(fileName));
			sound.prepare(soundHandle);
			sound.play(soundHandle);
		}
	}

	/**
	 * pressed 1 is a press and 2 a release; keys 2 and 8 or up/left and down/right move with
	 * wraparound, and 5, fire or select start the knock that applies the choice when it ends; the
	 * left soft key goes back to the main menu from any screen but the main menu.
	 */
	private void handleMenuKey(int pressed, int keyCode, byte optionCount) {
		if (pressed == 1) {
			boolean scissorsOn;
			boolean gmnDown;
			boolean up;
			up = gmnDown = scissorsOn = false;
			// Number keys are checked before game actions, so 2, 5 and 8 keep their meaning even
			// if the device maps them to actions.
			switch (keyCode) {
				case KEY_NUM2:
					up = true;
					break;
				case KEY_NUM5:
					scissorsOn = true;
					break;
				case KEY_NUM8:
					gmnDown = true;
					break;
				default:
					switch (getGameAction(keyCode)) {
						case UP:
						case LEFT:
							up = true;
							break;
						case DOWN:
						case RIGHT:
							gmnDown = true;
							break;
						case FIRE:
							scissorsOn = true;
							break;
						default:
							if (MathUtils.isSelectKey(keyCode, getGameAction(keyCode))) {
								scissorsOn = true;
							}
					}
			}
			// e.g. three options: up from 0 goes to 2, down from 2 goes to 0.
			if (up) {
				modeState--;//Si pulsa up en la primera pasa a la última
				if (modeState < 0) {
					modeState = (byte) (optionCount - 1);
				}
			} else if (gmnDown) {
				modeState++;
				if (modeState == optionCount) {
					modeState = 0;
				}
			} else if (scissorsOn && !knocking) {
				knocking = true;
				knockState = 0;
				knockTime = System.currentTimeMillis();
				if (soundEnable) {
					playMusic("/toctoc.mid");
				}
			}
			// Repainted at once so the highlight moves without waiting for run's 66 ms repaint.
			repaint();
			serviceRepaints();
		}
		// The soft key check runs for presses only.
		int gameAction = getGameAction(keyCode);
		if (screenState != STATE_MENU_INIT && pressed == 1) {
			if (MathUtils.isLeftSoftKey(keyCode, gameAction)) {
				returnToMenu();
			}
		}
	}

	/**
	 * Like handleMenuKey but without wraparound: moving past the first or last row scrolls the
	 * five-row window over the names; the left soft key goes to the main menu at option 0.
	 */
	private void handleListKey(int pressed, int keyCode, byte optionCount) {
		if (pressed == 1) {
			boolean scissorsOn;
			boolean gmnDown;
			boolean up;
			up = gmnDown = scissorsOn = false;
			switch (keyCode) {
				case KEY_NUM2:
					up = true;
					break;
				case KEY_NUM5:
					scissorsOn = true;
					break;
				case KEY_NUM8:
					gmnDown = true;
					break;
				default:
					switch (getGameAction(keyCode)) {
						case UP:
						case LEFT:
							up = true;
							break;
						case RIGHT:
						case DOWN:
							gmnDown = true;
							break;
						case FIRE:
							scissorsOn = true;
							break;
						default:
							if (MathUtils.isSelectKey(keyCode, getGameAction(keyCode))) {
								scissorsOn = true;
							}
							break;
					}
			}
			// A press while knocking is ignored, so one knock is one selection.
			if (scissorsOn) {
				if (!knocking) {
					knocking = true;
					knockState = 0;
					knockTime = System.currentTimeMillis();
					if (soundEnable) {
						playMusic("/toctoc.mid");
					}
				}
			}
			//en los extremos se desplaza la lista
			else if (up) {
				// At the top row the window scrolls back until it reaches the first name.
				modeState--;
				if (modeState < 0) {
					modeState = 0;
					if (subMenuPos > 0) {
						subMenuPos--;
					}
				}
			} else if (gmnDown) {
				// At the bottom row the window scrolls only when more than four names exist.
				modeState++;
				if (modeState == optionCount) {
					modeState = (byte) (optionCount - 1);
					if (levelENames.length > 4) {
						subMenuPos++;
						// Stops the window when it would pass the end, e.g. 7 names: subMenuPos 3
						// is undone, so it stops at 2 and shows names 2 to 6.
						if (subMenuPos + 5 - 1 == levelENames.length) {
							subMenuPos--;
						}
					}
				}
			}
			repaint();
			serviceRepaints();
		}
		int gameAction = getGameAction(keyCode);
		if (MathUtils.isLeftSoftKey(keyCode, gameAction)) {
			if (pressed == 1) {
				changeState(STATE_MENU_INIT);
			}
		}
	}

	/**
	 * Key handling for STATE_MENU_KM, whose option count is 4 minus optionOffset; the left soft
	 * key goes back to the main menu.
	 */
	private void handleOptionKey(int pressed, int keyCode) {
		if (pressed == 1) {
			boolean scissorsOn;
			boolean gmnDown;
			boolean up;
			up = gmnDown = scissorsOn = false;
			switch (keyCode) {
				case KEY_NUM2:
					up = true;
					break;
				case KEY_NUM5:
					scissorsOn = true;
					break;
				case KEY_NUM8:
					gmnDown = true;
					break;
				default:
					switch (getGameAction(keyCode)) {
						case UP:
						case LEFT:
							up = true;
							break;
						case RIGHT:
						case DOWN:
							gmnDown = true;
							break;
						case FIRE:
							scissorsOn = true;
							break;
						default:
							if (MathUtils.isSelectKey(keyCode, getGameAction(keyCode))) {
								scissorsOn = true;
							}
							break;
					}
			}
			if (scissorsOn) {
				if (!knocking) {
					knocking = true;
					knockState = 0;
					knockTime = System.currentTimeMillis();
					if (soundEnable) {
						playMusic("/toctoc.mid");
					}
				}
			}
			//Si pulsa up en la primera pasa a la última
			else if (up) {
				// e.g. optionOffset 2 gives two entries: up from 0 goes to 1, down from 1 goes to
				// 0.
				modeState--;
				if (modeState < 0) {
					modeState = (byte) (3 - optionOffset);
				}
			} else if (gmnDown) {
				modeState++;
				if (modeState == 4 - optionOffset) {
					modeState = 0;
				}
			}
			repaint();
			serviceRepaints();
		}
		int gameAction = getGameAction(keyCode);
		if (MathUtils.isLeftSoftKey(keyCode, gameAction)) {
			if (pressed == 1) {
				returnToMenu();
			}
		}
	}

	public final void requestExit() {
		finished = true;
	}

	/**
	 * Only creates the thread; starting it is up to the caller.
	 */
	public final void startGameThread() {
		gameThread = new Thread(this);
	}

	//******** LIMPIEZA DE TODO *****
	private void releaseResources() {
		// Runs once after run's loop: settings are saved, a career game with a stage in progress
		// is saved and any other saved game is deleted, then resources are released and fields
		// cleared.
		SaveStore.saveSettings(this);
		//en modo carrera con partida en curso se guarda, si no se borra
		if (currentStage != null && careerMode) {
			saveStore.saveGame(this);
		} else {
			SaveStore.deleteSavedGame();
		}
		// Everything is cleared, so the canvas cannot be painted or run again after this.
		g2d = null;
		backgroundImage = null;
		keyInput.releaseSlots();
		keyInput = null;
		sound.release();
		sound = null;
		texts.clear();
		texts = null;
		inputText = null;
		saveStore = null;
		boardImage = null;
		smallBitmapFont.release();
		smallBitmapFont = null;
		mediumBitmapFont.release();
		mediumBitmapFont = null;

		mediumSystemFont = null;
		smallSystemFont = null;
		italicSystemFont = null;
		//sprites
		if (introSprite != null) {
			introSprite.release();
			introSprite = null;
		}
		if (armSprite != null) {
			armSprite.release();
			armSprite = null;
		}
		if (tocSprite != null) {
			tocSprite.release();
			tocSprite = null;
		}
	}

	/**
	 * Steps the hint screen by time: heading shown 3000 ms, hidden 500 ms, then for each row a
	 * heading, 1500 ms later the first letter, a letter every 100 ms, a 2500 ms pause per full
	 * line; after the last row it returns to the menu.
	 */
	private void updateHintReveal() {
		boolean l = false;
		// The first phase shows the title line, then hides it before row 0 starts.
		if (hintTextType == HINT_TITLE) {
			if (!showHint) {
				if (System.currentTimeMillis() - messageTimer > 500) {
					showHint = true;
					hintTextType = 0;
					messageTimer = System.currentTimeMillis();
					l = true;
					letras = 0;
					hintLineOffset = 0;
					hintReady = false;
				}
			} else if (System.currentTimeMillis() - messageTimer > 3000) {
				showHint = false;
				messageTimer = System.currentTimeMillis();
				l = true;
			}
		} else {
			// Three phases per line: waiting for the first letter, revealing letters, pausing once
			// the line is complete.
			if (showHint) {
				// Zero letters on the first line marks the wait after the heading appears.
				if (letras == 0 && hintLineOffset == 0) {
					if (System.currentTimeMillis() - messageTimer > 1500) {
						messageTimer = System.currentTimeMillis();
						l = true;
						letras = 1;
					}
				} else if (!hintReady) {
					//se muestra una letra más cada vez
					if (System.currentTimeMillis() - messageTimer > 100) {
						letras++;
						int n = Tables.kerningTriples[hintTextType][1];
						int lastHintIndex = texts.lineAt(n + hintLineOffset).length();
						if (letras == lastHintIndex) {
							hintReady = true;
							l = true;
						}
						messageTimer = System.currentTimeMillis();
					}
				} else {
					//palabra completa: espera y pasa a la siguiente línea
					if (System.currentTimeMillis() - messageTimer > 2500) {
						l = true;
						messageTimer = System.currentTimeMillis();
						int n = Tables.kerningTriples[hintTextType][1];
						int f = Tables.kerningTriples[hintTextType][2];
						hintLineOffset++;
						if (hintLineOffset > f - n) {
							showHint = false;
						} else {
							letras = 0;
							hintReady = false;
						}
					}
				}
			} else {
				// After a 500 ms gap the next row starts.
				if (System.currentTimeMillis() - messageTimer > 500) {
					showHint = true;
					hintTextType++;
					if (hintTextType == Tables.kerningTriples.length) {
						// Stays a valid row index while the state changes to the menu.
						hintTextType--;
						returnToMenu();
					} else {
						letras = 0;
						hintLineOffset = 0;
						hintReady = false;
					}
					messageTimer = System.currentTimeMillis();
					l = true;
				}
			}
		}
		// Repaints only on a change; run also repaints every 66 ms.
		if (l) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Scrolls CAREER_GRID by yScrollSpeed every scrollDelay ms while a direction is held, clamped
	 * between 0 and the bound where the last line reaches the bottom; e.g. total 300, canvas 220,
	 * strip 20 give -300+190 = -110.
	 */
	private void updateScrollOffset() {
		if (System.currentTimeMillis() - messageTimer > scrollDelay) {
			messageTimer = System.currentTimeMillis();
			boolean caso = false;
			if (scrollDown) {
				yScrollOffset -= yScrollSpeed;
				// lineOffsets must be set, which changeState does on entering this screen.
				int caseBound = -lineOffsets[lineOffsets.length - 1] + (canvasHeight - 10 - boardCutImage.getHeight());
				if (yScrollOffset < caseBound) {
					yScrollOffset = (short) caseBound;
				}
				caso = true;
			} else if (scrollUp) {
				yScrollOffset += yScrollSpeed;
				if (yScrollOffset > 0) {
					yScrollOffset = 0;
				}
				caso = true;
			}
			if (caso) {
				repaint();
				serviceRepaints();
			}
		}
	}

	/**
	 * Same scrolling as updateScrollOffset, used by STATE_MENU_SUMMARY_SCREEN_12.
	 */
	private void updateScrollLoop() {
		if (System.currentTimeMillis() - messageTimer > scrollDelay) {
			messageTimer = System.currentTimeMillis();
			boolean caso = false;
			if (scrollDown) {
				yScrollOffset -= yScrollSpeed;
				int caseBound = -lineOffsets[lineOffsets.length - 1] + (canvasHeight - 10 - boardCutImage.getHeight());
				if (yScrollOffset < caseBound) {
					yScrollOffset = (short) caseBound;
				}
				caso = true;
			} else if (scrollUp) {
				yScrollOffset += yScrollSpeed;
				if (yScrollOffset > 0) {
					yScrollOffset = 0;
				}
				caso = true;
			}
			if (caso) {
				repaint();
				serviceRepaints();
			}
		}
	}

	//******** Control del juego ********
	public final void run() {
		//estado inicial del juego
		changeState(STATE_INIT);
		// Each pass updates the current state, repaints if 66 ms have passed, then takes one key
		// event; finished is set by the exit option or requestExit.
		while (!finished) {
			switch (screenState) {
				case STATE_INIT: {
					// After 2000 ms of the opening screen the main menu opens; ticTimer is cleared
					// again so the teacher waits its own delay.
					if (System.currentTimeMillis() - splashStartTime > 2000) {
						returnToMenu();
						ticTimer = 0;
					}
				}
				break;
				case STATE_MENU_INIT:
				case STATE_MENU_START_AGAIN:
				case STATE_LEVEL_LIST:
				case STATE_LEVEL_MENU:
				case STATE_IN_STAGE:
				case STATE_MENU_CONTINUE:
				case STATE_MENU_KM:
				case STATE_MENU_AUTHOR:
				case STATE_MENU_SUMMARY:
				case STATE_MENU_KM_SCREEN_18:
				case STATE_MENU_KM_SCREEN_19:
				case STATE_MENU_KM_SCREEN_20:
				case STATE_MENU_KM_SCREEN_21:
				case STATE_MENU_KM_SCREEN_22:
				case STATE_MENU_KM_SCREEN_23:
				case STATE_MENU_KM_SCREEN_24: {
					// A pending state waits until 500 ms after the knock ended so the result can
					// be seen first.
					if (newState != UNDEFINED) {
						if (System.currentTimeMillis() - stateStartTime > 500) {
							changeState(newState);
						}
					} else {
						// The teacher appears 1000 ms after the screen opened, which also shows
						// the labels.
						if (ticTimer == 0 && System.currentTimeMillis() - screenEntryTime > 1000) {
							ticTimer++;
						}
						//animación del golpe en la pizarra
						if (knocking && System.currentTimeMillis() - knockTime > 100) {
							// Knock steps come every 100 ms; the knock frame changes on even
							// steps.
							knockStep++;
							if (knockStep % 2 == 0) {
								knockFrame++;
							}
							// At the fourth step, about 400 ms in, the knock stops and the
							// selection is applied.
							if (knockStep == 4) {
								sound.stop(soundHandle);
								knocking = false;
								knockStep = 0;
								stateStartTime = System.currentTimeMillis();
								knockState = UNDEFINED;
								knockFrame = 0;
								handleSelect();
							}
							knockTime = System.currentTimeMillis();
						}
					}
					// A stage kept in progress while in the menus is still updated.
					if (currentStage != null) {
						currentStage.update();
					}
				}
				break;
				case STATE_GAME: {
					// This state is entered only after a stage was created or resumed.
					currentStage.update();
					if (currentStage.finished) {
						// In career mode finished stages are recorded and the next one is created
						// right here, with no state change.
						if (careerMode) {
							playedStages[currentStage.getIndex()] = true;
							int points = currentStage.getPoints();
							// Points go to one of the three bonus totals by the stage's score
							// category; other categories are not counted.
							switch (currentStage.scoreCategory) {
								case 15:
									bonusPointsB += points;
									break;
								case 20:
									bonusPointsC += points;
									break;
								case 85:
									bonusPointsA += points;
									break;
							}
							// Called before the stage is released so it can read the stage's
							// failed flag; it may also switch to MENU_GENERATED when a level ends.
							nextStageId = nextLevelId();
							currentStage.release();
							currentStage = null;
							if (nextStageId != UNDEFINED) {
								currentStage = createStage(nextStageId);
							}
						} else {
							// In practice mode a finished stage returns to the mode menu.
							currentStage.release();
							currentStage = null;
							changeState(STATE_MENU_CONTINUE);
						}
					}
					// The player is remembered so resuming a stage with stageId 6 restores it.
					if (currentStage != null && currentStage.isExitRequested()) {
						savedIndex = selectedIndex;
						savedName = selectedName;
						returnToMenu();
						break;
					}
					// No stage and none pending in career mode means the career ended, so totals
					// are shown.
					if (currentStage == null && nextStageId == UNDEFINED && careerMode) {
						changeState(MENU_GENERATED);
					}
				}
				break;
				case STATE_MENU_SUMMARY_SCREEN_12: {
					updateScrollLoop();
				}
				break;
				case STATE_MENU_SUMMARY_SCREEN_13: {
					updateHintReveal();
				}
				break;
				case CAREER_GRID: {
					updateScrollOffset();
				}
				break;
			}
			// Forced repaint at most once every 66 ms.
			if (System.currentTimeMillis() - canvasTime > 66) {
				canvasTime = System.currentTimeMillis();
				repaint();
				serviceRepaints();
			}
			// Only one key event is handled per pass; the rest wait in the five-slot queue.
			pollInput();
		}
		// The MIDlet passed in must be a BrainMIDlet for this cast.
		releaseResources();
		((BrainMIDlet) midlet).exitApp();
		gameThread = null;
	}

	/**
	 * Text screen keys: up and down set scroll flags on press and clear them on release, so
	 * scrolling lasts while held; select on press goes back to the extras menu at the saved
	 * option, and the left soft key goes to the main menu.
	 */
	private void handleStageKey(int pressed, int keyCode, int gameAction) {
		boolean down = false;
		boolean up = false;
		boolean handled = false;
		//igual al pulsar que al soltar la tecla
		switch (keyCode) {
			case KEY_NUM2:
				up = true;
				break;
			case KEY_NUM8:
				down = true;
				break;
			default:
				switch (getGameAction(keyCode)) {
					case UP:
						up = true;
						break;
					case DOWN:
						down = true;
						break;
				}
				break;
		}
		//solo al pulsar: soltar la tecla que abrió el texto no lo cierra
		if (pressed == 1 && (gameAction == FIRE || keyCode == KEY_NUM5 || MathUtils.isSelectKey(keyCode, gameAction))) {
			changeState(STATE_MENU_AUTHOR);
			modeState = savedSelection;
			handled = true;
		} else if (MathUtils.isLeftSoftKey(keyCode, gameAction)) {
			returnToMenu();
			handled = true;
		}
		// Scroll keys are ignored when the same event closed the screen.
		if (!handled) {
			if (up) {
				if (pressed == 1) {
					scrollUp = true;
				} else {
					scrollUp = false;
				}
			} else if (down) {
				if (pressed == 1) {
					scrollDown = true;
				} else {
					scrollDown = false;
				}
			}
		}
	}

	//vuelve al menú principal con la opción de la que se vino
	private void returnToMenu() {
		// Picks the main menu option to highlight from the screen being left: 3 for the extras
		// screens, 1 for the statistics screens, 0 otherwise.
		switch (screenState) {
			case STATE_MENU_AUTHOR:
			case STATE_MENU_SUMMARY_SCREEN_12:
			case STATE_MENU_SUMMARY_SCREEN_13:
			case CAREER_GRID:
				savedSelection = 3;
				break;
			case STATE_MENU_SUMMARY:
			case STATE_MENU_SUMMARY_SCREEN_14:
			case STATE_MENU_KM_SCREEN_16:
			case STATE_MENU_KM_SCREEN_17:
				savedSelection = 1;
				break;
			default:
				savedSelection = 0;
				break;
		}
		changeState(STATE_MENU_INIT);
		// Set after changeState because changeState resets modeState to 0.
		modeState = savedSelection;
	}

	/**
	 * Takes one queued key event, key code then 1 for press or 2 for release, and routes it by
	 * state with each menu's option count.
	 */
	private void pollInput() {
		int[] key;
		// An empty queue means no input this pass.
		if ((key = keyInput.pop()) != null) {
			int slotNumber = key[1];
			int scancode = key[0];
			int gameAction = getGameAction(scancode);
			switch (screenState) {
				case STATE_MENU_INIT:
					handleMenuKey(slotNumber, scancode, (byte) 5);
					break;
				case STATE_MENU_START_AGAIN:
					handleMenuKey(slotNumber, scancode, (byte) 3);
					break;
				case STATE_NAME_INPUT:
					// Name entry acts on presses only.
					if (slotNumber == 1) {
						if (MathUtils.isLeftSoftKey(scancode, gameAction)) {
							changeState(STATE_MENU_INIT);
							modeState = 0;
						} else if (gameAction == FIRE && scancode != KEY_NUM5 //la tecla 5 escribe letras
								|| MathUtils.isSelectKey(scancode, gameAction)) {
							handleSelect();
						} else {
							// Other keys type letters; with keyPressed false, 0 deletes and 1 does
							// nothing.
							handleDigitKey(scancode, gameAction, false);
						}
					}
					break;
				case STATE_LEVEL_LIST:
				case STATE_LEVEL_MENU:
				case STATE_IN_STAGE:
					// List option count is the number of names up to five.
					handleListKey(slotNumber, scancode, (byte) (levelENames.length < 5 ? levelENames.length : 5));
					break;
				case STATE_MENU_CONTINUE:
					handleMenuKey(slotNumber, scancode, (byte) 3);
					break;
				case STATE_MENU_KM:
					handleOptionKey(slotNumber, scancode);
					break;
				case STATE_GAME:
					// Stages get both presses and releases with the game action already resolved.
					currentStage.keyEvent(slotNumber, scancode, getGameAction(scancode));
					break;
				case STATE_MENU_GENERATED:
					if (slotNumber == 1) {
						if (scancode != KEY_NUM5 && gameAction != FIRE && !MathUtils.isSelectKey(scancode, gameAction)) {
							if (MathUtils.isLeftSoftKey(scancode, gameAction)) {
								returnToMenu();
							}
						} else {
							handleSelect();
						}
					}
					break;
				case STATE_MENU_AUTHOR:
				case STATE_MENU_SUMMARY:
					handleMenuKey(slotNumber, scancode, (byte) 3);
					break;
				case STATE_MENU_SUMMARY_SCREEN_12:
				case CAREER_GRID:
					handleStageKey(slotNumber, scancode, gameAction);
					break;
				case STATE_MENU_SUMMARY_SCREEN_13:
					if (slotNumber == 1) {
						handleKeyAction(scancode, gameAction);
					}
					break;
				case STATE_MENU_SUMMARY_SCREEN_14:
				case STATE_MENU_KM_SCREEN_16:
				case STATE_MENU_KM_SCREEN_17:
					if (slotNumber == 1) {
						handleListNavigation(scancode, gameAction);
					}
					break;
				case STATE_MENU_KM_SCREEN_18:
				case STATE_MENU_KM_SCREEN_19:
				case STATE_MENU_KM_SCREEN_20:
				case STATE_MENU_KM_SCREEN_21:
					handleMenuKey(slotNumber, scancode, (byte) 2);
					break;
				case STATE_MENU_KM_SCREEN_22:
				case STATE_MENU_KM_SCREEN_23:
				case STATE_MENU_KM_SCREEN_24:
					handleMenuKey(slotNumber, scancode, (byte) 3);
					break;
				case MENU_GENERATED:
					// The between-levels screen moves on only with 5, fire or select.
					if (slotNumber == 1 &&
							(gameAction == FIRE || scancode == KEY_NUM5 || MathUtils.isSelectKey(scancode, gameAction))) {
						handleSelect();
					}
					break;
				case STATE_SPLASH:
					// The result screen returns to the menu on 5, fire or select.
					if (slotNumber == 1
							&& (scancode == KEY_NUM5
							|| gameAction == FIRE
							|| MathUtils.isSelectKey(scancode, gameAction))) {
						returnToMenu();
					}
					break;
			}
		}
	}

	/**
	 * Hint screen keys: select goes back to the extras menu at the saved option, the left soft key
	 * to the main menu.
	 */
	private void handleKeyAction(int scancode, int gameAction) {
		if (gameAction == FIRE || scancode == KEY_NUM5 || MathUtils.isSelectKey(scancode, gameAction)) {
			changeState(STATE_MENU_AUTHOR);
			modeState = savedSelection;
		} else if (MathUtils.isLeftSoftKey(scancode, gameAction)) {
			returnToMenu();
		}
	}

	/**
	 * Chart and ranking keys: the left soft key goes to the main menu, select back to the
	 * statistics menu; on the two chart screens left/right or 4/6 switch player and reload the
	 * chart data.
	 */
	private void handleListNavigation(int scancode, int gameAction) {
		if (MathUtils.isLeftSoftKey(scancode, gameAction)) {
			returnToMenu();
		} else if (MathUtils.isSelectKey(scancode, gameAction) || gameAction == FIRE || scancode == KEY_NUM5) {
			changeState(STATE_MENU_SUMMARY);
			modeState = savedSelection;
		} else if (screenState != STATE_MENU_KM_SCREEN_17) {
			boolean redrawNeeded = false;
			// Player switching stops at the first and last names, with no wraparound.
			if (gameAction == LEFT || scancode == KEY_NUM4) {
				if (selectedIndex > 0) {
					selectedIndex--;
					redrawNeeded = true;
				}
			} else if (gameAction == RIGHT || scancode == KEY_NUM6) {
				if (selectedIndex < levelENames.length - 1) {
					selectedIndex++;
					redrawNeeded = true;
				}
			}
			if (redrawNeeded) {
				selectedName = levelENames[selectedIndex];
				if (screenState == STATE_MENU_KM_SCREEN_16) {
					// Data is fetched by player number, which starts at 1.
					barGraph = SaveStore.getBarData(selectedIndex + 1);
				} else if (screenState == STATE_MENU_SUMMARY_SCREEN_14) {
					lineGraph = SaveStore.getLineData(selectedIndex + 1);
					maxvalue = MathUtils.maxOf(lineGraph);
					//escala vertical en múltiplos de 50
					int s = 1;
					// e.g. largest value 420: s 1 gives 300, too small, s 2 gives 600, so maxvalue
					// is 100.
					while (6 * s * 50 < maxvalue) {
						s++;
					}
					maxvalue = 50 * s;
				}
			}
		}
	}

	//entrada de texto con el teclado numérico
	public static void handleDigitKey(int scancode, int gameAction, boolean keyPressed) {
		// Multi-tap entry: a different key, or the same key after 800 ms, adds a letter; the same
		// key sooner moves to the next letter of Tables.keypadLetters for it. keyPressed true
		// makes 0 and 1 letter keys; false makes 0 delete and skips each key's last letter.
		int pressedKey = -1;
		switch (scancode) {
			case KEY_NUM0:
				if (keyPressed) {
					pressedKey = 0;
					break;
				}
				//sin el 0 como letra, borra la letra anterior
				if (inputCursor != -1) {
					// Setting the length to cursor plus one drops the last letter, and an empty
					// name stays at -1.
					inputCursor--;
					inputText.setLength(inputCursor + 1);
					keyCycleIndex = 0;
					lastDigit = 0;
				}
				break;
			// With keyPressed false, key 1 leaves pressedKey at -1, so nothing is typed.
			case KEY_NUM1:
				if (keyPressed) {
					pressedKey = 1;
				}
				break;
			case KEY_NUM2:
				pressedKey = 2;
				break;
			case KEY_NUM3:
				pressedKey = 3;
				break;
			case KEY_NUM4:
				pressedKey = 4;
				break;
			case KEY_NUM5:
				pressedKey = 5;
				break;
			case KEY_NUM6:
				pressedKey = 6;
				break;
			case KEY_NUM7:
				pressedKey = 7;
				break;
			case KEY_NUM8:
				pressedKey = 8;
				break;
			case KEY_NUM9:
				pressedKey = 9;
				break;
			// LEFT also deletes; other non-digit keys are ignored.
			default:
				switch (gameAction) {
					case LEFT:
						if (inputCursor != -1) {
							inputCursor--;
							inputText.setLength(inputCursor + 1);
							keyCycleIndex = 0;
							lastDigit = 0;
						}
						break;
				}
				// Return so no letter is written for these keys.
				return;
		}
		// A full name only accepts the key of the last letter, which changes that letter in place.
		if (pressedKey != -1 && (inputCursor < (maxInputLength - 1) || pressedKey == lastDigit)) { //lleno: solo la tecla de la última letra
			//otra tecla o pausa larga: nueva letra; si no, siguiente letra de la misma tecla
			if (inputCursor < (maxInputLength - 1) && (pressedKey != lastDigit ||
					System.currentTimeMillis() - lastKeyTime > 800)) {
				// New letter: the buffer grows if needed, and setCharAt below replaces its
				// padding.
				inputCursor = (byte) (inputCursor + 1);
				if (inputText.length() < (inputCursor + 1)) {
					inputText.setLength(inputCursor + 1);
				}
				keyCycleIndex = 0;
				lastDigit = (byte) pressedKey;
			} else {
				// Same key: next letter, e.g. key 2 pressed twice within 800 ms moves from index 0
				// to 1, wrapping to 0 after the last allowed letter.
				keyCycleIndex = (byte) (keyCycleIndex + 1);
				int count = Tables.keypadLetters[lastDigit].length;
				if (!keyPressed) {
					count--;
				}
				if (keyCycleIndex == count) {
					keyCycleIndex = 0;
				}
			}
			// The letter at the cursor is always rewritten, both for a new letter and for a cycled
			// one.
			inputText.setCharAt(inputCursor, Tables.keypadLetters[lastDigit][keyCycleIndex]);
			lastKeyTime = System.currentTimeMillis();
		}
	}

	/**
	 * Two phases: clean up what the state being left loaded, then set up the new state; menu
	 * states that use break rather than break enter also run the shared block loading the title,
	 * strip, teacher and knock sprites. newState is always cleared at the end.
	 */
	private void changeState(byte state) {
		//limpieza del estado que se abandona
		switch (screenState) {
			// Leaving the opening screen loads the footer image used by every later screen.
			case STATE_INIT: {
				try {
					backgroundImage = Image.createImage("/bgmenu.png");
				} catch (Exception ex6) {
				}
			}
			break;
			case STATE_MENU_INIT: {
				sound.stop(soundHandle);
			}
			break;
			case STATE_LEVEL_LIST:
			case STATE_LEVEL_MENU: {
				levelENames = null;
			}
			break;
			case STATE_MENU_SUMMARY_SCREEN_12:
			case STATE_MENU_SUMMARY_SCREEN_13:
			case CAREER_GRID: {
				lineOffsets = null;
				scrollDown = false;
				scrollUp = false;
			}
			break;
			// With no break, this cleanup falls through to the line chart's, so both chart screens
			// drop the chart image, sign sprite and names.
			case STATE_MENU_KM_SCREEN_16: {
				if (barChartSprite != null) {
					barChartSprite.release();
					barChartSprite = null;
				}
				if (signSprite != null) {
					signSprite.release();
					signSprite = null;
				}
				levelENames = null;
				barGraph = null;
			}
			case STATE_MENU_SUMMARY_SCREEN_14: {
				imGrafica = null;
				lineGraph = null;
				if (signSprite != null) {
					signSprite.release();
					signSprite = null;
				}
				levelENames = null;
			}
			break;
			case STATE_MENU_KM_SCREEN_17: {
				rankingList = null;
			}
			break;
		}
		MathUtils.pauseBriefly();
		// The old state is kept to tell a first arrival at the main menu from later ones.
		byte oldState = screenState;
		screenState = state;
		enter:
		{
			// A case that ends with break enter skips the shared menu block.
			switch (state) {
				case STATE_INIT:
					try {
						spritesImage = Image.createImage("/renrolia.png");
						splashStartTime = System.currentTimeMillis();
					} catch (IOException ioe_0) {
					}
					break enter;
				// Fonts, board and bubble load only while null, so later entries reuse them; load
				// errors are swallowed.
				case STATE_MENU_INIT:
					try {
						spritesImage = null;
						MathUtils.pauseBriefly();
						if (mediumBitmapFont == null) {
							mediumBitmapFont = loadBitmapFont("/mediumfont.png", (short) 3,
									"abcdefghijklmnñopqrstuvwxyzABCDEFGHIJKLMNÑOPQRSTUVWXYZ0123456789+-:;=.,'¿?¡!()\"% ");
						}
						pendingChartState = UNDEFINED;
						selectedName = null;

						if (boardImage == null) {
							boardImage = Image.createImage("/pizarra.png");
						}
						if (smallBitmapFont == null) {
							smallBitmapFont = loadBitmapFont("/smallfont.png", (short) 3,
									"abcdefghijklmnñopqrstuvwxyzABCDEFGHIJKLMNÑOPQRSTUVWXYZ0123456789+-:;=.,'¿?¡!()\"% ");
						}
						if (bubbleImage == null) {
							bubbleImage = Image.createImage("/bocadillo.png");
						}
						if (soundEnable) {
							playMusic("/menu.mid");
						}
					} catch (Exception ex0) {
					}
					// Only the first arrival, from the opening screen or END, tries to restore a
					// saved game; other arrivals go to the shared block.
					if (oldState != END && oldState != STATE_INIT) {
						break;
					}
					//al arrancar se recupera la partida guardada
					spritesImage = null;
					// A restored game switches on career mode and works out the next stage, so
					// option 0 then offers continuing.
					if (saveStore.loadGame(this)) {
						careerMode = true;
						nextStageId = nextLevelId();
					}
					break;
				case STATE_MENU_START_AGAIN:
				case STATE_MENU_CONTINUE:
				case STATE_MENU_KM:
				case STATE_MENU_AUTHOR:
				case STATE_MENU_SUMMARY:
				case STATE_MENU_KM_SCREEN_18:
				case STATE_MENU_KM_SCREEN_19:
				case STATE_MENU_KM_SCREEN_20:
				case STATE_MENU_KM_SCREEN_22:
				case STATE_MENU_KM_SCREEN_23:
				case STATE_MENU_KM_SCREEN_24:
					break;
				case STATE_NAME_INPUT:
					// Name entry starts empty, with room for seven letters.
					ticTimer = 0;
					inputText.setLength(0);
					keyCycleIndex = 0;
					inputCursor = -1;
					lastDigit = 0;
					maxInputLength = 7;
					break enter;
				case STATE_LEVEL_LIST:
				case STATE_LEVEL_MENU:
				case STATE_IN_STAGE:
					// List screens start at the first name with the first row highlighted.
					subMenuPos = 0;
					modeState = 0;
					levelENames = SaveStore.getPlayerNames();
					break enter;
				// Playing frees the menu images and sprites to save memory; the shared menu block
				// reloads them on the way back.
				case STATE_GAME:
					boardCutImage = null;
					titleImage = null;
					if (introSprite != null) {
						introSprite.release();
						introSprite = null;
					}
					if (armSprite != null) {
						armSprite.release();
						armSprite = null;
					}
					if (tocSprite != null) {
						tocSprite.release();
						tocSprite = null;
					}
					MathUtils.pauseBriefly();
					//se reanuda la pantalla que quedó a medias
					if (currentStage != null && currentStage.stageId == 6) {
						// A stage with stageId 6 is resumed rather than rebuilt, with the player
						// that was saved when it asked to exit.
						selectedIndex = savedIndex;
						selectedName = savedName;
						currentStage.resume();
						break enter;
					}
					// nextStageId must hold a valid id here, or createStage returns null.
					currentStage = createStage(nextStageId);
					if (oldState == STATE_MENU_KM) {
						// From the practice list the level is optionOffset plus the row, e.g.
						// offset 2 and second row give level 3.
						currentStage.setLevel((byte) (optionOffset + modeState));
						break enter;
					}
					// Other entries start with fresh played flags.
					playedStages = new boolean[9];
					break enter;
				case STATE_MENU_GENERATED:
					ticTimer = 0;
					messageId = 25;
					resetScores();
					break enter;
				case STATE_MENU_SUMMARY_SCREEN_12:
					layoutLines(52, 65);
					yScrollSpeed = 10;
					scrollDelay = 50;
					break enter;
				case STATE_MENU_SUMMARY_SCREEN_13:
					// The hint screen starts on the title line.
					hintTextType = HINT_TITLE;
					messageTimer = System.currentTimeMillis();
					showHint = true;
					letras = 0;
					hintLineOffset = 0;
					hintReady = false;
					break enter;
				// The bar chart loads its sprite and data, then falls through to the line chart's
				// setup for the sign sprite and chart image.
				case STATE_MENU_KM_SCREEN_16:
					titleImage = null;
					if (introSprite != null) {
						introSprite.release();
						introSprite = null;
					}
					if (armSprite != null) {
						armSprite.release();
						armSprite = null;
					}
					MathUtils.pauseBriefly();
					loadBarSprite();
					barGraph = SaveStore.getBarData(selectedIndex + 1);
				// Shared chart setup; the screenState check keeps the line data for the line chart
				// only.
				case STATE_MENU_SUMMARY_SCREEN_14:
					titleImage = null;
					if (introSprite != null) {
						introSprite.release();
						introSprite = null;
					}
					if (armSprite != null) {
						armSprite.release();
						armSprite = null;
					}
					MathUtils.pauseBriefly();
					loadSignSprite();
					if (screenState == STATE_MENU_SUMMARY_SCREEN_14) {
						lineGraph = SaveStore.getLineData(selectedIndex + 1);
						lineGraph = SaveStore.getLineData(selectedIndex + 1);
						maxvalue = MathUtils.maxOf(lineGraph);
						int s = 1;
						while ((6 * s * 50) < maxvalue) {
							s++;
						}
						maxvalue = (50 * s);
					}
					try {
						imGrafica = Image.createImage("/grafica.png");
					} catch (Exception ex5) {
					}
					break enter;
				case STATE_MENU_KM_SCREEN_17:
					titleImage = null;
					if (introSprite != null) {
						introSprite.release();
						introSprite = null;
					}
					if (armSprite != null) {
						armSprite.release();
						armSprite = null;
					}
					MathUtils.pauseBriefly();
					break enter;
				case STATE_MENU_KM_SCREEN_21:
					// Choosing the game type clears the played flags and restarts the teacher
					// delay.
					playedStages = null;
					ticTimer = 0;
					screenEntryTime = System.currentTimeMillis();
					modeState = 0;
					break enter;
				case CAREER_GRID:
					layoutLines(124, 128);
					yScrollSpeed = 10;
					scrollDelay = 50;
					break enter;
				default:
					break enter;
			}
			//pantallas de menú: título, pizarra y profesor
			try {
				// Shared menu block; failed loads leave fields null, and drawMenuOptions then
				// skips the options.
				if (titleImage == null) {
					titleImage = Image.createImage("/title.png");
				}
				if (boardCutImage == null) {
					boardCutImage = Image.createImage("/corte_pizarra.png");
				}
			} catch (Exception e) {
			}
			// Teacher and knock sprites are made only once and kept across menus.
			loadIntroSprites();
			loadTocSprite();
			ticTimer = 0;
			screenEntryTime = System.currentTimeMillis();
			modeState = 0;
		}
		// Any transition clears the pending state, so a newState set during the change is dropped.
		newState = UNDEFINED;
	}

	/**
	 * Restarts career counters; questionIndex is UNDEFINED so the first nextLevelId call moves it
	 * to 0.
	 */
	private void resetScores() {
		bonusPointsA = 0;
		bonusPointsB = 0;
		bonusPointsC = 0;
		levelNumber = 1;
		questionIndex = UNDEFINED;
		wrongCount = 0;
	}

	//dibuja (o sólo mide si g es null) texto partido en líneas; devuelve la y final
	public static int drawWrappedText(Graphics g, Painter painter, String text, int x0, int y0, int width,
	                                  BitmapFont bitmapFont, Font font, boolean center, boolean useSystemFont, int color) {
		// Draws or, with a null Graphics, only measures text wrapped to width and returns the y
		// under the last line; e.g. two lines of height 12 from y 10 return 34. Font and color are
		// set only when drawing with the system font.
		if (g != null && useSystemFont) {
			g.setFont(font);
			g.setColor(color);
		}
		// Font and bitmapFont may be null when the other mode is used.
		int lineHeight = useSystemFont ? font.getHeight() : (int) bitmapFont.lineHeight;
		int cursorX = x0;
		int cursorY = y0;
		int length = text.length();
		_formatBuffer.setLength(0);
		_wordBuffer.setLength(0);
		// Each pass reads one word; the do-while stops after a space or at the end.
		for (int i = 0; i < length; i++) {
			boolean notSpace;
			// i moves past the space that ended the word.
			do {
				char ch = text.charAt(i++);
				notSpace = ch != ' ';
				if (notSpace) {
					_formatBuffer.append(ch);
				}
			} while (notSpace && i < length);
			if (_formatBuffer.length() > 0) {
				String word = _formatBuffer.toString();
				int wordWidth = useSystemFont ? font.stringWidth(word) : bitmapFont.stringWidth(word);
				// A word that would pass the right edge first flushes the line built so far and
				// starts a new one at x0.
				if (cursorX + wordWidth > x0 + width) {
					cursorX = x0;
					int lineX = x0;
					int anchor = 0;
					// trim drops the space added after the previous word.
					String line = _wordBuffer.toString().trim();
					// System font lines are anchored at their center; bitmap lines get a computed
					// left x.
					if (center) {
						if (useSystemFont) {
							lineX = x0 + width / 2;
							anchor = Graphics.HCENTER | Graphics.BASELINE;
						} else {
							int lineWidth = bitmapFont.stringWidth(line);
							lineX = width / 2 + x0 - (lineWidth >> 1);
						}
					}
					if (g != null) {
						if (useSystemFont) {
							g.drawString(line, lineX, cursorY + lineHeight, anchor);
						} else {
							bitmapFont.drawString(g, painter, lineX, cursorY, line);
						}
					}
					cursorY += lineHeight;
					_wordBuffer.setLength(0);
				}
				_wordBuffer.append(_formatBuffer);
				cursorX += wordWidth;
			}
			// A space that does not fit also ends the line.
			if (!notSpace) {
				int spaceWidth = useSystemFont ? font.charWidth(' ') : (int) bitmapFont.charWidth;
				if (cursorX + spaceWidth > x0 + width) {
					cursorX = x0;
					int lineX = x0;
					int anchor = 0;
					String line = _wordBuffer.toString();
					if (center) {
						if (useSystemFont) {
							lineX = x0 + width / 2;
							anchor = Graphics.HCENTER | Graphics.BASELINE;
						} else {
							int lineWidth = bitmapFont.stringWidth(line);
							lineX = width / 2 + x0 - (lineWidth >> 1);
						}
					}
					if (g != null) {
						if (useSystemFont) {
							g.drawString(line, lineX, cursorY + lineHeight, anchor);
						} else {
							bitmapFont.drawString(g, painter, lineX, cursorY, line);
						}
					}
					cursorY += lineHeight;
					_wordBuffer.setLength(0);
				}
				//no se empieza una línea con espacio
				if (cursorX != x0) {
					// No space is added at the start of a line.
					cursorX += spaceWidth;
					_wordBuffer.append(' ');
				}
				// Undoes the loop's i++ so the next word starts just after the space.
				i--;
			}
			_formatBuffer.setLength(0);
		}
		// The last line is always drawn and counted, so empty text still returns y0 plus one line.
		int lineX = x0;
		int anchor = 0;
		String line = _wordBuffer.toString();
		if (center) {
			int centeredX;
			if (useSystemFont) {
				anchor = Graphics.HCENTER | Graphics.BASELINE;
				centeredX = x0 + width / 2;
			} else {
				int lineWidth = bitmapFont.stringWidth(line);
				centeredX = width / 2 + x0 - (lineWidth >> 1);
			}
			lineX = centeredX;
		}
		if (g != null) {
			if (useSystemFont) {
				g.drawString(line, lineX, cursorY + lineHeight, anchor);
			} else {
				bitmapFont.drawString(g, painter, lineX, cursorY, line);
			}
		}
		// The returned y lets callers stack text blocks.
		return cursorY + lineHeight;
	}

	/**
	 * Called on the UI event thread; the event goes to the queue with 1 for a press and is read by
	 * pollInput on the game thread.
	 */
	public final void keyPressed(int keyCode) {
		//en los menús se ignoran teclas durante el golpe y antes de que aparezca el profesor
		if (screenState != STATE_MENU_INIT && screenState != STATE_MENU_START_AGAIN || !knocking && ticTimer != 0) {
			keyInput.push(keyCode, 1);
		}
	}

	/**
	 * Releases are always queued, with 2, so held scroll flags are cleared.
	 */
	public final void keyReleased(int keyCode) {
		keyInput.push(keyCode, 2);
	}

	/**
	 * Public and static so stages can start their own text entry with another maximum length.
	 */
	public static void resetInput(byte maxLen) {
		inputText.setLength(0);
		keyCycleIndex = 0;
		inputCursor = -1;
		lastDigit = 0;
		maxInputLength = maxLen;
	}

	/**
	 * Returns Integer.MIN_VALUE when the platform throws for the code, which matches no game
	 * action.
	 */
	public final int getGameAction(int keyCode) {
		int action = Integer.MIN_VALUE;
		try {
			action = super.getGameAction(keyCode);
		} catch (Exception e) {
		}
		return action;
	}

	/**
	 * Builds the stage for ids 0 to 8, each with the shared texts, board, fonts, teacher sprite,
	 * bubble, this canvas, a per-class number and question number questionIndex+1; any other id
	 * gives null.
	 */
	private BaseScreen createStage(int stageId) {
		BaseScreen stage = null;
		// Some stages get the career level at once; setLevel can change it later for practice
		// play.
		switch (stageId) {
			case 0:
				stage = new IntroStage(texts, (byte) 1, (byte) (questionIndex + 1), boardImage,
						smallBitmapFont, mediumBitmapFont, introSprite, bubbleImage, smallSystemFont,
						mediumSystemFont, this, (short) 129);
				stage.setLevel(levelNumber);
				break;
			case 1:
				stage = new NameEntryStage(texts, (byte) 3, (byte) (questionIndex + 1), boardImage,
						smallBitmapFont, mediumBitmapFont, introSprite, bubbleImage, smallSystemFont,
						mediumSystemFont, this, (short) 131);
				break;
			case 2:
				stage = new QuestionStage(texts, (byte) 1, (byte) (questionIndex + 1), boardImage,
						smallBitmapFont, mediumBitmapFont, introSprite, bubbleImage, smallSystemFont,
						mediumSystemFont, this, (short) 130);
				stage.setLevel(levelNumber);
				break;
			case 3:
				stage = new CursorRenderer(texts, (byte) 1, (byte) (questionIndex + 1), boardImage,
						smallBitmapFont, mediumBitmapFont, introSprite, bubbleImage, smallSystemFont,
						mediumSystemFont, this, (short) 133);
				stage.setLevel(levelNumber);
				break;
			case 4:
				stage = new ChartStage(texts, (byte) 1, (byte) (questionIndex + 1), boardImage,
						smallBitmapFont, mediumBitmapFont, introSprite, bubbleImage, smallSystemFont,
						mediumSystemFont, this, (short) 132);
				stage.setLevel(levelNumber);
				break;
			case 5:
				stage = new SummaryStage(texts, (byte) 3, (byte) (questionIndex + 1), boardImage,
						smallBitmapFont, mediumBitmapFont, introSprite, bubbleImage, smallSystemFont,
						mediumSystemFont, this, (short) 134);
				break;
			case 6:
				stage = new BarStage(texts, (byte) 1, (byte) (questionIndex + 1), boardImage, smallBitmapFont,
						mediumBitmapFont, introSprite, bubbleImage, smallSystemFont, mediumSystemFont,
						this, (short) 135);
				stage.setLevel(levelNumber);
				break;
			case 7:
				stage = new TocStage(texts, (byte) 1, (byte) (questionIndex + 1), boardImage, smallBitmapFont,
						mediumBitmapFont, introSprite, bubbleImage, smallSystemFont, mediumSystemFont,
						this, (short) 136);
				stage.setLevel(levelNumber);
				break;
			case 8:
				stage = new MastermindScreen(texts, (byte) 3, (byte) (questionIndex + 1), boardImage,
						smallBitmapFont, mediumBitmapFont, introSprite, bubbleImage, smallSystemFont,
						mediumSystemFont, this, (short) 137);
				break;
		}
		return stage;
	}

	//siguiente pantalla del modo carrera, UNDEFINED si se acabó
	private byte nextLevelId() {
		// Moves to the next stage of the career: counts a failed stage, steps through
		// Tables.frameTables for the level, and at the end of a level either ends the career or
		// moves on.
		if (currentStage != null && currentStage.failed) {
			wrongCount++;
		}
		questionIndex++;
		// e.g. a level of three stages: indexes 0, 1 and 2 return ids, and the fourth call moves
		// to the next level.
		if (questionIndex >= Tables.frameTables[levelNumber - 1].length) {
			levelNumber++;
			// More than one failure, or one failure when reaching level 3, ends the career with
			// message 112 plus the new level.
			if (wrongCount > 1 || (wrongCount == 1 && levelNumber == 3)) {
				messageId = (short) (112 + levelNumber);
				playedStages = null;
				return UNDEFINED;
			}
			// Passing a level shows message 115 plus the new level and clears the counters.
			messageId = (short) (115 + levelNumber);
			questionIndex = 0;
			wrongCount = 0;
			// Past the last level the career ends.
			if (levelNumber > Tables.frameTables.length) {
				playedStages = null;
				return UNDEFINED;
			}
			// Shows the between-levels screen, then still returns the first stage id of the new
			// level.
			changeState(MENU_GENERATED);
		}
		// questionIndex must be in range here, which the checks above ensure.
		return Tables.frameTables[levelNumber - 1][questionIndex];
	}

	/**
	 * Score is a short, so totals must stay within its range.
	 */
	public final void addScore(short i) {
		this.score += i;
	}

	/**
	 * Outside career mode every stage counts as open; in career mode only stages not yet played
	 * do, so playedStages must be set then.
	 */
	public final boolean isAnswered(byte index) {
		return !careerMode || !playedStages[index];
	}

	/**
	 * The unchecked cast lets a checked throwable leave without being declared; it never returns,
	 * and the return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
