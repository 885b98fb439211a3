package classes;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of the level's tile maps, drawn where the view is: the stage draws one behind the sprites and one
 * in front of them. Animated tile groups show their tiles in turn, each for its number of ticks.
 */
final class Layer {
    private final Stage stage;
    public Tilemap[] maps;
    private final byte[][] groupTiles;
    private final byte[][] groupTicks;
    private final byte[] groupFrame;
    private final byte[] groupTimer;

    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;

    Layer(Stage stage, short mapCount, byte[][] groupTiles, byte[][] groupTicks) {
        this.stage = stage;
        maps = new Tilemap[mapCount];
        this.groupTiles = groupTiles;
        this.groupTicks = groupTicks;
        int groups = groupTiles == null ? 0 : groupTiles.length;
        groupFrame = new byte[groups];
        groupTimer = new byte[groups];
    }

    // The tile the animated group shows now
    final int currentTile(int group) {
        return groupTiles[group][groupFrame[group]];
    }

    static void animate(Layer layer) {
        for (int group = 0; group < layer.groupFrame.length; group++) {
            byte[] ticks = layer.groupTicks[group];
            if (ticks != null && ++layer.groupTimer[group] >= ticks[layer.groupFrame[group]]) {
                layer.groupTimer[group] = 0;
                layer.groupFrame[group] = (byte) ((layer.groupFrame[group] + 1) % ticks.length);
            }
        }
    }

    static void setView(Layer layer, short x, short y, short width, short height) {
        layer.viewX = x;
        layer.viewY = y;
        layer.viewWidth = width;
        layer.viewHeight = height;
    }

    static void draw(Layer layer, Graphics graphics) {
        for (int i = 0; i < layer.maps.length; i++) {
            layer.maps[i].draw(graphics, Stage.getSideImages(layer.stage), layer.viewX, layer.viewY,
                    layer.viewWidth, layer.viewHeight);
        }
    }
}
