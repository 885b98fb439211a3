package classes;

/**
 * An unseen zone of the level. While the hero stands in a hint (codes 40 to 88) its line of the tutorial texts
 * shows in the help bar; the level's end (code 89) clears the level when he reaches it.
 */
final class Trigger extends Entity {
    private static final short END = 89;
    private static final short FIRST_HINT = 40;

    // the hero was in it the last frame, is in it this frame
    private boolean inside;
    private boolean touched;

    Trigger(Stage stage, short kind, short x, short y, byte priority, byte id, byte minLevel) {
        super(stage, kind, x, y, priority, id, minLevel);
        drawn = false;
        setState((byte) 0);
    }

    protected final void update() {
        // The trigger acts only when the hero goes in or out, so a hint is set once on entry and
        // cleared once on exit.
        if (touched != inside) {
            inside = touched;
            if (kind == END) {
                if (inside) {
                    // Leaving the end does nothing.
                    GameMain.menuMode = 1;
                }
            } else if (inside) {
                // Hints index the texts from code 40, so code 41 shows tutorialTexts[1].
                GameMain.instance.setHelpText(GameMain.tutorialTexts[kind - FIRST_HINT], (byte) 0);
                stage.triggerPhase((byte) 1, true);
            } else {
                GameMain.instance.setHelpText(null, (byte) 0);
                stage.triggerPhase((byte) 0, true);
            }
        }
        // The flag is cleared on every update, so the hero counts as inside only while collisions
        // keep reporting him.
        touched = false;
    }

    protected final byte onCollide(Entity other) {
        if (other == stage.anchorSprite) {
            touched = true;
        }
        return 0;
    }
}
