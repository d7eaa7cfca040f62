package unnamed;

import com.renrolia.games.common.nokia.Painter;

import javax.microedition.lcdui.Image;

/**
 * Draws text from one sheet. A character's index in glyphs gives the horizontal cell as code %
 * columns and the vertical cell as code / columns.
 */
public final class BitmapFont {

  private Image sheet;
  // characters in the order they appear on the sheet
  private String glyphs;
  // glyph geometry
  public short charWidth;
  public short charHeight;
  private short spacing;
  private short columns;


  /**
   * The sheet holds columns glyphs a row, in the order of glyphs; its size gives the cells.
   */
  public BitmapFont( Image sheet, short spacing, String glyphs, short columns )
  {
    this.sheet= sheet;
    this.spacing= spacing;
    this.glyphs= glyphs;
    this.columns= columns;
    this.charWidth= (short) ( sheet.getWidth() / columns );
    this.charHeight= (short) ( sheet.getHeight() / ( ( glyphs.length() + columns - 1 ) / columns ) );
  }


  public final void drawText( Object image, Painter painter,
    int x, int y, String text )
  {
    int length= text.length();
    for ( int i= 0; i < length; i++ ) {
      char character= text.charAt( i );
      int code= glyphs.indexOf( character );
      int col= code % this.columns;
      int row= code / this.columns;
      // Characters missing from glyphs are not drawn but still advance x.
      if ( code != -1 ) {
        int x2= this.charWidth * col;
        int y2= this.charHeight * row;
        Painter.drawClipped( image, this.sheet, x2, y2,
          x, y, this.charWidth, this.charHeight );
      }
      x+= this.charWidth - this.spacing;
    }
  }


  public final int stringWidth( String text ) {
    // Uses the same charWidth - spacing advance as drawText.
    return ( this.charWidth - this.spacing ) * text.length();
  }

}
