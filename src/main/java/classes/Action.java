package classes;

/** Something an entity does over several frames: one of the level's scripts, or a fighter's move. */
abstract class Action {
    public final byte kind;
    // the player keeps control of the focused entity while it runs; a script frees what it held when it ends
    public final boolean releaseOnEnd;

    Action(byte kind, boolean releaseOnEnd) {
        this.kind = kind;
        this.releaseOnEnd = releaseOnEnd;
    }

    // Goes on for a frame; true once it is over
    abstract boolean run();
}
