/*
 * Loads up to maxEntries text lines into an array and serves them by index. Lines come as plain
 * text from the preferred stream or, when that stream is null, as comma-separated decimal byte
 * values from the second stream, decoded as UTF-8. Both paths read through readLine with one
 * reused char buffer, so a line can be at most charBufferSize characters. loadLines must run
 * before lineAt, and clear drops the array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class TextResource {
	
	// Holds all string resources indexed by ID
	private String[] lines; 
	
	public final boolean loadLines(InputStream preferred, InputStream stream, int charBufferSize, int maxEntries) {
		boolean success = true;
		// The preferred stream wins even when the other stream is also given; this path returns
		// true, since readLine swallows its own exceptions.
		if(preferred != null) {
			Reader in = new InputStreamReader(preferred);
			char buffer[] = new char[charBufferSize];
			this.lines = new String[maxEntries];
			try {
		    	for(int i = 0; i < maxEntries; i++) {
		            this.lines[i] = TextResource.readLine(in, buffer);
			    }	    	
			} finally {
				try {
					in.close();
				} catch (Exception e2) { }
			}
				
		} else {
			Reader in = new InputStreamReader(stream);
			char buffer[] = new char[charBufferSize];
			// Holds the values of one line; at most charBufferSize / 2 fit.
			byte[] byteValues = new byte[charBufferSize / 2];
			this.lines = new String[maxEntries];
	    	try {	    		
	    		for(int i = 0; i < maxEntries; i++) {
		            String line = TextResource.readLine(in, buffer);
		            if(line != null) {
		            	// Each line lists the string's UTF-8 bytes as comma-separated decimal values
			            int comma = -1;
		            	int count = 0;
		            	boolean lastValue = false;
		                while(!lastValue) {  
		                	// From the second value on, comma moves to the separator that ended
		                	// the previous value. Example: "72,105" parses 72 from positions 0 to
		                	// 2, then 105 from after the comma at 2 to the end.
		                	if(count > 0) {	                
			                    comma = line.indexOf(',', comma + 1);
			                }
			                int next = line.indexOf(',', comma + 1);
		                    if(next == -1) {
		                    	lastValue = true;
		                    	next = line.length();
		                    }
		                    // Each value must be a signed byte from -128 to 127; anything else
		                    // throws NumberFormatException, which this method does not catch.
		                    byteValues[count++] = Byte.parseByte(line.substring(comma + 1, next));
		                } 
		                byte[] bytes = new byte[count];
		                System.arraycopy(byteValues, 0, bytes, 0, count);
		                this.lines[i] = new String(bytes, "UTF-8");
		            } else {
		                // Empty lines, and entries past the end of the stream, stay null.
		                this.lines[i] = null;
		            }
		        }
	    	} catch (IOException e) {
	    		success = false;
			} finally {
				try {
					in.close();
				} catch (Exception e2) { }
			}
		}
		
		return success;
	}
	
	
	// Read next line from the reader into a string; null for an empty line or on error
    private static String readLine(Reader r, char[] tmpBuffer) {
    	String line = null;
        boolean noCRLF = true;
        try {            
            int index = 0;
            int c = -1;
            while(noCRLF) {
                c = r.read();
                // End of stream ends a line just as a newline does, so the last line needs no
                // trailing newline.
                if((c == '\n') || (c == -1)) {
                    noCRLF = false;
                } else { 
                	switch (c) {
                		case '\r':
                			// carriage returns are skipped
                			break;
                		default:
                			// A line longer than tmpBuffer overruns it inside the try, so the
                			// catch leaves line null.
                			tmpBuffer[index++] = (char)c;
                			break;
            		}
                }           
            }
            line = index == 0 ? null : new String(tmpBuffer, 0, index);
        } catch (Exception e) {
            
        }
        
        return line;
    }

	// Return string resource at given index; null if the index is out of range
	public final String lineAt(int at) {
		// Throws NullPointerException before loadLines or after clear, since lines is null then.
		return at > -1 && at < this.lines.length ? this.lines[at] : null;
	}
	
	// Release all loaded strings from memory
	public final void clear(){
		this.lines = null;
	}
}
