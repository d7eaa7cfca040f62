/*
 * Holds static lookup tables and has no code of its own: short, char and byte arrays that other
 * code reads by index. The arrays not marked final can be replaced by other classes, and even the
 * final ones can have their contents changed in place.
 */
package unnamed;

public final class Tables {

    public static short[] sampleCode = {76, 77, 78};

    /**
     * From here to twentySecondOffsets the arrays come in pairs of equal length, and the second
     * array of each pair holds values from 0 to 5.
     */
    public static short[] firstOffsets = {0, 1, 3, 4, 5};
    public static short[] secondOffsets = {0, 1, 2, 3, 4};
    public static short[] thirdOffsets = {123, 33, 34};
    public static short[] fourthOffsets = {1, 2, 3};
    public static short[] fifthOffsets = {81, 80};
    public static short[] sixthOffsets = {1, 2};
    public static short[] seventhOffsets = {112, 111};
    public static short[] eighthOffsets = {1, 2};
    public static short[] ninthOffsets = {82, 83};
    public static short[] tenthOffsets = {1, 2};
    public static short[] eleventhOffsets = {71, 72, 73};
    public static short[] twelfthOffsets = {1, 2, 3};
    public static short[] thirteenthOffsets = {20, 15, 85};
    public static short[] fourteenthOffsets = {1, 2, 3};
    public static short[] fifteenthOffsets = {107, 104, 84};
    public static short[] sixteenthOffsets = {0, 2, 4};

    public static short[] seventeenthOffsets = {96, 11, 101};
    public static short[] eighteenthOffsets = {0, 2, 3};
    public static short[] nineteenthOffsets = {22, 92, 24};
    public static short[] twentiethOffsets = {0, 2, 4};

    public static short[] twentyFirstOffsets = {6, 7, 8};
    public static short[] twentySecondOffsets = {0, 2, 4};
    public static short[] twentyThirdOffsets = {0, 1, 2, 3, 4};

    public static short[][] digitPairs = {
        {48, 3},
        {68, 21},
        {62, 37},
        {72, 51},
        {72, 72}
    };

    // Phone keypad labels: each key's letters followed by its digit
    public static final char[][] keypadLetters = {
        {'0'},
        {'1'},
        {'A', 'B', 'C', '2'},
        {'D', 'E', 'F', '3'},
        {'G', 'H', 'I', '4'},
        {'J', 'K', 'L', '5'},
        {'M', 'N', 'O', '6'},
        {'P', 'Q', 'R', 'S', '7'},
        {'T', 'U', 'V', '8'},
        {'W', 'X', 'Y', 'Z', '9'}
    };

    // Uppercase A–Z
    public static final char[] upperAlphabet = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    /**
     * Holds only 'a' to 'd', not a full alphabet.
     */
    public static final char[] lowerAlphabet = {'a', 'b', 'c', 'd'};

    public static final short[][] kerningPairsA = {
        {128, 104},
        {116, 13}
    };

    public static final short[][] kerningPairsB = {
        {57, 95},
        {104, 54},
        {60, 125},
        {142, 89},
        {84, 157},
        {144, 148}
    };

    /**
     * The rows cover 36 to 51 with no gap or overlap, each starting one past the last value of the
     * row before.
     */
    public static final short[][] kerningTriples = {
        {36, 37, 37},
        {38, 39, 40},
        {41, 42, 42},
        {43, 44, 44},
        {45, 46, 46},
        {47, 48, 49},
        {50, 51, 51}
    };

    // Consecutive {start, end} ranges
    public static final short[][] glyphRanges = {
        {0, 46},
        {47, 94},
        {95, 154},
        {155, 198}
    };

    public static final short[] glyphCodes = {87, 88, 89, 90};

    public static final char[] markerChars = {'v', 'x', 'y'};

    /**
     * Row k has 6(k+1) entries and is one sequence of 3(k+1) values written twice, so row 0 is 6,
     * 3, 0 repeated.
     */
    public static final byte[][] frameTables = {
        {6, 3, 0, 6, 3, 0},
        {7, 4, 2, 6, 3, 0, 7, 4, 2, 6, 3, 0},
        {8, 5, 1, 7, 4, 2, 6, 3, 0, 8, 5, 1, 7, 4, 2, 6, 3, 0}
    };

    /**
     * The seven values are 100 * i / 6 rounded, for i from 0 to 6.
     */
    public static final byte[] frameDelays = {
        0, 17, 33, 50, 67, 83, 100
    };
}
