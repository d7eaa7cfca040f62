/*
 * Runs a sequence quiz. initLayout builds six values in 0..7 by adding type and amount alternately
 * modulo 8, shows the first five, and hides the sixth behind the mark image. It offers four
 * options, one being the hidden value at a random position. drawHeader lays out the sequence, the
 * prompt text, the lettered options and the chalk cursor. dispatchKey moves the cursor, and a
 * single confirm scores the answer and calls setState(3).
 */
package unnamed;

import com.renrolia.games.common.nokia.Painter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuizScreen extends GameScreen
{
  // problem data
  private byte[] pattern;
  // user selections data
  private byte[] options;
  // interface data
  public SpriteSheet sprite;
  public Image mark;
  // internal data
  private byte cursor= 0;
  /**
   * Set once an answer is confirmed; hides the cursor except during animPhase 1.
   */
  private boolean answering= false;


  public QuizScreen( StringTable texts, byte level, byte exerciseNumber,
    Image background, BitmapFont labelBitmapFont, BitmapFont normalBitmapFont, SpriteSheet sprites,
    Image unusedImage, Font labelFont, Font normalFont, BrainCanvas board,
    short hintId )
  {
    super( texts, level, exerciseNumber, 10000L,
      (short) 104, (short) 85, (short) 105, background, unusedImage,
      labelFont, normalFont, board, (byte) 1, hintId );
    timed= true;
    loadBackground();
  }


  public final void release()
  {
    super.release();
    pattern= null;
    options= null;
    if ( sprite != null ) {
      sprite.release();
      sprite= null;
    }
    mark= null;
  }


  public final void scrollText() {
    super.scrollText();
  }


  public final void drawHeader( Graphics graphics, Painter painter,
    short width, short height )
  {
    String text= texts.get( 106 );
    // Horizontal step between columns: half the width minus half of four cell widths, used as both
    // margin and column spacing.
    int spriteLength= ( width >> 1 ) - sprite.getCellWidth( (short) 0 ) * options.length / 2;
    int maxSize= height / 4 - sprite.getCellHeight( (short) 0 ) / 2;
    int y= maxSize;
    // draw friezes
    for ( int i= 0; i < pattern.length - 1; i++ ) {
      if ( i < 3 ) {
        sprite.drawCell( graphics, painter, (short) ( spriteLength * ( i + 1 ) + 3 * i ),
          (short) y, (short) 0, (short) 0, (short) ( pattern[i] + 1 ), (byte) 0 );
      }
      else {
        int i2= i - 3;
        sprite.drawCell( graphics, painter, (short) ( spriteLength * ( i2 + 1 ) + 3 * i2 ),
          (short) ( y << 1 ), (short) 0, (short) 0, (short) ( pattern[i] + 1 ), (byte) 0 );
      }
    }
    // The sixth position, after the two second-row values, shows blank cell 0 with the mark image
    // over it in place of the answer.
    sprite.drawCell( graphics, painter, (short) ( spriteLength * 3 + 6 ), (short) ( y << 1 ),
      (short) 0, (short) 0, (short) 0, (byte) 0 );
    int markWidth= mark.getWidth(), markHeight= mark.getHeight();
    Painter.drawClipped( graphics, mark, 0, 0, spriteLength * 3 + 6 + 3,
      ( y << 1 ) + 3, markWidth, markHeight );
    // draw text header
    y= BrainCanvas.drawWrappedText( graphics, painter, text, 0, y * 3, width,
      null, labelFont, true, true, -1 );
    // draw question options
    y= y + 3;
    // Options reuse the sequence's value + 1 cell mapping.
    for ( int i= 0; i < options.length; i++ ) {
      sprite.drawCell( graphics, painter, (short) ( spriteLength * ( i + 1 ) - 3 ),
        (short) y, (short) 0, (short) 0, (short) ( options[i] + 1 ), (byte) 0 );
    }
    // draw options quiz
    y= y + ( maxSize << 2 ) / 5;
    for ( int i= 0; i < options.length; i++ ) {
      textBuffer.setLength( 0 );
      // Each option is labelled with the BrainTables.upperAlphabet entry at its index.
      textBuffer.append( BrainTables.upperAlphabet[i] );
      BrainCanvas.drawWrappedText( graphics, painter, textBuffer.toString(), spriteLength * i + 3, y,
        width / 2, null, labelFont, true, true, -1 );
    }
    // paint answer selection cursor
    if ( !answering || animPhase == 1 ) {
      // The chalk marks the option under cursor.
      chalkSprite.drawCell( graphics, painter, (short) ( ( cursor + 1 ) * spriteLength - 15 ), (short) y,
        (short) 0, animPhase, frame, (byte) 0 );
    }
    super.drawHeader( graphics, painter, width, height );
  }


  public final void drawHint( Graphics graphics, Painter painter,
    short width, short height )
  {
    super.drawHint( graphics, painter, width, height );
  }


  public final void dispatchKey( int eventType, int keyCode, int gameAction )
  {
    // Only type-1 events count, and they are ignored while animPhase is 1. Left and right wrap
    // cursor over the four options.
    if ( animPhase == 1 || eventType != 1 ) return;
    if ( keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT ) {
      cursor--;
      if ( cursor < 0 ) {
        cursor= (byte) ( options.length - 1 );
        return;
      }
    }
    else if ( keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT ) {
      cursor++;
      if ( cursor == options.length ) {
        cursor= 0;
        return;
      }
    }
    else if ( keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE ||
      MathUtil.isRightKey( keyCode, gameAction ) ) {
      // Any confirm ends the round, entering state 3 whether the answer is right or wrong. A
      // correct answer at level 3 with 7 seconds left gives correctScore 30 and timeBonus 7.
      animPhase= 1;
      answering= true;
      if ( pattern[5] == options[cursor] ) {
        hasBonus= true;
        correctScore= (short) ( level * 10 );
        timeBonus= (short) secondsLeft;
      }
      else {
        hasBonus= false;
      }
      setState( (byte) 3 );
    }
  }


  public final void initLayout()
  {
    // type and amount are 1 to 7, so neither step is 0 modulo 8. Example: refValue 2, type 3,
    // amount 1 gives 2, 5, 6, 1, 2, 5, so 5 is the answer.
    byte type= (byte) MathUtil.randomInt( 1, 7 );
    byte amount= (byte) MathUtil.randomInt( 1, 7 );
    byte refValue= (byte) MathUtil.randomInt( 0, 7 );
    pattern= new byte[6];
    options= new byte[3 + 1];
    pattern[0]= refValue;
    pattern[1]= (byte) ( ( refValue + type ) % 8 );
    pattern[2]= (byte) ( ( refValue + type + amount ) % 8 );
    pattern[3]= (byte) ( ( refValue + type * 2 + amount ) % 8 );
    pattern[4]= (byte) ( ( refValue + type * 2 + amount * 2 ) % 8 );
    pattern[5]= (byte) ( ( refValue + type * 3 + amount * 2 ) % 8 );
    // Picks three distinct wrong values. A rejected draw, equal to the answer or already used,
    // repeats the same index through i--, and this ends because seven wrong values exist.
    for ( int i= 0; i < 3; i++ ) {
      byte optionValue= (byte) MathUtil.randomInt( 0, 7 );
      if ( optionValue != pattern[5] ) {
        boolean fresh= true;
        for ( int j= 0; j < i; j++ ) {
          if ( options[j] == optionValue ) {
            fresh= false;
            break;
          }
        }
        if ( fresh ) {
          options[i]= optionValue;
          continue;
        }
      }
      i--;
    }
    // The answer then swaps into a random position 0 to 3 and the value there moves to position 3;
    // when the position is 3, the answer simply stays there.
    options[3]= pattern[5];
    byte correctPositionAt= (byte) MathUtil.randomInt( 0, 3 );
    options[3]= options[correctPositionAt];
    options[correctPositionAt]= pattern[5];
  }


  /**
   * Loads the option sprite sheet and the mark image with a garbage collection in between;
   * exceptions are swallowed.
   */
  private void loadBackground()
  {
    try {
      sprite= new SpriteSheet(
        new Image[] { Image.createImage( "/quesitos.png" ) },
        new short[][] { new short[] { 3, 3 } }, new byte[] { 0x01 } );
      MathUtil.collectGarbage();
      mark= Image.createImage( "/interrogante.png" );
    }
    catch ( Exception exc ) {
    }
  }

  public final void onEnter( byte previousState ) {
    super.onEnter( previousState );
  }

  public final void updateMessage( byte previousState ) {
    super.updateMessage( previousState );
  }

  /**
   * Frees the images but keeps pattern and options, so resume reloads the images for the same
   * question.
   */
  public final void releaseSprites()
  {
    super.releaseSprites();
    if ( sprite != null ) {
      sprite.release();
      sprite= null;
    }
    mark= null;
  }


  public final void resume()
  {
    super.resume();
    loadBackground();
  }


  /**
   * Round time in milliseconds: 20 s at level 2, 10 s at level 3, and 30 s for any other level.
   */
  public final void setLevel( byte level )
  {
    super.setLevel( level );
    switch ( level ) {
      case 2:
        duration= 20000L;
        break;
      case 3:
        duration= 10000L;
        break;
      default:
        duration= 30000L;
    }
  }


  public final byte getVariant() {
    return 0;
  }

}
