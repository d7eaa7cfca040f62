/*
 * Holds static lookup tables of codes, weights, flags, coordinates and characters, with no logic
 * of its own. Many tables come in groups of equal length, usually a code array, a second short
 * array and a byte flag array, so one index reads matching entries across the group. The arrays
 * are public and most are not final, so a write through any reference is seen by every reader.
 * QuestionMarkScreen reads alphabetUpper to label its answer choices.
 */
package unnamed;

public final class ConstantTables {

    public static short[] letterCodes = {
            0x4C, 0x4D, 0x4E
    };

    /**
     * rankWeightsA, rankWeightsB and rankFlagsA have five entries each, the same length as
     * choiceCodesU and choiceFlagsK, and rankFlagsA holds the same values as choiceFlagsK
     */
    public static short[] rankWeightsA = {
            0, 1, 3, 4, 5
    };

    public static short[] rankWeightsB = {
            0, 1, 2, 3, 4
    };

    public static byte[] rankFlagsA = {
            0, 0, 1, 2, 2
    };

    public static short[] choiceCodesA = {
            0x7B, 0x21, 0x22
    };

    public static short[] choiceCodesB = {
            1, 2, 3
    };

    public static byte[] choiceFlagsA = {
            0, 1, 2
    };

    public static short[] choiceCodesC = {
            0x51, 0x50
    };

    public static byte[] choiceFlagsB = {
            1, 2
    };

    public static short[] choiceCodesD = {
            1, 2
    };

    public static short[] choiceCodesE = {
            0x70, 0x6F
    };

    public static byte[] choiceFlagsC = {
            1, 2
    };

    public static short[] choiceCodesF = {
            1, 2
    };

    public static short[] choiceCodesG = {
            0x52, 0x53
    };

    public static short[] choiceCodesH = {
            1, 2
    };

    public static byte[] choiceFlagsD = {
            1, 2
    };

    public static short[] choiceCodesI = {
            0x47, 0x48, 0x49
    };

    public static short[] choiceCodesJ = {
            1, 2, 3
    };

    public static byte[] choiceFlagsE = {
            0, 1, 2
    };

    public static short[] choiceCodesK = {
            0x14, 0xF, 0x55
    };

    public static short[] choiceCodesL = {
            1, 2, 3
    };

    public static byte[] choiceFlagsF = {
            0, 1, 2
    };

    public static short[] choiceCodesM = {
            0x6B, 0x68, 0x54
    };

    public static short[] choiceCodesN = {
            0, 2, 3
    };

    public static byte[] choiceFlagsG = {
            0, 1, 2
    };

    public static short[] choiceCodesO = {
            0x60, 0xB, 0x65
    };

    public static short[] choiceCodesP = {
            0, 2, 3
    };

    public static byte[] choiceFlagsH = {
            0, 1, 2
    };

    public static short[] choiceCodesQ = {
            0x16, 0x5C, 0x18
    };

    public static short[] choiceCodesR = {
            0, 2, 3
    };

    public static byte[] choiceFlagsI = {
            0, 1, 2
    };

    public static short[] choiceCodesS = {
            6, 7, 8
    };

    public static short[] choiceCodesT = {
            0, 2, 3
    };

    public static byte[] choiceFlagsJ = {
            0, 1, 2
    };

    public static short[] choiceCodesU = {
            0, 1, 2, 3, 4
    };

    public static byte[] choiceFlagsK = {
            0, 0, 1, 2, 2
    };

    /**
     * five two-element pairs, one short pair per row
     */
    public static short[][] gridCoordinates = {
            {0x22, 0x02},
            {0x31, 0x0F},
            {0x2D, 0x1A},
            {0x34, 0x25},
            {0x34, 0x34}
    };

    /**
     * row d lists the letters a standard telephone keypad puts on digit d, followed by the digit
     * itself; rows 0 and 1 carry only the digit
     */
    public static final char[][] digitLabels = {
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

    public static final char[] alphabetUpper = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
            'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    /**
     * only the first four lowercase letters, unlike the full uppercase alphabet above
     */
    public static final char[] alphabetLower = {
            'a', 'b', 'c', 'd'
    };

    public static final short[][] pairTableA = {
            {0x5D, 0x3C},
            {0x54, 0x07}
    };

    public static final short[][] pairTableB = {
            {0x29, 0x37},
            {0x4B, 0x1F},
            {0x2B, 0x48},
            {0x67, 0x33},
            {0x3D, 0x5B},
            {0x68, 0x56}
    };

    /**
     * in every row the second value is one past the first and the third equals the second or is
     * one past it, and each row starts one past the previous row's last value, e.g. 0x25 then 0x26
     */
    public static final short[][] tripleTable = {
            {0x24, 0x25, 0x25},
            {0x26, 0x27, 0x28},
            {0x29, 0x2A, 0x2A},
            {0x2B, 0x2C, 0x2C},
            {0x2D, 0x2E, 0x2E},
            {0x2F, 0x30, 0x31},
            {0x32, 0x33, 0x33}
    };

    /**
     * four ranges that cover 0x00 to 0xC6 with no gap or overlap, since each start is one past the
     * previous end, e.g. 0x2E then 0x2F
     */
    public static final short[][] rangeTable = {
            {0x00, 0x2E},
            {0x2F, 0x5E},
            {0x5F, 0x9A},
            {0x9B, 0xC6}
    };

    public static final short[] sequenceCodes = {
            0x57, 0x58, 0x59, 0x5A
    };

    public static final char[] markerChars = {
            'v', 'x', 'y'
    };

    /**
     * each row is its first half written twice, giving lengths 6, 12 and 18; each row's half is
     * the previous row's half with one more triple in front, 7,4,2 for row 1 and 8,5,1 for row 2
     */
    public static final byte[][] adjacencyTable = {
            {6, 3, 0, 6, 3, 0},
            {7, 4, 2, 6, 3, 0, 7, 4, 2, 6, 3, 0},
            {8, 5, 1, 7, 4, 2, 6, 3, 0, 8, 5, 1, 7, 4, 2, 6, 3, 0}
    };

    /**
     * seven ascending levels from 0 up to 0x64
     */
    public static final byte[] gaugeLevels = {
            0, 0x11, 0x21, 0x32, 0x43, 0x53, 0x64
    };
}
