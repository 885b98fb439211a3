package classes;

import javax.microedition.lcdui.Graphics;

/**
 * A fighter: the hero (code 0), whom the keys steer, and the men of codes 10 to 14, who come for him once they
 * see him or are woken, strike when he is within reach, and throw knives (code 11) from further off.
 * Blows land on the middle frame of a striking animation; the hero's blows also hit and use the level's objects.
 *
 * <p>The hero's keys: left and right walk, up jumps, down crouches, fire strikes (a kick while walking, a low
 * blow when crouched, a flying kick in the air), star holds the guard up, and fire with the guard up throws a bomb.
 */
final class Fighter extends Entity {
    static final byte STAND = 0;
    static final byte GUARD = 1;
    static final byte CROUCH = 2;
    // in the air without having jumped; a fighter put back at a checkpoint comes down in it
    static final byte FALL = 3;
    static final byte PUNCH = 5;
    static final byte LOW_PUNCH = 6;
    static final byte KICK = 10;
    static final byte HURT = 12;
    static final byte DIE = 13;
    static final byte BLOCK_HIT = 15;
    static final byte JUMP_KICK = 17;
    static final byte THROW = 20;
    static final byte JUMP = 25;
    static final byte WALK = 30;
    static final byte RETREAT = 31;
    static final byte GRABBED = 40;
    static final byte KNOCKED = 80;

    // kinds of the fighters' moves
    private static final byte GRAB_MOVE = 1;
    private static final byte HURT_MOVE = 2;
    private static final byte ATTACK_MOVE = 3;
    private static final byte JUMP_MOVE = 7;
    private static final byte WALK_MOVE = 8;
    private static final byte ROUND_END = 11;

    private static final short HERO_HEALTH = 100;
    private static final int REACH = 14;
    private static final int THROW_RANGE = 90;
    private static final byte WALK_SPEED = 3;
    private static final byte MAX_FALL = 12;

    // enemies the hero has killed in the level
    public static int kills;

    public short health;
    public short maxHealth;
    // 0 upright, 1 the guard up
    public byte stance;
    // the hero's supplies, kept at checkpoints: [0] bombs
    public byte[] supplies;
    // the checkpoint last touched
    public Creature checkpoint;
    // place and size of the checkpoint it was last put back at: its feet go to the bottom of it
    public short[] checkpointBox;
    // standing states of the two stances
    public final byte standState = STAND;
    public final byte guardState = GUARD;

    // comes for the hero
    private boolean aggressive;
    // its images are mirrored when it faces left
    private final boolean invertPNG;
    // how far off it sees the hero
    private final short sightRange;
    // blows do not reach it while this counts down
    private byte hurtTimer;
    // ticks before its next blow or throw
    private byte cooldown;

    Fighter(short kind, short x, short y, byte priority, boolean aggressive, byte state, byte[] supplies, byte graphicCode,
            boolean invertPNG, short level, byte id, byte minLevel) {
        super(GameMain.instance.levelScreen, kind, x, y, priority, id, minLevel);
        this.aggressive = aggressive;
        // Five slots when none are passed; only slot 0, bombs, is used here.
        this.supplies = supplies != null ? supplies : new byte[5];
        this.invertPNG = invertPNG;
        sightRange = level;
        // The hero always starts with 100; others take their limit from the graphic code.
        maxHealth = kind == 0 ? HERO_HEALTH : Creature.lookupLimit(graphicCode);
        health = maxHealth;
        // facingLeft is still false here, so the starting speeds point right.
        setState(state);
    }

    public final void initialize() {
        super.initialize();
        physics = true;
        hasGravity = true;
    }

    static boolean isDefenseCode(byte state) {
        return state == GUARD || state == BLOCK_HIT;
    }

    static boolean isGrappleCode(byte state) {
        return state == GRABBED;
    }

    final boolean isFleeCode(byte state) {
        return state == RETREAT;
    }

    private static boolean isAirborneCode(byte state) {
        return state == FALL || state == JUMP || state == JUMP_KICK || state == KNOCKED;
    }

    final boolean isDead() {
        return health <= 0;
    }

    final void setHealth(short health) {
        this.health = health;
    }

    // Takes the stance, standing
    final void setStance(byte stance) {
        this.stance = stance;
        setState(stance == 0 ? standState : guardState);
    }

    // Back in play after a reload, standing, unhurt and steered as before
    final void reset() {
        // Drops whatever was queued on it; initialize is not run again.
        setActions(null);
        disposable = false;
        removed = false;
        frozen = false;
        held = false;
        animStopped = false;
        hurtTimer = 0;
        setState(standState);
    }

    final Action makeGrab(Creature grabber) {
        return new Move(GRAB_MOVE, false, GRABBED, grabber);
    }

    // Turns to the entity and strikes at it once
    final Action makeStrike(Entity entity) {
        return new Move(ATTACK_MOVE, false, PUNCH, entity);
    }

    // The end of the round: won, the level is cleared; lost, it is failed
    final Action makeRoundEnd(boolean won) {
        // The state field carries the menu mode, set when the move runs.
        return new Move(ROUND_END, false, won ? (byte) 1 : (byte) 4, null);
    }

    protected final byte getSpeedX(byte state) {
        switch (state) {
            case WALK:
                return WALK_SPEED;
            case KICK:
                // a kick lunges into what it meets
                return 2;
            case RETREAT:
                // Negative speeds push it backwards, against its facing.
                return -2;
            case HURT:
                return -1;
            case KNOCKED:
                return -4;
            case FALL:
            case JUMP:
            case JUMP_KICK:
                // In the air it keeps its horizontal speed's size; setState gives it the facing's
                // sign.
                return (byte) Math.abs(velocityX);
        }
        return 0;
    }

    protected final byte getSpeedY(byte state) {
        switch (state) {
            case JUMP:
                // Negative, so setState lifts it off the ground.
                return -14;
            case KNOCKED:
                return -8;
            case FALL:
            case JUMP_KICK:
            case HURT:
            case DIE:
                return velocityY;
        }
        return 0;
    }

    protected final boolean triggersMidFrame() {
        return actionState == PUNCH || actionState == LOW_PUNCH || actionState == KICK || actionState == JUMP_KICK
                || actionState == THROW;
    }

    // The blow lands, or the knife or bomb leaves the hand
    protected final void onMidFrame() {
        if (actionState == THROW) {
            short handX = (short) (facingLeft ? x : x + width);
            if (kind == 0) {
                // onRelease throws only while a bomb is left.
                supplies[0]--;
                Creature.spawnBeacon(handX, y, facingLeft);
            } else {
                // Its id is passed on with what it throws.
                Creature.spawnPickup(handX, (short) (y + (height >> 2)), (byte) 3, facingLeft, id);
            }
            return;
        }
        // A low punch covers only the lower half: y 100, height 40 gives a box from 120 down to
        // 140.
        int top = actionState == LOW_PUNCH ? y + (height >> 1) : y;
        // The box is REACH (14) wide, just beyond its front edge.
        int left = facingLeft ? x - REACH : x + width;
        Entity[] sprites = Stage.getSprites(stage);
        for (int i = Stage.getSpriteCount(stage) - 1; i >= 0; i--) {
            Entity other = sprites[i];
            if (other == this || other.removed || !other.collidable
                    || !Utils.overlaps(left, top, REACH, y + height - top, other.x, other.y, other.width, other.height)) {
                continue;
            }
            if (other instanceof Fighter) {
                // Only the hero and the enemies hurt each other: punches do 8, kicks 12, which
                // knocks down unless guarded.
                if ((kind == 0) != (other.kind == 0)) {
                    ((Fighter) other).takeHit(this, actionState == PUNCH || actionState == LOW_PUNCH ? 8 : 12);
                }
            } else if (kind == 0 && other.targetable && !other.engaged && !GameMain.isGroupHundred(other.kind)) {
                // doors open only by what opens them
                Creature.spawnSpark((short) (facingLeft ? left : left + REACH), (short) (top + 6), facingLeft);
                other.onMessage((byte) 50, this, null);
                other.onMessage((byte) 51, this, null);
            }
        }
    }

    // A blow, or a hazard when the attacker is null; a raised guard facing the attacker takes most of it
    final void takeHit(Fighter attacker, int damage) {
        // While hurtTimer runs, further hits, hazards included, are ignored for 10 ticks.
        if (isDead() || hurtTimer > 0 || invulnerable) {
            return;
        }
        // Being hit wakes an enemy even out of sight.
        aggressive = true;
        hurtTimer = 10;
        // The hit cuts off whatever move it was in.
        setActions(null);
        if (attacker != null) {
            // Guarded only in a defence state and facing the attacker; hazards are never guarded.
            boolean guarded = isDefenseCode(actionState) && facingLeft != attacker.facingLeft;
            // It is turned to face the attacker whether guarded or not.
            facingLeft = !attacker.facingLeft;
            Creature.spawnSpark(getAimX(), (short) (y + 6), !facingLeft);
            if (guarded) {
                // A quarter: 12 becomes 3, 8 becomes 2.
                damage >>= 2;
                setState(BLOCK_HIT);
            }
        }
        if (kind == 0) {
            GameMain.vibrate();
        }
        health -= damage;
        if (health <= 0) {
            health = 0;
            setState(DIE);
            // Only the hero's blows count as kills, not hazards.
            if (kind != 0 && attacker != null && attacker.kind == 0) {
                kills++;
                Creature.spawnRing(getAimX(), y, (byte) 0, facingLeft);
            }
        } else if (actionState != BLOCK_HIT) {
            // Damage of 12 or more knocks it down: an unguarded kick does.
            setActions(new Action[] {new Move(HURT_MOVE, false, damage >= 12 ? KNOCKED : HURT, null)});
        }
    }

    protected final void update() {
        if (checkpointBox != null) {
            // Feet go to the bottom of the box once, using the height of the animation it now
            // shows.
            y = (short) (checkpointBox[1] + checkpointBox[3] - height);
            checkpointBox = null;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        // Falling speed is held to 12 per tick.
        if (velocityY > MAX_FALL) {
            velocityY = MAX_FALL;
        }
        if (actionState == DIE) {
            if (animFinished) {
                // Stays on its last frame and may then leave the stage.
                animStopped = true;
                disposable = true;
            }
            return;
        }
        if (actionState == BLOCK_HIT && animFinished) {
            setState(guardState);
        }
        // Enemies decide only on the ground and with no move under way.
        if (kind != 0 && isGrounded() && currentAction() == null) {
            think();
        }
    }

    // An enemy's mind: wake at the sight of the hero, go for him, strike within reach, throw from further off
    private void think() {
        // The anchor sprite is taken to be the hero.
        Fighter hero = (Fighter) stage.anchorSprite;
        int dx = hero.getAimX() - getAimX();
        int distance = Math.abs(dx);
        // Wakes within sightRange across and 40 up or down; once aggressive it never goes back.
        if (hero.isDead() || !aggressive && (distance > sightRange || Math.abs(hero.getAimY() - getAimY()) > 40)) {
            if (actionState != STAND && actionState != CROUCH) {
                setState(STAND);
            }
            return;
        }
        aggressive = true;
        // Worked out before facing changes, so a turn restarts the state and its speed's sign.
        boolean turned = facingLeft != dx < 0;
        facingLeft = dx < 0;
        // Counts down only on ticks it thinks, not during a move.
        if (cooldown > 0) {
            cooldown--;
        }
        // In reach: width 30 gives 15 + 14 = 29.
        if (distance <= (width >> 1) + REACH) {
            // strike, then back off while getting ready again, the guard up against the hero's blows
            Action heroMove = hero.currentAction();
            // After a blow, cooldown 20: it backs off for 7 thinking ticks, then guards if the
            // hero is striking, and strikes again on the 20th.
            byte wanted = cooldown > 12 ? RETREAT : heroMove != null && heroMove.kind == ATTACK_MOVE ? guardState : standState;
            if (cooldown == 0) {
                cooldown = 20;
                // A kick when randomInt(3) gives 0, otherwise a punch.
                strike(Utils.randomInt(3) == 0 ? KICK : PUNCH);
            } else if (actionState != wanted || turned) {
                setState(wanted);
            }
        } else if (kind == 11 && distance < THROW_RANGE && cooldown == 0) {
            // Only kind 11 throws, from out of reach to under 90 away, every 40 thinking ticks at
            // most.
            cooldown = 40;
            strike(THROW);
        } else if (actionState != WALK || turned) {
            setState(WALK);
        }
    }

    private void strike(byte state) {
        setActions(new Action[] {new Move(ATTACK_MOVE, false, state, null)});
    }

    // the keys steer it in the air
    private void jump() {
        setActions(new Action[] {new Move(JUMP_MOVE, true, JUMP, null)});
    }

    // The hero obeys the keys
    protected final void onRelease() {
        GameView keys = GameMain.view;
        boolean left = keys.isLeftHeld();
        boolean right = keys.isRightHeld();
        // Fire counts only on the tick it goes down, so holding it does not repeat blows.
        boolean fire = keys.isFireHeld() && keys.getFireHoldTime() == 0;
        if (held) {
            // Left, right, up, down and fire must all be up; star is not checked.
            if (left || right || keys.isUpHeld() || keys.isDownHeld() || keys.isFireHeld()) {
                return;
            }
            held = false;
        }
        if (isDead()) {
            return;
        }
        Action move = currentAction();
        if (move != null && move.kind == JUMP_MOVE) {
            // Only from JUMP, so a jump holds one kick.
            if (fire && actionState == JUMP) {
                setState(JUMP_KICK);
            }
            return;
        }
        // No new move starts in the air.
        if (!isGrounded()) {
            return;
        }
        if (move != null) {
            // walking
            if (fire) {
                strike(KICK);
            } else if (keys.isUpHeld() && keys.getUpHoldTime() == 0) {
                jump();
            }
            return;
        }
        // Star goes before down, and down before fire.
        if (keys.isStarHeld()) {
            // Without a bomb, fire with star just keeps the guard.
            if (fire && supplies[0] > 0) {
                strike(THROW);
            } else if (stance != 1 || actionState != guardState) {
                setStance((byte) 1);
            }
        } else if (keys.isDownHeld()) {
            if (fire) {
                strike(LOW_PUNCH);
            } else if (actionState != CROUCH) {
                setState(CROUCH);
            }
        } else if (fire) {
            strike(PUNCH);
        } else if (keys.isUpHeld() && keys.getUpHoldTime() == 0) {
            jump();
        } else if (left || right) {
            // Left wins when both are held.
            facingLeft = left;
            setActions(new Action[] {new Move(WALK_MOVE, true, WALK, null)});
        } else if (stance != 0 || actionState != standState) {
            setStance((byte) 0);
        }
    }

    public final void onMessage(byte message, Entity other, Object parameter) {
        switch (message) {
            case 0:
                // enemies do not walk off their platform
                if (kind != 0) {
                    setState(STAND);
                }
                break;
            case 1:
                if (!isAirborneCode(actionState) && !isDead()) {
                    // Drops a walk so it falls; a jump or knock-down goes on.
                    setActions(null);
                    setState(FALL);
                }
                break;
            case 2:
                velocityX = 0;
                break;
            case 3:
                velocityY = 0;
                velocityX = 0;
                // Only FALL stands up here; other moves end in Move.run.
                if (actionState == FALL) {
                    setState(standState);
                }
                break;
            case 4:
                velocityY = 0;
                break;
            case 50:
                aggressive = true;
                break;
        }
    }

    // Hazards hurt it; another fighter, standing, stops it
    protected final byte onCollide(Entity other) {
        switch (other.kind) {
            case 300:
                // Hurts only while its state is 1.
                if (other.actionState == 1) {
                    takeHit(null, 10);
                }
                break;
            case 600:
                // a knife thrown by another hurts once
                if (((Creature) other).data[1] != id) {
                    int damage = ((Creature) other).consumeAmmo();
                    if (damage > 0) {
                        takeHit(null, damage);
                    }
                }
                break;
            case 601:
                // Spares the fighter whose id is in data[0].
                if (((Creature) other).data[0] != id) {
                    takeHit(null, 20);
                }
                break;
            case 602:
                takeHit(null, 10);
                break;
            case 603:
                takeHit(null, 5);
                stage.removeSprite(other);
                break;
        }
        // Two living fighters stop each other; a dead one is walked through.
        return other instanceof Fighter && !isDead() && !((Fighter) other).isDead() ? (byte) 1 : 0;
    }

    protected final byte onContact(Entity other) {
        // A fighter always stops what runs into it.
        return 1;
    }

    protected final void draw(Graphics graphics) {
        drawFrame(graphics, facingLeft && invertPNG);
        // Only the anchor sprite's draw paints the HUD.
        if (this == stage.anchorSprite) {
            drawHud(graphics);
        }
    }

    // Health, bombs and kills at the top of the screen
    private void drawHud(Graphics graphics) {
        int left = stage.scrollX + 2;
        int top = stage.scrollY - stage.jumpOffset + 2;
        int barWidth = GameMain.hudImage.getWidth() - 4;
        graphics.drawImage(GameMain.hudImage, left, top, 0);
        graphics.setColor(0xd70000);
        // Bar length scales with health: image 64 wide, 50 of 100 health gives 30.
        graphics.fillRect(left + 2, top + 2, barWidth * health / maxHealth, GameMain.hudImage.getHeight() - 4);
        String counts = supplies[0] + "  " + kills;
        // Counts are right-aligned to 126 pixels from the view's left.
        GameMain.font.drawString(graphics, stage.scrollX + 126 - GameMain.font.stringWidth(counts), top, counts);
    }

    /** One of the fighter's moves: it takes the state, and holds it until the move is over. */
    private final class Move extends Action {
        private final byte state;
        // the one it turns to, or null
        private final Entity other;
        private boolean started;

        Move(byte kind, boolean releaseOnEnd, byte state, Entity other) {
            super(kind, releaseOnEnd);
            this.state = state;
            this.other = other;
        }

        final boolean run() {
            if (kind == ROUND_END) {
                // Sets the menu mode at once and ends.
                GameMain.menuMode = state;
                return true;
            }
            if (!started) {
                // The first run only starts the move and returns false, so it lasts at least two
                // ticks.
                started = true;
                if (other != null) {
                    facingLeft = other.getAimX() < getAimX();
                }
                setState(state);
                if (kind == JUMP_MOVE) {
                    GameView keys = GameMain.view;
                    // Replaces setState's speed with the keys held at take-off.
                    velocityX = keys.isLeftHeld() ? -WALK_SPEED : keys.isRightHeld() ? WALK_SPEED : 0;
                }
                return false;
            }
            boolean over;
            switch (kind) {
                case WALK_MOVE:
                    // A walk lasts while the key of its facing is held.
                    over = !(facingLeft ? GameMain.view.isLeftHeld() : GameMain.view.isRightHeld());
                    break;
                case JUMP_MOVE:
                    over = isGrounded();
                    break;
                case HURT_MOVE:
                    // A knock-down also waits for landing.
                    over = animFinished && (state != KNOCKED || isGrounded());
                    break;
                default:
                    over = animFinished;
                    break;
            }
            // In the air the state stays until landing changes it.
            if (over && isGrounded()) {
                setState(standState);
            }
            return over;
        }
    }
}
