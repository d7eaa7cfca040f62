/*
 * Static helpers: bounded random numbers from one shared Random, a short pause that also runs
 * garbage collection, divisor lists, matching of the select and left soft keys, and the max or sum
 * of an array.
 */
package unnamed;

import java.util.Random;

public final class MathUtils {

    private static Random random = new Random();

    /**
     * The range is inclusive from a to b. For randomInt(1, 9), the remainder of nextInt by 9 lies
     * in -8 to 8 and its absolute value in 0 to 8, so the result is 1 to 9.
     */
    public static final int randomInt(int a, int b) {
        return a + Math.abs(random.nextInt() % ((b - a) + 1));
    }

    /**
     * Runs garbage collection and then sleeps 50 ms; an interruption is only printed.
     */
    public static final void pauseBriefly() {
        System.gc();
        try {
            Thread.sleep(50L);
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Divisors from 2 up to |limit| of |value|; {0} for a zero value, null if none
    public static int[] divisorsOf(int value, int limit) {
        int[] divisors = null;
        if (value == 0) {
            divisors = new int[1];
            divisors[0] = 0;
        } else {
            int i = Math.abs(value);
            int maxIter = Math.abs(limit);
            // There are at most |limit| - 1 candidates from 2 up, so |limit| slots suffice; a
            // limit of 0 or 1 runs no loop and returns null. Example: value 12 with limit 9 gives
            // {2, 3, 4, 6}.
            int[] divisorsTmp = new int[maxIter];
            int count = 0;
            for (int j = 2; j <= maxIter; j++) {
                if (i % j == 0) {
                    divisorsTmp[count++] = j;
                }
            }
            if (count != 0) {
                divisors = new int[count];
                System.arraycopy(divisorsTmp, 0, divisors, 0, count);
            }
        }
        return divisors;
    }

    // Returns true if key matches the platform-specific left software/system key
    public static final boolean isLeftSoftKey(int key, int action) {
        return ((action == 0 && key == -21) || ((action == Integer.MIN_VALUE || action == 0) && key == -6) || ((action == 8 || action == 0) && key == -1) || ((action == 0 && key == 57345) || (action == 8 && key == -6)));
    }

    // Returns true if key matches the platform-specific select key
    public static final boolean isSelectKey(int key, int action) {
        return ((action == 0 && key == -22) || ((action == Integer.MIN_VALUE || action == 0) && key == -7) || ((action == 8 || action == 0) && key == -4) || ((action == 0 && key == 57346) || (action == 8 && key == -7)));
    }

    /**
     * Returns Integer.MIN_VALUE for null or empty input, the same result as an array whose largest
     * entry is that value.
     */
    public static final int maxOf(int[] values) {
        int max = Integer.MIN_VALUE;
        if (values == null || values.length <= 0) {
            return max;
        }
        max = values[0];
        for (int index = 1; index < values.length; index++) {
            if (values[index] > max) {
                max = values[index];
            }
        }
        return max;
    }

    /**
     * Returns 0 for null or empty input; a sum beyond the long range wraps silently.
     */
    public static final long sumOf(long[] values) {
        long sum = 0;
        if (values == null || values.length <= 0) {
            return sum;
        }
        for (int index = 0; index < values.length; index++) {
            sum += values[index];
        }
        return sum;
    }

}
