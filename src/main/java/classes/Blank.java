package classes;

/** The stage's placeholder: it fills the free places of the sprite list, is never drawn, and runs the scripts queued on the stage. */
final class Blank extends Entity {
    Blank(Stage stage) {
        super(stage, (short) -1, (short) 0, (short) 0, (byte) 0, (byte) 0, (byte) 0);
        removed = true;
        // Set after super, whose initialize makes every entity collidable and drawn.
        collidable = false;
        drawn = false;
    }
}
