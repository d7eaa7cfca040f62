/*
 * Runs an arithmetic puzzle. initLayout builds a five-term expression that is evaluated strictly
 * left to right, with each of the four operators used once between the terms. It stores the
 * expression's value as target, shuffles the five operands into the selectable digit row, and then
 * blanks every operand slot. The player moves cursor over the digits and confirms one, which
 * switches to editing mode; there editIndex moves among the empty slots, and a confirm drops the
 * digit in. Once no slot is empty, the expression is evaluated: matching target ends the round
 * through setState(3), and otherwise all slots and selections are cleared. The tiles sprite sheet
 * is loaded on construction and on resume, and freed by release and releaseSprites.
 */
package unnamed;

import com.renrolia.games.common.nokia.Painter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CalcPuzzleScreen extends GameScreen
{

  /**
   * Operands shuffled into display order; entry i pairs with selected[i].
   */
  private byte[] digits;
  private boolean[] selected;
  /**
   * Five rows of {operator code, operand}. Row 0 has operator -1, so it only seeds the value. An
   * operand of 0 marks an empty slot, which works because generated operands are never 0.
   */
  private byte[][] operations;
  /**
   * Value of the full generated expression. Any placement of the digits that evaluates to it wins,
   * not only the generated one.
   */
  private short target;
  /**
   * Index into digits of the highlighted tile.
   */
  private byte cursor= 0;
  private boolean editing= false;
  /**
   * Index into operations of the slot that receives the chosen digit while editing is true.
   */
  private byte editIndex;
  private SpriteSheet tiles;

  public CalcPuzzleScreen( StringTable texts, byte level, byte exerciseNumber,
    Image background, BitmapFont labelBitmapFont, BitmapFont normalBitmapFont, SpriteSheet sprites,
    Image unusedImage, Font labelFont, Font normalFont, BrainCanvas board,
    short hintId )
  {
    super( texts, level, exerciseNumber, 45000L, (short) 24, (short) 20, (short) 23,
      background, unusedImage, labelFont, normalFont, board, (byte) 1, hintId );
    timed= true;
    initChalk();
  }


  /**
   * Drops the puzzle arrays as well as the tile sheet.
   */
  public final void release()
  {
    super.release();
    digits= null;
    operations= null;
    selected= null;
    if ( tiles != null ) {
      tiles.release();
      tiles= null;
    }
  }


  public final void scrollText() {
    super.scrollText();
  }


  public final void drawHeader( Graphics graphics, Painter painter,
    short width, short height )
  {
    // draw separator line
    BrainCanvas.drawWrappedText( graphics, painter, "--------", 0, height / 2 - labelFont.getHeight(),
      width, null, normalFont, true, true, -1 );
    // draw digits to select into puzzle and use when completing the operation
    int tileWidth= tiles.getCellWidth( (short) 0 );
    short tileHeight= tiles.getCellHeight( (short) 0 );
    // Starts at the screen centre and shifts left by half the row width; for example, width 176
    // and five 24-pixel tiles give x = 88 - 60 = 28.
    int x= width >> 1;
    int y= height / 4 -
      tiles.getCellHeight( (short) 0 ) / 2 + titleImage.getHeight() / 2;
    x-= tileWidth * digits.length / 2;
    short chalkX= 0;
    short chalkY= 0;
    for ( int i= 0; i < digits.length; i++ ) {
      // Selected digits are drawn with cell variant 1, so the player sees which ones are already
      // placed.
      int colorOffset= ( selected[i] ) ? 1 : 0;
      tiles.drawCell( graphics, painter, (short) x, (short) y,
        (short) 0, (short) 0, (short) colorOffset, (byte) 0 );
      textBuffer.setLength( 0 );
      textBuffer.append( digits[i] );
      graphics.setFont( normalFont );
      graphics.drawString( textBuffer.toString(),
        x + tileWidth / 2 - labelFont.charWidth( '0' ) / 2,
        y + tileHeight / 2 - labelFont.getHeight() / 2,
        Graphics.LEFT | Graphics.TOP );
      // The chalk marker is positioned relative to the tile under cursor.
      if ( i == cursor ) {
        chalkX= (short) ( x - chalkSprite.getCellWidth( (short) 0 ) / 4 );
        chalkY= (short) ( y + ( chalkSprite.getCellHeight( (short) 0 ) << 1 ) / 3 );
      }
      x+= tileWidth;
    }
    // While editing, the digit cursor is hidden except during animPhase 1.
    if ( !editing || animPhase == 1 ) {
      chalkSprite.drawCell( graphics, painter, chalkX, chalkY,
        (short) 0, animPhase, frame, (byte) 0 );
    }
    // draw current sign operation
    final int opSign2D= normalFont.charWidth( 'M' ) - 3;
    // Expression slots are drawn 3 pixels narrower than digit tiles. totalWidth reserves one
    // operator gap per term plus the '=target' text, so the row can be centred.
    tileWidth-= 3;
    textBuffer.setLength( 0 );
    textBuffer.append( '=' ).append( target );
    int totalWidth= ( tileWidth + opSign2D ) * digits.length +
      normalFont.stringWidth( textBuffer.toString() );
    x= ( width >> 1 ) - totalWidth / 2;
    y= height / 4 + ( height / 2 );
    y-= tiles.getCellHeight( (short) 0 ) + labelFont.getHeight();
    for ( int i= 0; i < digits.length; i++ ) {
      if ( i != 0 ) {
        textBuffer.setLength( 0 );
        graphics.setFont( normalFont );
        int opChar= 0;
        // Codes match evaluate: 0 '+', 1 '-', 2 'x', 3 ':'. Any other code leaves the buffer
        // empty.
        switch ( operations[i][0] ) {
          case 0:
            opChar= '+';
            break;
          case 1:
            opChar= '-';
            break;
          case 2:
            opChar= 'x';
            break;
          case 3:
            opChar= ':';
            break;
        }
        if ( opChar != 0 ) {
          textBuffer.append( (char) opChar );
        }
        graphics.setFont( labelFont );
        graphics.drawString( textBuffer.toString(), x + tileWidth / 5,
          y + tileHeight / 3, Graphics.LEFT | Graphics.TOP );
        x+= opSign2D;
      }
      tiles.drawCell( graphics, painter, (short) x, (short) y,
        (short) 0, (short) 0, (short) 0, (byte) 0 );
      // The slot being edited is overlaid with cell variant 2 and previews the digit under cursor
      // before it is confirmed.
      if ( editing && animPhase != 1 && i == editIndex ) {
        tiles.drawCell( graphics, painter, (short) x, (short) y,
          (short) 0, (short) 0, (short) 2, (byte) 0 );
        textBuffer.setLength( 0 );
        textBuffer.append( digits[cursor] );
        graphics.setFont( normalFont );
        graphics.drawString( textBuffer.toString(),
          x + tileWidth / 2 - labelFont.charWidth( '0' ) / 2 + 2,
          y + tileHeight / 2 - labelFont.getHeight() / 2,
          Graphics.LEFT | Graphics.TOP );
      }
      // Placed operands are drawn; 0 means the slot is still empty.
      if ( operations[i][1] != 0 ) {
        textBuffer.setLength( 0 );
        textBuffer.append( operations[i][1] );
        graphics.setFont( normalFont );
        graphics.drawString( textBuffer.toString(),
          x + tileWidth / 2 - labelFont.charWidth( '0' ) / 2 + 2,
          y + tileHeight / 2 - labelFont.getHeight() / 2,
          Graphics.LEFT | Graphics.TOP );
      }
      x+= tileWidth;
    }
    textBuffer.setLength( 0 );
    textBuffer.append( '=' ).append( target );
    graphics.setFont( normalFont );
    graphics.drawString( textBuffer.toString(),
      x, y + tileHeight / 3, Graphics.LEFT | Graphics.TOP );
    super.drawHeader( graphics, painter, width, height );
  }


  public final void drawHint( Graphics graphics, Painter painter,
    short width, short height )
  {
    super.drawHint( graphics, painter, width, height );
  }


  public final void dispatchKey( int eventType, int keyCode, int gameAction )
  {
    // Only events of type 1 are handled, and input is ignored while animPhase is 1.
    if ( animPhase == 1 || eventType != 1 ) return;
    // Choosing mode: the cursor moves over the digit row with wrap-around.
    if ( !editing ) {
      if ( keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT ) {
        cursor--;
        if ( cursor < 0 ) {
          cursor= (byte) ( digits.length - 1 );
          return;
        }
      }
      else if ( keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT ) {
        cursor++;
        if ( cursor == digits.length ) {
          cursor= 0;
          return;
        }
      }
      else if ( keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE ||
        MathUtil.isRightKey( keyCode, gameAction ) ) {
        // Confirming an already selected digit takes it back: it is unselected and the first slot
        // holding the same value is emptied. With equal digits, the cleared slot may be one that
        // was filled from another tile.
        if ( selected[cursor] ) {
          animPhase= 1;
          selected[cursor]= false;
          for ( int i= 0; i < operations.length; i++ ) {
            if ( operations[i][1] == digits[cursor] ) {
              operations[i][1]= 0;
              break;
            }
          }
          return;
        }
        // Otherwise the digit is marked selected and editing starts at the first empty slot. Each
        // earlier selection filled one slot, so with fewer than five digits selected an empty slot
        // remains.
        animPhase= 1;
        editing= true;
        selected[cursor]= true;
        editIndex= advanceStage();
      }
    }
    else {
      // Editing mode: left and right step editIndex, wrapping, until it lands on an empty slot.
      // The loop always ends because the slot it started on is empty.
      if ( keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT ) {
        boolean moved= false;
        while ( !moved ) {
          editIndex--;
          if ( editIndex < 0 ) {
            editIndex= (byte) ( digits.length - 1 );
          }
          if ( operations[editIndex][1] == 0 ) {
            moved= true;
          }
        }
      }
      else if ( keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT ) {
        boolean moved= false;
        while ( !moved ) {
          editIndex++;
          if ( editIndex == digits.length ) {
            editIndex= 0;
          }
          if ( operations[editIndex][1] == 0 ) {
            moved= true;
          }
        }
      }
      else if ( keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE ||
        MathUtil.isRightKey( keyCode, gameAction ) ) {
        // The confirmed digit fills the slot. advanceStage returning -1 means all five slots are
        // full and the expression can be checked.
        editing= false;
        operations[editIndex][1]= digits[cursor];
        if ( advanceStage() == -1 ) {
          if ( loadBackground() ) {
            hasBonus= true;
            // Scoring example: level 2 gives correctScore 20, and 45 seconds left give timeBonus
            // 15.
            correctScore= (short) ( level * 10 );
            timeBonus= (short) ( secondsLeft / 3L );
            setState( (byte) 3 );
          }
          else {
            hasBonus= false;
            // A wrong total resets every slot and selection, so the player starts the arrangement
            // over; operations and selected both have five entries.
            for ( int i= 0; i < operations.length; i++ ) {
              operations[i][1]= 0;
              selected[i]= false;
            }
          }
        }
      }
    }
  }


  /**
   * Evaluates all five terms (index 4) and compares the result with target.
   */
  private boolean loadBackground()
  {
    byte index= (byte) ( operations.length - 1 );
    int result= evaluate( index );
    return ( result == (int) target );
  }


  public final void initLayout()
  {
    // Each row is {operator code, operand}; evaluate ignores row 0's operator of -1.
    operations= new byte[5][2];
    byte[] operatorCodes= new byte[4];
    // initialize remaining operator codes
    for ( int i= 0; i < operatorCodes.length; i++ ) {
      operatorCodes[i]= (byte) i;
    }
    operations[0][0]= -1;
    operations[0][1]= (byte) MathUtil.randomInt( 1, 9 );
    int countOps= operatorCodes.length;
    // Each pass draws one of the remaining operator codes without repetition. The picked entry is
    // overwritten by the last live code and that last slot becomes -1; for example, picking
    // position 1 from [0,1,2,3] leaves [0,3,2,-1].
    for ( int i= 0; i < operatorCodes.length; i++ ) {
      byte position= (byte) MathUtil.randomInt( 0, countOps - 1 );
      operations[i + 1][0]= operatorCodes[position];
      byte operand;
      // Non-division operands are 1 to 9.
      if ( operatorCodes[position] != 3 ) {
        operand= (byte) MathUtil.randomInt( 1, 9 );
      }
      else {
        // For division, the divisor comes from the divisors of the value so far, so the
        // left-to-right division is exact. The limit is 9, or the value itself when smaller, and
        // divisorsOf uses absolute values. A value of 0 allows any divisor 1..9, and no divisor in
        // range gives 1; for example, value 12 offers 2, 3, 4 or 6.
        int current= evaluate( i );
        // find valid divisor
        int maxRange= ( current < 9 ) ? current : 9;
        int[] validDivisors= MathUtil.divisorsOf( current, maxRange );
        if ( validDivisors != null ) {
          boolean uniqueDivisor= ( 0 == validDivisors[0] );
          operand= (byte) ( uniqueDivisor ? MathUtil.randomInt( 1, 9 ) :
            validDivisors[(byte) MathUtil.randomInt( 0, validDivisors.length - 1 )] );
        }
        else {
          operand= 0x01;
        }
      }
      operations[i + 1][1]= operand;
      countOps--;
      operatorCodes[position]= operatorCodes[countOps];
      operatorCodes[countOps]= -1;
    }
    // initalize operation target
    target= (short) evaluate( operatorCodes.length );
    // initialize sign digits to select and put with operations to calculate target
    loadSignSprite();
    // clear operand values so the player has to fill them in
    selected= new boolean[5];
    for ( int i= 0; i < operations.length; i++ ) {
      operations[i][1]= 0;
    }
  }


  /**
   * Returns the index of the first empty slot (operand 0), or -1 when every slot is filled.
   */
  private byte advanceStage()
  {
    byte freeIndex= -1;
    byte i= 0;
    for ( ; i < operations.length; i++ ) {
      if ( operations[i][1] == 0 ) {
        freeIndex= i;
        break;
      }
    }
    return freeIndex;
  }


  private void initChalk()
  {
    try {
      // Any exception while loading the tile image is swallowed.
      tiles= new SpriteSheet(
        new Image[] { Image.createImage( "/casillanum.png" ) },
        new short[][] { new short[] { 3, 1 } }, new byte[] { 0x01 } );
      tiles.setCell( (short) 0, (short) 0, (short) 0, (short) 3, (byte) 0x01 );
    }
    catch ( Exception exc ) {
    }
  }


  private void loadSignSprite()
  {
    // Copies the generated operands and shuffles them into digits by drawing a random remaining
    // entry and moving the last remaining one into its place. This must run before initLayout
    // blanks the operands.
    digits= new byte[5];
    byte[] currentDigits= new byte[5];
    for ( int i= 0; i < currentDigits.length; i++ ) {
      currentDigits[i]= operations[i][1];
    }
    int digitsToPlace= currentDigits.length;
    for ( int i= 0; i < currentDigits.length; i++ ) {
      int position= MathUtil.randomInt( 0, digitsToPlace - 1 );
      digits[i]= currentDigits[position];
      currentDigits[position]= currentDigits[digitsToPlace - 1];
      digitsToPlace--;
    }
  }


  /**
   * Applies rows 0 through total with no operator precedence. Row 0's operator -1 matches no case,
   * so the start value is counted once. For rows {-1,3},{0,4},{2,2}, evaluate(2) gives (3 + 4) * 2
   * = 14. A zero divisor yields Integer.MIN_VALUE instead of throwing.
   */
  private int evaluate( int total )
  {
    // evaluate strictly left to right; operator codes 0 add, 1 subtract, 2 multiply, 3 divide
    int result= operations[0][1];
    for ( int i= 0; i < total + 1; i++ ) {
      int operand= operations[i][1];
      switch ( operations[i][0] ) {
        case 0:
          result+= operand;
          break;
        case 1:
          result-= operand;
          break;
        case 2:
          result*= operand;
          break;
        case 3:
          result= ( 0 != operand ) ? result / operand : Integer.MIN_VALUE;
          break;
      }
    }
    return result;
  }

  public final void onEnter( byte previousState ) {
    super.onEnter( previousState );
  }

  public final void updateMessage( byte previousState ) {
    super.updateMessage( previousState );
  }

  /**
   * Round time in milliseconds: 70 s at level 2, 45 s at level 3, and 95 s for any other level.
   */
  public final void setLevel( byte level )
  {
    super.setLevel( level );
    switch ( level ) {
      case 2:
        duration= 70000L;
        break;
      case 3:
        duration= 45000L;
        break;
      default:
        duration= 95000L;
    }
  }


  public final byte getVariant() {
    return 5;
  }

  /**
   * Frees only the tile sheet and keeps the puzzle state, so resume can reload the sheet and play
   * continues.
   */
  public final void releaseSprites()
  {
    super.releaseSprites();
    if ( tiles != null ) {
      tiles.release();
      tiles= null;
    }
  }


  public final void resume()
  {
    super.resume();
    initChalk();
  }

}
