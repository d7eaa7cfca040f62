/*
 * Static helpers for random integers, a garbage-collection pause, divisor lookup for exact
 * division, soft-key code matching, and the maximum and sum of arrays.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class MathUtil {

  private static Random random= new Random();


  /**
   * Both bounds are inclusive. For 1 and 9, nextInt() % 9 lies in -8..8, its absolute value in
   * 0..8, so the result is 1..9.
   */
  public static final int randomInt( int low, int high )
  {
    return low + Math.abs( random.nextInt() % ( high - low + 1 ) );
  }


  /**
   * Requests a collection, then sleeps 50 ms to give it time; an interruption is only printed.
   */
  public static final void collectGarbage()
  {
    System.gc();
    try {
      Thread.sleep( 50 );
    }
    catch ( InterruptedException exc ) {
      exc.printStackTrace();
    }
  }


  /**
   * Returns, in ascending order, the values from 2 to |limit| that divide |num|, for example 2, 3,
   * 4, 6 for (12, 9). Returns {0} when num is 0 and null when no divisor exists. The scratch array
   * of |limit| entries holds all candidates.
   */
  public static int[] divisorsOf( int num, int limit )
  {
    int[] sourceDivisors= null;
    if ( 0 == num ) {
      sourceDivisors= new int[] { 0 };
    }
    else {
      int number= Math.abs( num );
      int[] divisors= new int[Math.abs( limit )];
      int elements= 0;
      for ( int i= 2; i <= divisors.length; i++ ) {
        if ( number % i == 0 ) {
          divisors[elements]= i;
          elements++;
        }
      }
      if ( elements != 0 ) {
        sourceDivisors= new int[elements];
        System.arraycopy( divisors, 0, sourceDivisors, 0, elements );
      }
    }
    return sourceDivisors;
  }


  // left soft key codes as reported by various handsets
  public static final boolean isLeftKey( int keyCode, int gameAction )
  {
    if ( ( gameAction == 0 && keyCode == ( -21 ) ) ||
      ( ( gameAction == Integer.MIN_VALUE || gameAction == 0 ) && keyCode == ( -6 ) ) ||
      ( gameAction == Canvas.FIRE && keyCode == ( -1 ) ) ||
      ( gameAction == 0 && keyCode == 57345 ) ||
      ( gameAction == Canvas.FIRE && keyCode == ( -6 ) ) ) {
      return true;
    }
    return false;
  }


  // right soft key codes as reported by various handsets
  public static final boolean isRightKey( int keyCode, int gameAction )
  {
    if ( ( gameAction == 0 && keyCode == ( -22 ) ) ||
      ( ( gameAction == Integer.MIN_VALUE || gameAction == 0 ) && keyCode == ( -7 ) ) ||
      ( gameAction == Canvas.FIRE && keyCode == ( -4 ) ) ||
      ( gameAction == 0 && keyCode == 57346 ) ||
      ( gameAction == Canvas.FIRE && keyCode == ( -7 ) ) ) {
      return true;
    }
    return false;
  }


  /**
   * Returns Integer.MIN_VALUE for a null or empty array.
   */
  public static final int maxOf( int[] numbers )
  {
    int largeNumber= Integer.MIN_VALUE;
    if ( numbers != null && numbers.length > 0 ) {
      largeNumber= numbers[0];
      for ( int i= 1; i < numbers.length; i++ ) {
        if ( numbers[i] > largeNumber ) {
          largeNumber= numbers[i];
        }
      }
    }
    return largeNumber;
  }


  /**
   * Returns 0 for a null or empty array.
   */
  public static final long sumOf( long[] numbers )
  {
    long sum= 0L;
    if ( numbers != null && numbers.length > 0 ) {
      for ( int i= 0; i < numbers.length; i++ ) {
        sum+= numbers[i];
      }
    }
    return sum;
  }

}
