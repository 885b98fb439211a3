package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing on the stage: a fighter, one of the level's objects or triggers, the stage's placeholder or its pause menu.
 * Its kind's TileSet gives its animations and their sizes; its state picks the animation and the speeds it starts with.
 * The stage moves it, asks it about what it runs into, and runs the actions queued on it.
 */
abstract class Entity {
    public final Stage stage;
    public final short kind;
    public final byte id;
    // place in the drawing order
    public byte priority;
    // the checkpoint section it belongs to: a reload from a section renews the entities of that section and later ones
    public final byte minLevel;

    public short x;
    public short y;
    public short width;
    public short height;
    public byte velocityX;
    public byte velocityY;
    public byte momentum;

    public byte actionState;
    public final short tileSetId;
    public byte animIndex;
    public int frameIndex;
    public byte frameTimer;
    public boolean frameChanged;
    // the animation has played its last frame
    public boolean animFinished;
    public boolean animStopped;

    // the obstacle it stands on, negative in the air
    public short obstacleIndex = Short.MIN_VALUE;
    public short platformAnchor;

    public boolean onScreen;
    public boolean inView;
    // neither updated nor steered by the keys
    public boolean frozen;
    // out of play
    public boolean removed;
    // leaves the stage once out of play or out of view
    public boolean disposable;
    // moves under the stage's physics: walls, floors and ceilings
    public boolean physics;
    public boolean hasGravity;
    public boolean hasFriction;
    public boolean drawn;
    public boolean collidable;
    // asked through onContact whether it stops what runs into it
    public boolean solid;
    // stops what runs into its right side, its left side
    public boolean[] sideBlocking = new boolean[2];
    public boolean facingLeft;

    // something to use, marked on screen while the focused entity is near, until it is used
    public boolean highlighted;
    public boolean growing;
    public byte margin = 3;
    public int blinkTimer;

    // the fighters' blows reach it
    public boolean targetable;
    // busy or used up: blows pass it by
    public boolean engaged;
    public boolean waiting;
    // the keys held when it was stopped are let go of before it obeys them again
    public boolean held;
    public boolean invulnerable;
    public boolean hostile;
    public boolean visibleOnly;
    public boolean pushable;
    public boolean hittable;

    private Action[] actions;
    private int actionIndex;

    Entity(Stage stage, short kind, short x, short y, byte priority, byte id, byte minLevel) {
        this.stage = stage;
        this.kind = kind;
        this.tileSetId = kind;
        this.x = x;
        this.y = y;
        this.priority = priority;
        this.id = id;
        this.minLevel = minLevel;
        // Runs from here, before a subclass's constructor body, so an override must not rely on
        // the subclass's own fields.
        initialize();
    }

    public void initialize() {
        collidable = true;
        drawn = true;
        targetable = true;
        waiting = true;
    }

    protected void update() {
    }

    // Steered by the keys: the stage calls it on the focused entity whenever no action holds it
    protected void onRelease() {
    }

    // 0 at a platform's open edge, 1 walked off it, 2 at a wall, 3 landed, 4 hit a ceiling; 50 hit or used, 51 used, 60 reset
    public void onMessage(byte message, Entity other, Object parameter) {
    }

    // Meets other, which it overlaps; non-zero when other stops it
    protected byte onCollide(Entity other) {
        return 0;
    }

    // Other runs into it; non-zero when that stops other
    protected byte onContact(Entity other) {
        return 0;
    }

    // Horizontal speed of the state
    protected byte getSpeedX(byte state) {
        return 0;
    }

    // Vertical speed of the state
    protected byte getSpeedY(byte state) {
        return 0;
    }

    protected boolean triggersMidFrame() {
        return false;
    }

    // The middle frame of the animation has come
    protected void onMidFrame() {
    }

    public void setState(byte state) {
        actionState = state;
        showAnimation(getAnimation(state));
        byte speed = getSpeedX(state);
        // Speeds are given facing right and mirrored when facing left: a speed of -2 facing left
        // moves it right by 2.
        velocityX = facingLeft ? (byte) -speed : speed;
        velocityY = getSpeedY(state);
        if (velocityY < 0) {
            // starting upwards leaves the ground
            obstacleIndex = Short.MIN_VALUE;
        }
    }

    // The animation that shows the state
    public final byte getAnimation(byte state) {
        return Stage.getTileSets(stage)[tileSetId].getAnimation(state);
    }

    // Shows the animation in the given state, standing on the given obstacle (negative: in the air)
    public final void setAnimation(int anim, int obstacle, byte state) {
        actionState = state;
        obstacleIndex = (short) obstacle;
        showAnimation((byte) anim);
    }

    // The animation starts over; its frame size becomes the entity's, which keeps its feet and its back where they were
    private void showAnimation(byte anim) {
        TileSet tileSet = Stage.getTileSets(stage)[tileSetId];
        short newWidth = tileSet.widths[anim];
        short newHeight = tileSet.heights[anim];
        // Height 0 means nothing has been shown yet, so the first animation keeps x and y as
        // given.
        if (height != 0) {
            // Keeps the bottom edge: going from height 30 to 20 moves y down by 10.
            y += height - newHeight;
            if (facingLeft) {
                // Facing left, the right edge stays put instead of the left.
                x += width - newWidth;
            }
        }
        width = newWidth;
        height = newHeight;
        animIndex = anim;
        frameIndex = 0;
        frameTimer = tileSet.frames[anim][0];
        animFinished = false;
    }

    // Moves it to another place in the drawing order
    final void setPriority(byte newPriority) {
        priority = newPriority;
        // The stage is told, so the change reaches its drawing order.
        Stage.markDirty(stage);
    }

    // Turns round when a step of its width ahead would run into an obstacle or out of the world
    final void refreshFacing() {
        // The step ahead starts one width beyond x: x 50, width 20, facing left, looks at 30 to
        // 50.
        short ahead = (short) (facingLeft ? x - width : x + width);
        if (ahead < 0 || ahead + width > stage.worldWidth || stage.hitsObstacle(ahead, y, width, height)) {
            facingLeft = !facingLeft;
        }
    }

    // Width of the state's animation
    final short getWidth(byte state) {
        return Stage.getTileSets(stage)[tileSetId].widths[getAnimation(state)];
    }

    public final short getAimX() {
        // Integer middle: width 15 gives x + 7.
        return (short) (x + (width >> 1));
    }

    public final short getAimY() {
        return (short) (y + (height >> 1));
    }

    final int deltaX(Entity other) {
        // Positive when its middle is right of other's.
        return getAimX() - other.getAimX();
    }

    final int deltaY(Entity other) {
        return getAimY() - other.getAimY();
    }

    final boolean isGrounded() {
        // Any negative index, Short.MIN_VALUE by default, means in the air.
        return obstacleIndex >= 0;
    }

    // Its place and size
    final short[] snapshot() {
        // A new array each call: changing it does not move the entity.
        return new short[] {x, y, width, height};
    }

    // How far the animation's frame has run into other in the direction: positive into its left side, negative into its right
    final short computeOverlap(Entity other, byte anim, short direction) {
        if (direction > 0) {
            // Uses the width of the animation given, not the current one: x 10, width 20, other.x
            // 25 gives 5.
            return (short) (x + Stage.getTileSets(stage)[tileSetId].widths[anim] - other.x);
        }
        // x 10 against other at 0 with width 12 gives -2.
        return (short) (x - other.x - other.width);
    }

    // Whether running into other stops it; onCollide meets other first
    final byte collidesWith(Entity other) {
        // Called even when a blocking side settles the answer, so its effects still happen.
        byte stopped = onCollide(other);
        // Index 1, other's left side, when its middle is left of other's; equal middles use index
        // 0.
        return other.sideBlocking[getAimX() < other.getAimX() ? 1 : 0] ? 1 : stopped;
    }

    protected void draw(Graphics graphics) {
        drawFrame(graphics, facingLeft);
    }

    // Paints the parts of the current frame, as they are or mirrored
    final void drawFrame(Graphics graphics, boolean mirrored) {
        byte[] parts = Stage.getTileSets(stage)[tileSetId].data[animIndex][frameIndex];
        Image[] images = mirrored ? Stage.getMirroredSpriteImages(stage) : Stage.getSpriteImages(stage);
        // Each part takes four bytes: image index high then low, x offset, y offset.
        for (int offset = 0; offset < parts.length; offset += 4) {
            // Only the low byte is masked; the high byte keeps its sign.
            Image image = images[parts[offset] << 8 | parts[offset + 1] & 0xFF];
            // Mirrored, the offset counts from the right edge: width 40, offset 5, image 10 wide
            // gives 25.
            int partX = mirrored ? width - parts[offset + 2] - image.getWidth() : parts[offset + 2];
            graphics.drawImage(image, x + partX, y + parts[offset + 3], 0);
        }
    }

    public final void setActions(Action[] actions) {
        this.actions = actions;
        actionIndex = 0;
    }

    // Queues the actions after those it has yet to do
    public final void enqueue(Action[] more) {
        if (more == null) {
            return;
        }
        // Keeps the current action and those after it: three queued at index 1 plus two more gives
        // four, starting again from 0.
        int left = actions == null ? 0 : actions.length - actionIndex;
        Action[] queue = new Action[left + more.length];
        if (left > 0) {
            System.arraycopy(actions, actionIndex, queue, 0, left);
        }
        System.arraycopy(more, 0, queue, left, more.length);
        setActions(queue);
    }

    public final Action currentAction() {
        return actions == null ? null : actions[actionIndex];
    }

    // Runs the current action for a frame, and goes on to the next once it is over
    public final void tick() {
        if (actions != null) {
            Action current = actions[actionIndex];
            // run may replace or clear the queue; the index moves on only when the same action is
            // still current, and the queue empties after the last.
            if (current.run() && actions != null && actions[actionIndex] == current && ++actionIndex == actions.length) {
                actions = null;
            }
        }
    }
}
