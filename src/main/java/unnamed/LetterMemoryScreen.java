/*
 * Runs a two-phase letter memory exercise. initLayout fills a 5x5 grid with distinct letters, none
 * equal to a hidden target letter, and builds four answer options. drawHeader shows the grid while
 * memorizing and the options afterwards, and animate switches phases once memorizeTime has passed
 * since phaseStart. onEnter must run on entry from state 1 to start that clock, and setLevel sets
 * both phase lengths and resets the cursor and phase flags. dispatchKey then moves a cursor over
 * the options, scores the pick and leaves through state 3.
 */
package unnamed;

import com.renrolia.games.common.nokia.Painter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LetterMemoryScreen extends GameScreen {
    /**
     * Twenty-five indices into BrainTables.upperAlphabet, read column by column in paintGrid; none
     * equals targetLetter.
     */
    private byte[] gridLetters;
    /**
     * Four shown choices in the reading order of a 2x2 layout; an entry of -1 is the "not present"
     * answer, drawn with text 18.
     */
    private byte[] options;
    private byte targetLetter;
    /**
     * True when the shuffle and drop in initLayout kept targetLetter among options; it decides
     * which option dispatchKey counts as correct.
     */
    private boolean targetInOptions;
    private long answerTime;
    private long memorizeTime;
    /**
     * True during the grid phase, when keys are ignored and the grid is drawn; animate clears it.
     */
    private boolean memorizing;
    /**
     * Clock reading the current phase is measured from; onEnter sets it, and after a pause it is
     * shifted forward by pauseDuration.
     */
    private long phaseStart;
    /**
     * Index into options, kept within 0..3 by dispatchKey.
     */
    private byte cursor = 0;
    private boolean timedOut = false;

    public LetterMemoryScreen(StringTable texts, byte level, byte exerciseNumber, Image background,
                              BitmapFont labelBitmapFont, BitmapFont normalBitmapFont, SpriteSheet sprites, Image unusedImage,
                              Font labelFont, Font normalFont, BrainCanvas board, short hintId) {
        // The starting timings are the same as level 3 until setLevel overrides them, and the
        // clock stays untimed while memorizing.
        super(texts, level, exerciseNumber, 0L, (short) 101, (short) 15, (short) 102, background,
            unusedImage, labelFont, normalFont, board, (byte) 1, hintId);
        this.timed = false;
        this.duration = this.answerTime = 5000L;
        this.memorizeTime = 20000L;
        this.memorizing = true;
        this.cursor = 0;
        this.timedOut = false;
    }

    public final void release() {
        super.release();
        this.gridLetters = null;
        this.options = null;
    }

    public final void scrollText() {
        super.scrollText();
    }

    public final void animate() {
        super.animate();

        if (this.memorizing) {
            long currentTime = System.currentTimeMillis();
            // Once memorizeTime passes, the answer phase starts with answerTime as its limit and
            // the timer switched on; phaseStart is reset so later checks measure from the switch.
            if (currentTime - this.phaseStart > this.memorizeTime) {
                this.memorizing = false;
                this.duration = this.answerTime;
                this.timed = true;
                this.startWait();
                this.phaseStart = System.currentTimeMillis();
            }
            return;
        }

        if (this.timedOut && this.animPhase == 0) {
            // State 3 is the same exit a confirmed answer takes in dispatchKey.
            this.setState((byte) 3);
        }
    }

    private void paintGrid(Graphics g, Painter helper, short juego) {
        // Despite its name, this is the y position. It starts one font line plus 9 pixels down,
        // and each drawWrappedText call returns the y below the row it drew.
        int width = this.normalFont.getHeight() + 9;
        
        // Loop through 5 rows
        for (int row = 0; row < 5; row++) {
            // Reset text buffer
            textBuffer.setLength(0);
            
            // Build row text
            for (int col = 0; col < 5; col++) {
                // Reading row + col * 5 lays the array out column by column, so row 1, column 2
                // shows gridLetters[11].
                textBuffer.append(BrainTables.upperAlphabet[this.gridLetters[row + col * 5]]);
                textBuffer.append(" ");
            }
            
            // Draw row text
            width = BrainCanvas.drawWrappedText(
                g, 
                helper, 
                textBuffer.toString(),
                0, 
                width, 
                juego,
                null, 
                this.normalFont, 
                true, 
                true, 
                -1
            );
        }
    }

    private void paintOptions(Graphics g, Painter painter, short limit) {
        int y = this.normalFont.getHeight() + 9;
        
        y = BrainCanvas.drawWrappedText(g, painter, this.texts.get(103), 0, y, limit, null, this.labelFont, true, true, -1);
        y = BrainCanvas.drawWrappedText(g, painter, "--------", 0, y, limit, null, this.labelFont, true, true, -1);
        
        String text_ND = this.texts.get(18);
        short currentX = 0;
        short selectedX = 0;
        short selectedY = 0;

        // Draw options in 2x2 grid
        for (int row = 0; row < this.options.length / 2; row++) {
            currentX = 0;
            
            for (int col = 0; col < this.options.length / 2; col++) {
                int index = row * (this.options.length / 2) + col;
                
                // Build option text
                textBuffer.setLength(0);
                textBuffer.append(BrainTables.lowerLetters[index]).append(')');
                
                if (this.options[index] != -1) {
                    textBuffer.append(BrainTables.upperAlphabet[this.options[index]]);
                } else {
                    textBuffer.append(text_ND);
                }
                
                // Draw option text
                BrainCanvas.drawWrappedText(
                    g, painter,
                    textBuffer.toString(),
                    currentX, y, limit / 2,
                    null, this.labelFont,
                    true, true, -1
                );
                
                // Save coordinates for selected item to draw cursor
                if (index == this.cursor) {
                    // The cursor sprite is drawn once after the loop, at the remembered cell; if
                    // no index matches the cursor, it stays at 0,0.
                    selectedX = currentX;
                    selectedY = (short)y;
                }
                
                // Each column takes half the available width.
                currentX += limit / 2;
            }
            y += this.labelFont.getHeight();
        }
        
        // Draw arrow next to selected option
        chalkSprite.drawCell(g, painter, selectedX, selectedY, (short)0, this.animPhase, this.frame, (byte)0);
    }

    public final void drawHeader(Graphics graphics, Painter painter, short width, short height) {
        if (this.memorizing) {
            this.paintGrid(graphics, painter, width);
        } else {
            this.paintOptions(graphics, painter, width);
        }
        super.drawHeader(graphics, painter, width, height);
    }

    public final void drawHint(final Graphics graphics, final Painter painter, final short width, final short height) {
        super.drawHint(graphics, painter, width, height);
    }

    public final void dispatchKey(final int eventType, final int keyCode, final int gameAction) {
        // While animPhase is 1 after a confirmed answer, and during the whole memorize phase, keys
        // do nothing; only eventType 1 is handled.
        if(this.animPhase != 1) {
            if(!this.memorizing){
                if(eventType == 1){
                    // Keys 4 and 6 move the cursor left and right, and 5 confirms the choice.
                    if(keyCode != Canvas.KEY_NUM4 && gameAction != Canvas.LEFT) {
                        if(keyCode != Canvas.KEY_NUM6 && gameAction != Canvas.RIGHT) {
                            if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || MathUtil.isRightKey(keyCode, gameAction)){
                                // Setting animPhase to 1 first blocks any further key until the
                                // state changes.
                                this.animPhase = 1;
                                // The grid never holds targetLetter, so the right pick is the
                                // target when it is listed, and the -1 slot otherwise. For
                                // example, options [A, C, B, -1] without the target make d the
                                // only correct choice.
                                if (this.targetInOptions ? (this.targetLetter == this.options[this.cursor]) : (this.options[this.cursor] == -1)) {
                                    this.hasBonus = true;
                                    // The score is 10 points per level, and the seconds still left
                                    // become the time bonus.
                                    this.correctScore = (short) (this.level * 10);
                                    this.timeBonus = (short) this.secondsLeft;
                                } else {
                                    this.hasBonus = false;
                                }
                                
                                this.setState((byte) 3);
                            }
                        } else if (this.cursor < 3) {
                            cursor++;
                        }
                    } else if (this.cursor > 0) {
                        this.cursor--;
                    }
                }
            }
        }
    }

    public final void initLayout() {
        // Initialize arrays
        this.gridLetters = new byte[25];
        this.options = new byte[4];
        
        // Select correct letter
        this.targetLetter = (byte) MathUtil.randomInt(0, 25);
        this.targetInOptions = false;
        
        // Fill grid with random letters (different from correct letter)
        for (int idx = 0; idx < gridLetters.length; idx++) {
            // Generate random letter
            byte b = (byte) MathUtil.randomInt(0, 25);
            
            // Skip if same as correct letter
            if (b == this.targetLetter) {
                // A rejected draw decrements idx so the for loop retries the same slot; the loop
                // ends only after 25 distinct non-target letters have been drawn.
                idx--;
                continue;
            }
            
            // Check for duplicates
            boolean unique = true;
            for (int search = 0; search < idx; search++) {
                if (gridLetters[search] == b) {
                    unique = false;
                    break;
                }
            }
            
            if (unique) {
                gridLetters[idx] = b;
            } else {
                idx--;
            }
        }
        
        // Generate temporary options array with room for correct answer
        byte[] tempOptions = new byte[5];
        
        // Generate random letters for distractors
        for (int idx = 0; idx < 3; idx++) {
            boolean unique;
            byte b;
            // The do-while always leaves after one pass. A rejection uses idx-- and break, so the
            // outer loop redraws the same slot.
            do {
                b = (byte) MathUtil.randomInt(0, 25);
                
                // Skip if same as correct letter
                if (b == this.targetLetter) {
                    idx--;
                    break;
                }
                
                // Check for duplicates
                boolean isDuplicate = false;
                for (int search = 0; search < idx; search++) {
                    if (tempOptions[search] == b) {
                        isDuplicate = true;
                        break;
                    }
                }
                
                if (isDuplicate) {
                    idx--;
                    break;
                }
                
                tempOptions[idx] = b;
                break;
            } while (true);
        }
        
        // Add correct answer after the distractors
        tempOptions[3] = this.targetLetter;
        
        // Mark last position (index 4) as "not present" value
        tempOptions[4] = -1;
        
        // Shuffle options
        // 1. Select random position to move the correct answer
        byte lastIndex = (byte) MathUtil.randomInt(0, 3);
        
        // 2. Move the displaced letter to position 3
        tempOptions[3] = tempOptions[lastIndex];
        
        // 3. Place correct answer at new position
        tempOptions[lastIndex] = this.targetLetter;
        
        // 4. Drop one random entry by shifting subsequent elements
        byte startPos = (byte) MathUtil.randomInt(0, 4);
        // Before this shift, the target was swapped into a random slot among 0..3, and the letter
        // it displaced went to index 3; [A, B, C, T, -1] with lastIndex 1 becomes [A, T, C, B,
        // -1]. Shifting left from startPos drops one entry and pulls the -1 into index 3: startPos
        // 1 gives [A, C, B, -1] without the target, and startPos 0 gives [T, C, B, -1]. With
        // startPos 4 the loop does not run, and the -1 stays outside the four copied slots.
        for (int idx = startPos; idx < 4; idx++) {
            tempOptions[idx] = tempOptions[idx + 1];
        }
        
        // Copy to final options array
        for (int idx = 0; idx < 4; idx++) {
            this.options[idx] = tempOptions[idx];
            
            // Remember whether the correct answer is among the options
            if (this.options[idx] == this.targetLetter) {
                // If the target was dropped, the flag keeps the false value set at the start of
                // initLayout.
                this.targetInOptions = true;
            }
        }
    }

    public final void onEnter(final byte previousState) {
        // Entry from state 1 starts the memorize clock and sets the shown duration to match.
        if (previousState == 1) {
            this.phaseStart = System.currentTimeMillis();
            this.duration = this.memorizeTime;
        } else if (previousState == 6) {
            // Back from a pause, the grid keeps the rest of its memorize time.
            this.phaseStart += this.pauseDuration;
        }
        super.onEnter(previousState);
    }

    public final void updateMessage(final byte previousState) {
        super.updateMessage(previousState);
    }

    public final void setLevel(final byte level) {
        super.setLevel(level);
        
        switch (level) {
            case 2:
                this.answerTime = 10000; // 10 sec for answer
                this.memorizeTime = 25000; // 25 sec to memorize
                break;
            case 3:
                this.answerTime = 5000;  // 5 sec for answer
                this.memorizeTime = 20000; // 20 sec to memorize
                break;
            default:
                this.answerTime = 15000; // 15 sec for answer
                this.memorizeTime = 30000; // 30 sec to memorize
                break;
        }
        
        // Configure initial state
        this.timed = false;
        // duration shows answerTime here, but onEnter from state 1 replaces it with memorizeTime,
        // and animate sets answerTime again at the phase switch.
        this.duration = this.answerTime;
        this.memorizing = true; // Start in memorization phase
        this.cursor = 0;
        this.timedOut = false;
    }

    /**
     * This screen always reports variant 3.
     */
    public final byte getVariant() {
        return 3;
    }
}
