package classes;

import javax.microedition.lcdui.Graphics;

/** The stage's placeholder: it fills the free places of the sprite list, is never drawn, and runs the scripts queued on the stage. */
final class Blank extends Entity {
    Blank(Stage stage) {
        super(stage, (short) -1, (short) 0, (short) 0, (byte) 0, (byte) 0, (byte) 0);
        removed = true;
        collidable = false;
        blocking = false;
    }

    protected final void update() {
    }

    protected final void onRelease() {
    }

    protected final void draw(Graphics graphics) {
    }

    public final void onMessage(byte message, Entity other, Object parameter) {
    }

    protected final byte onCollide(Entity other) {
        return 0;
    }

    protected final byte onContact(Entity other) {
        return 0;
    }

    protected final byte getDamage(byte state) {
        return 0;
    }

    protected final byte getVelocity(byte state) {
        return 0;
    }
}
