package classes;

/**
 * The animations of one kind of sprite, as Stage.loadTileSets reads them from the sprite animation file.
 * Animation ids run from 0 to 127; each animation has a frame size, the ticks of its frames and the parts of each frame.
 */
final class TileSet {
    static final int ANIMATIONS = 128;

    public final short id;
    // [state][animation]: non-zero where the animation shows the state
    public final byte[][] stateMap;
    // width of the animation's frames
    public final short[] widths = new short[ANIMATIONS];
    // height of the animation's frames
    public final short[] heights = new short[ANIMATIONS];
    // ticks of each frame
    public final byte[][] frames = new byte[ANIMATIONS][];
    // parts of each frame, four bytes a part: image id (two bytes), x and y offset
    public final byte[][][] data = new byte[ANIMATIONS][][];

    TileSet(Stage stage, short id, byte stateCount) {
        this.id = id;
        // There are stateCount rows, each with a flag for all 128 animations.
        stateMap = new byte[stateCount][ANIMATIONS];
    }

    // The animation that shows the state, or 0 when none does
    final byte getAnimation(byte state) {
        // A state out of range gives 0, the same as a state that no animation shows.
        if (state >= 0 && state < stateMap.length) {
            byte[] animations = stateMap[state];
            // The lowest numbered animation that shows the state wins.
            for (int anim = 0; anim < ANIMATIONS; anim++) {
                if (animations[anim] != 0) {
                    // The cast fits because anim is below 128.
                    return (byte) anim;
                }
            }
        }
        return 0;
    }
}
