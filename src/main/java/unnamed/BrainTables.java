/*
 * Static lookup tables that the game screens read directly by index: text ids, keypad and letter
 * sets, index ranges into a word list, and a three-row byte schedule. None of these fields run
 * code, so each table's length and order are what its readers depend on, and changing a table
 * changes every screen that indexes it.
 */
package unnamed;

public final class BrainTables {

    public static short[] playerMenuItems = new short[] { 76, 77, 78 };
    public static short[] mainMenuItems = new short[] { 0, 1, 4, 5 };
    public static short[] typeIdsB = new short[] { 0, 1, 2, 3 };
    public static short[] infoMenuItems = new short[] { 123, 33, 34 };
    public static short[] numberIds = new short[] { 1, 2, 3 };
    public static short[] confirmMenuItems = new short[] { 81, 80 };
    public static short[] hintIdsB = new short[] { 1, 2 };
    public static short[] resumeMenuItems = new short[] { 112, 111 };
    public static short[] gridIdsB = new short[] { 1, 2 };
    public static short[] modeMenuItems = new short[] { 82, 83 };
    public static short[] moveIdsB = new short[] { 1, 2 };
    public static short[] statsMenuItems = new short[] { 71, 72, 73 };
    public static short[] ticketIdsB = new short[] { 1, 2, 3 };
    public static short[] categoryMenuItems = new short[] { 20, 15, 85 };
    public static short[] scoreIdsB = new short[] { 1, 2, 3 };
    public static short[] wordGameItems = new short[] { 104, 84 };
    public static short[] timerIdsB = new short[] { 0, 3 };
    public static short[] memoryGameItems = new short[] { 11, 101 };
    public static short[] tokenIdsB = new short[] { 0, 3 };
    public static short[] mathGameItems = new short[] { 22, 24 };
    public static short[] pickIdsB = new short[] { 0, 3 };
    public static short[] barLabels = new short[] { 6, 7, 8 };
    public static short[] chestCounts = new short[] { 0, 2, 3 };
    public static short[] stepIds = new short[] { 0, 1, 2, 3, 4 };
    /**
     * Each row is a pair of word-list indexes. WordScrambleScreen draws one word per row with
     * MathUtil.randomInt(row[0], row[1]), so the number of rows (four) is the number of words in a
     * round, and rows that do not overlap keep the picks at different indexes.
     */
    public static final short[][] bandRanges = {
        { 0, 46 },
        { 47, 94 },
        { 95, 154 },
        { 155, 198 }
    };
    /**
     * Entry i is the text id shown beside word i of a scramble round, so it lines up with
     * bandRanges row for row.
     */
    public static final short[] bandTitles = { 87, 88, 89, 90 };
    /**
     * Row i lists the characters of keypad key i, letters first and the digit itself last; rows 7
     * and 9 carry four letters, rows 0 and 1 none.
     */
    public static final char[][] keyChars = {
        { '0' },
        { '1' },
        { 'A', 'B', 'C', '2' },
        { 'D', 'E', 'F', '3' },
        { 'G', 'H', 'I', '4' },
        { 'J', 'K', 'L', '5' },
        { 'M', 'N', 'O', '6' },
        { 'P', 'Q', 'R', 'S', '7' },
        { 'T', 'U', 'V', '8' },
        { 'W', 'X', 'Y', 'Z', '9' },
    };
    public static final char[] upperAlphabet = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
        'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
        'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };
    public static final short[][] typingTexts = {
        { 36, 37, 37 },
        { 38, 39, 40 },
        { 41, 42, 42 },
        { 43, 44, 44 },
        { 45, 46, 46 },
        { 47, 48, 49 },
        { 50, 51, 51 }
    };
    /**
     * MathPuzzleScreen labels its answer options a) to d) by option index, so there must be one
     * entry per option.
     */
    public static final char[] lowerLetters = {
        'a', 'b', 'c', 'd'
    };
    /**
     * Seven steps from 0 to 100, each 16 or 17 apart, about a sixth of the range.
     */
    public static final byte[] barScale = {
        0, 17, 33, 50, 67, 83, 100
    };
    /**
     * Rows hold the cycle 4, 2, 0, 5, 3, 1 once, twice and three times; each entry is a one-byte
     * array, and new byte[1] supplies the 0.
     */
    public static final byte[][][] schedule = {
        { { 4 }, { 2 }, new byte[1], { 5 }, { 3 }, { 1 } },
        { { 4 }, { 2 }, new byte[1], { 5 }, { 3 }, { 1 },
          { 4 }, { 2 }, new byte[1], { 5 }, { 3 }, { 1 } },
        { { 4 }, { 2 }, new byte[1], { 5 }, { 3 }, { 1 },
          { 4 }, { 2 }, new byte[1], { 5 }, { 3 }, { 1 },
          { 4 }, { 2 }, new byte[1], { 5 }, { 3 }, { 1 } }
    };
}
