/*
 * Cuts images into equal cells and draws one cell chosen by a linear frame number. The constructor
 * gets cell width and height by dividing each image's size by its column and row counts from
 * cellDims. setCell records per-cell entries whose first value computeCellOffset treats as a
 * starting frame, and drawCell adds the animation frame and copies that area through
 * Painter.drawClipped.
 */
package unnamed;

import com.renrolia.games.common.nokia.Painter;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private Image[]        images;
    private short[][]      cellSizes;
    private short[][][]    cellData;
    /**
     * Shared by all instances; drawCell fills it and reads it at once, so draws must not
     * interleave across threads.
     */
    private static short[] scratch = new short[2];


    public SpriteSheet(Image[] images, short[][] cellDims, byte[] cellCount) {
        this.images = images;
        cellSizes = new short[images.length][2];
        for (int i = 0; i < cellSizes.length; i++) {
            cellSizes[i][0] = (short)(images[i].getWidth() / cellDims[i][0]);
            cellSizes[i][1] = (short)(images[i].getHeight() / cellDims[i][1]);
        }
        cellData = new short[images.length][][];
        // Sheets beyond cellCount.length keep a null cell table.
        for (int i = 0; i < cellCount.length; i++) {
            cellData[i] = new short[cellCount[i]][3];
        }
    }

    public final void release() {
        cellData = null;
        images = null;
        cellSizes = null;
    }

    public final void setCell(short sheetIdx, short cellIdx, short srcX, short srcY, byte flags) {
        cellData[sheetIdx][cellIdx][0] = srcX;
        cellData[sheetIdx][cellIdx][1] = srcY;
        cellData[sheetIdx][cellIdx][2] = flags;
    }

    public final short getCellWidth(short sheetIdx) {
        return cellSizes[sheetIdx][0];
    }

    public final short getCellHeight(short sheetIdx) {
        return cellSizes[sheetIdx][1];
    }

    /**
     * Frames run left to right, then down. An image 96 pixels wide with 24-pixel cells has 4
     * columns, so base 5 plus frame 2 is frame 7: row 1, column 3, at x 72 and y one cell height.
     */
    private void computeCellOffset(short sheetIdx, short cellIdx, short frame, short[] out) {
        short base = cellData[sheetIdx][cellIdx][0];
        short cols = (short)(images[sheetIdx].getWidth() / cellSizes[sheetIdx][0]);
        int row = (base + frame) / cols;
        int col = (base + frame) % cols;
        out[1] = (short)(row * cellSizes[sheetIdx][1]);
        out[0] = (short)(col * cellSizes[sheetIdx][0]);
    }

    public final void drawCell(Object g, Painter painterRef, short destX, short destY, short sheetIdx, short cellIdx, short frame, byte flipFlags) {
        computeCellOffset(sheetIdx, cellIdx, frame, scratch);
        Painter.drawClipped(g, images[sheetIdx], scratch[0], scratch[1], destX, destY, cellSizes[sheetIdx][0], cellSizes[sheetIdx][1]);
    }
}
