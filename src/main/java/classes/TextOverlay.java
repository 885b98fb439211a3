package classes;

import javax.microedition.lcdui.Graphics;

/** A page of text in a dark box over the level, drawn with the font; the scripts' text commands show it. */
final class TextOverlay extends Overlay {
    private static final int WIDTH = 118;

    private final BitmapFont font;
    private String[] lines;

    TextOverlay(BitmapFont font) {
        this.font = font;
    }

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Shows the texts, each wrapped, one under the other
    final void show(String[] texts) {
        // show must run before draw, because lines is null until then.
        lines = Utils.wrapLines(texts, WIDTH, font);
        enabled = true;
    }

    final void draw(Graphics graphics, short x, short y, short height) {
        int lineHeight = font.spaceWidth + 1;
        // Each line is spaceWidth + 1 high. With 3 lines and spaceWidth 7, lines are 8 high and
        // the box is 32.
        int boxHeight = lines.length * lineHeight + 8;
        // The box is centred in the given height.
        int top = y + ((height - boxHeight) >> 1);
        graphics.setColor(0);
        graphics.fillRect(x + 2, top, 124, boxHeight);
        graphics.setColor(0x3d3729);
        // drawRect covers width + 1 pixels, so 123 outlines the 124 wide fill.
        graphics.drawRect(x + 2, top, 123, boxHeight - 1);
        for (int i = 0; i < lines.length; i++) {
            // Each line is centred across 128 pixels.
            font.drawString(graphics, x + ((128 - font.stringWidth(lines[i])) >> 1), top + 4 + i * lineHeight, lines[i]);
        }
    }
}
