/*
 * Holds static lookup tables shared across levels: groups of frame, offset, step and flag arrays,
 * character sets for labels and keypad text entry, and coordinate tables. Of the code shown, only
 * alphabetLetters is read, by CombinationLevel for its option labels and by HiddenCodeLevel to
 * turn symbol codes into text. Arrays whose names share a prefix have equal lengths; for example,
 * the three menu arrays each hold three entries.
 */
package unnamed;

public final class GameTables {

    public static short[] headerFrames = {76, 77, 78};

    public static short[] stepSizesA = {0, 1, 3, 4, 5};
    public static short[] stepSizesB = {0, 1, 2, 3, 4};

    public static byte[] stepFlagsA = {0, 0, 1, 2, 2};

    public static short[] cursorFrames = {123, 33, 34};

    public static short[] cursorOffsets = {1, 2, 3};

    public static byte[] cursorFlagsA = {0, 1, 2};

    public static short[] answerFrames = {81, 80};

    public static byte[] answerFlags = {1, 2};

    public static short[] answerOffsets = {1, 2};

    public static short[] hintFrames = {111, 112};

    public static byte[] hintFlags = {1, 2};

    public static short[] scoreFrames = {1, 2};

    public static short[] scoreOffsets = {82, 83};

    public static short[] timeFrames = {1, 2};

    public static byte[] timeFlags = {1, 2};

    public static short[] bonusFrames = {71, 72, 73};

    public static short[] bonusOffsets = {1, 2, 3};

    public static byte[] bonusFlags = {0, 1, 2};

    public static short[] ratingFrames = {85, 15, 20};

    public static short[] ratingOffsets = {1, 2, 3};

    public static byte[] ratingFlags = {0, 1, 2};

    public static short[] pointsFrames = {107, 104, 84};

    public static short[] pointsMultipliers = {0, 2, 4};

    public static byte[] pointsFlags = {0, 1, 2};

    public static short[] menuFrames = {96, 11, 101};

    public static short[] menuSteps = {0, 2, 3};

    public static byte[] menuFlags = {0, 1, 2};

    public static short[] helpFrames = {22, 92, 24};

    public static short[] helpSteps = {0, 2, 4};

    public static byte[] helpFlags = {0, 1, 2};

    public static short[] musicFrames = {6, 7, 8};

    public static short[] musicSteps = {0, 2, 4};

    public static byte[] musicFlags = {0, 1, 2};

    /**
     * Holds the same values as stepSizesB and stepFlagsA respectively.
     */
    public static short[] keyFrames = {0, 1, 2, 3, 4};

    public static byte[] keyFlags = {0, 0, 1, 2, 2};

    public static short[][] tileCoords = {{68, 1}, {92, 29}, {84, 50}, {98, 70}, {98, 98}};

    // Keypad groups: the letters on each digit key, followed by the digit itself.

    public static final char[][] keypadLetters = {{48}, // 0
        {49}, // 1
        {65, 66, 67, 50}, // 2
        {68, 69, 70, 51}, // 3
        {71, 72, 73, 52}, // 4
        {74, 75, 76, 53}, // 5
        {77, 78, 79, 54}, // 6
        {80, 81, 82, 83, 55}, // 7
        {84, 85, 86, 56}, // 8
        {87, 88, 89, 90, 57} // 9
    };

    /**
     * Holds twenty-six entries in alphabet order. Any index used with it, such as the symbol codes
     * HiddenCodeLevel draws with Random.nextInt(0, 25), must stay within 0 to 25.
     */
    public static final char[] alphabetLetters = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90};
    public static final char[] shortLetters = {97, 98, 99, 100};

    public static final short[][] cellCoordsA = {{128, 104}, {116, 13}};

    public static final short[][] cellCoordsB = {{77, 130}, {142, 74}, {82, 170}, {194, 121}, {115, 214}, {196, 202}};

    public static final short[][] cellCoordsC = {{36, 37, 37}, {38, 39, 40}, {41, 42, 42}, {43, 44, 44}, {45, 46, 46}, {47, 48, 49}, {50, 51, 51}};

    public static final short[][] extraCoords = {{0, 46}, {47, 94}, {95, 154}, {155, 198}};

    public static final short[] sequenceValues = {87, 88, 89, 90};

    public static final char[] markerLetters = {118, 120, 121};

    /**
     * Holds three templates of 6, 12 and 18 one-element rows. Each template repeats a sequence
     * twice, and each longer sequence puts a new triple before the previous one; for example, the
     * second is 2, 4, 7 followed by 0, 3, 6.
     */
    public static final byte[][][] lineTemplates = {{{0}, {3}, {6}, {0}, {3}, {6}}, {{2}, {4}, {7}, {0}, {3}, {6}, {2}, {4}, {7}, {0}, {3}, {6}}, {{1}, {5}, {8}, {2}, {4}, {7}, {0}, {3}, {6}, {1}, {5}, {8}, {2}, {4}, {7}, {0}, {3}, {6}}};

    /**
     * Seven percentages following i * 100 / 6 rounded, for i from 0 to 6; for i = 4 that gives
     * 66.7, stored as 67.
     */
    public static final byte[] progressSteps = {0, 17, 33, 50, 67, 83, 100};
}
