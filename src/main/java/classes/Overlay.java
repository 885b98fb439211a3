package classes;

import javax.microedition.lcdui.Graphics;

/** What GameMain draws over the level while it is enabled. */
abstract class Overlay {
    /**
     * False until set, so a new overlay is not drawn.
     */
    public boolean enabled;

    // Draws over the view whose top left corner is at x, y
    abstract void draw(Graphics graphics, short x, short y, short height);
}
