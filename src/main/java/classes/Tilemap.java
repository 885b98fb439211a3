package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tiles at a place in the world. A cell holds a tile id, 0 for none, or the negative number of an
 * animated tile group; a cell of a map group also carries the group's flag above its eleventh bit, and shows
 * only while the map's flag for that group is set.
 */
final class Tilemap {
    private final Layer layer;
    private final short originX;
    private final short originY;
    private final short columns;
    private final short rows;
    private final short tileWidth;
    private final short tileHeight;
    public short[][] cells;
    private final byte[] groupFlags;

    Tilemap(Layer layer, short originX, short originY, short columns, short rows, short tileWidth, short tileHeight,
            short[][] cells, byte[] groupFlags) {
        this.layer = layer;
        this.originX = originX;
        this.originY = originY;
        this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.cells = cells;
        this.groupFlags = groupFlags;
    }

    // Draws the cells within the view
    final void draw(Graphics graphics, Image[] tiles, int viewX, int viewY, int viewWidth, int viewHeight) {
        int firstColumn = Math.max(0, (viewX - originX) / tileWidth);
        int lastColumn = Math.min(columns - 1, (viewX + viewWidth - originX) / tileWidth);
        int firstRow = Math.max(0, (viewY - originY) / tileHeight);
        int lastRow = Math.min(rows - 1, (viewY + viewHeight - originY) / tileHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int cell = cells[row][column];
                if (cell < 0) {
                    int flag = -cell >> 11;
                    if (flag != 0 && groupFlags[flag] == 0) {
                        continue;
                    }
                    cell = layer.currentTile(-cell & 0x7FF);
                }
                if (cell > 0) {
                    graphics.drawImage(tiles[cell], originX + column * tileWidth, originY + row * tileHeight, 0);
                }
            }
        }
    }
}
