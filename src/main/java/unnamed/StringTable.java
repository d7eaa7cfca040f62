/*
 * Holds a fixed number of text lines read from a stream, looked up by index with get. load reads
 * plain text lines when source is given; otherwise it decodes raw lines of comma-separated decimal
 * byte values as UTF-8. clear drops the table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class StringTable {

  private String[] lines;


  /**
   * Reads exactly resize lines of at most maxTextLength characters each; blank lines and lines
   * past the end of the stream become null. Returns false only when the raw branch hits an
   * IOException.
   */
  public final boolean load( InputStream source, InputStream raw,
    int maxTextLength, int resize )
  {
    boolean success= true;
    if ( source != null ) {
      InputStreamReader reader= new InputStreamReader( source );
      char[] symbols= new char[maxTextLength];
      lines= new String[resize];
      try {
        for ( int i= 0; i < resize; i++ ) {
          lines[i]= readLine( reader, symbols );
        }
      }
      finally {
        try {
          reader.close();
        }
        catch ( Exception exc ) {
        }
      }
    }
    else {
      InputStreamReader reader= new InputStreamReader( raw );
      char[] symbols= new char[maxTextLength];
      byte[] binarized= new byte[maxTextLength / 2];
      lines= new String[resize];
      try {
        for ( int i= 0; i < resize; i++ ) {
          String encoded= readLine( reader, symbols );
          if ( encoded != null ) {
            // extract binarized text
            boolean firstTime= false;
            int nippleOffset= -1;
            String symbolCount= null;
            int symbolOrder= 0;
            // Splits on commas: nippleOffset moves to the comma before the current value and
            // foundAt finds the next one. So "1,2,3" yields 1 and 2, then 3 once no comma is left.
            while ( !firstTime ) {
              if ( symbolOrder > 0 ) {
                nippleOffset= encoded.indexOf( ',', nippleOffset + 1 );
              }
              int foundAt= encoded.indexOf( ',', nippleOffset + 1 );
              if ( foundAt == -1 ) {
                firstTime= true;
                symbolCount= encoded.substring( nippleOffset + 1, encoded.length() );
              }
              else {
                symbolCount= encoded.substring( nippleOffset + 1, foundAt );
              }
              // Values must fit a signed byte, so UTF-8 bytes above 127 are written as negatives.
              // A non-numeric or out-of-range value throws NumberFormatException, which load does
              // not catch.
              binarized[symbolOrder++]= Byte.parseByte( symbolCount );
            }
            byte[] writeBytes= new byte[symbolOrder];
            System.arraycopy( binarized, 0, writeBytes, 0, symbolOrder );
            // An unsupported encoding surfaces as an IOException and makes load return false.
            lines[i]= new String( writeBytes, "UTF-8" );
          }
          else {
            lines[i]= null;
          }
        }
      }
      catch ( IOException exc ) {
        success= false;
      }
      finally {
        try {
          reader.close();
        }
        catch ( Exception exc ) {
        }
      }
    }
    return success;
  }


  /**
   * Reads up to a newline or the end of the stream into the shared buffer, dropping carriage
   * returns. Returns null for an empty line, at end of stream, and when any exception occurs, such
   * as a line too long for the buffer.
   */
  private static String readLine( Reader in, char[] source )
  {
    String line= null;
    try {
      boolean end= false;
      int stride= 0;
      int symbol;
      while ( !end ) {
        symbol= in.read();
        if ( symbol == '\n' || symbol == -1 ) {
          end= true;
        }
        else if ( symbol != '\r' ) {
          source[stride]= (char) symbol;
          stride++;
        }
      }
      if ( stride != 0 ) {
        line= new String( source, 0, stride );
      }
    }
    catch ( Exception exc ) {
    }
    return line;
  }


  /**
   * Out-of-range indexes return null. load must have run first, since lines is null before it and
   * after clear.
   */
  public final String get( int index )
  {
    String text= null;
    if ( index > -1 && index < lines.length ) {
      text= lines[index];
    }
    return text;
  }


  public final void clear()
  {
    this.lines= null;
  }

}
