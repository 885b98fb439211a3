/*
 * Drives a family of game creatures whose behaviour is picked by the numeric kind, first through
 * GameMain group tests and then by exact kind values, with a per-kind byte array data holding
 * counters, flags and the ids of linked sprites. Static spawn helpers build short-lived creatures,
 * give them a state, velocity and data, and hand them to the level screen through replaceSprite.
 * Each frame, update advances timers and state changes. onMessage, onCollide and onContact react
 * to other entities, often by forwarding message 50 to a sprite whose id is stored in data. State
 * changes should go through setState, because it adds per-kind side effects on top of the
 * superclass.
 */
package classes;

final class Creature extends Entity {
	/**
	 * Allocated only when the constructor gets a positive size, otherwise null; each kind reads
	 * its own indices, so the spawner must size it to cover them (kind 602 uses 0..2 and gets size
	 * 3).
	 */
	public byte[] data; // per-kind state bytes

	/**
	 * Indexed by phases 0..2 in getSpeedX for kind 600; LIMIT_TABLE is read only through
	 * lookupLimit.
	 */
	private static final byte[] STEP_TABLE = {11, 15, 11};
	private static final byte[] LIMIT_TABLE = {15, 15, 40};
	/**
	 * Shared by every creature; resetPosition hands it out as a draw priority and cycles it
	 * through 50..100.
	 */
	private static byte spawnCounter = 50;

	/**
	 * Any nonzero byte counts as set, which matches setFlag writing 1 or 0.
	 */
	private boolean isFlagSet(int index) { return data[index] != (byte)0; }

	public final void setFlag(int index, boolean flag) { data[index] = (byte)(flag ? 1 : 0); }

	/**
	 * Big-endian read: the high byte is shifted with its sign, the low byte is masked so a
	 * negative value does not spread into the high bits; e.g. {1, -1} gives 0x01FF = 511. Needs
	 * index + 1 inside data.
	 */
	public final short readShort(int index) {
		return (short)(((data[index] << 8) | (data[index + 1] & 0xFF)));
	}

	/**
	 * Inverse of readShort; the casts keep only the low eight bits of each half.
	 */
	public final void writeShort(int index, short value) {
		data[index] = (byte)(value >> 8);
		data[index + 1] = (byte)(value);
	}

	/**
	 * The sprite is removed before placeAt, which still reads this object's x, y, width and
	 * height, and data[0] (the recorded launcher id or -1) becomes the new creature's code. The
	 * spawned creature then gets a script with codes 0 and 20 over itself and the anchor sprite,
	 * with {0, -1} as the first parameter and null as the second.
	 */
	private void attack() {
		GameMain.instance.levelScreen.removeSprite(this);
		Entity target = placeAt(this, data[0]);
		// create script parameters
		byte[] frames = {0, 20};
		boolean[] pauses = new boolean[2];
		Entity[] entities = {target, GameMain.instance.levelScreen.anchorSprite};
		Object[] parameters = new Object[2];
		parameters[0] = new byte[]{0, -1};
		target.setActions(new Action[]{new ScriptRunner(entities, frames, parameters, pauses)});
	}

	// helper methods
	public static void spawnSpark(short x, short y, boolean flipped) {
		// Sparks are only made when option 2 is positive; kind 7 gets two data bytes, which update
		// uses as tick counter and period.
		if (GameMain.options[2] > 0) {
			Creature spark = new Creature((short)7, x, y, (byte)100, (byte)0, (byte)0, (byte)2);
			spark.setState((byte)0);
			spark.facingLeft = flipped;
			// generate random velocity and lifetime
			int scaledOffset = Utils.randomInt(11) - 3 + 5;
			spark.velocityX = (byte)(flipped ? scaledOffset : -scaledOffset);
			spark.velocityY = (byte)(Utils.randomInt(7) - 3 - 9);
			// data[1] is the period in update's ++data[0] % data[1] test, so it must be nonzero.
			spark.data[1] = (byte)(Utils.randomInt(2, 5));
			GameMain.instance.levelScreen.replaceSprite(spark);
		}
	}

	/**
	 * Makes a kind 602 block with three data bytes whose centre sits at (x, y): it is shifted half
	 * a tile width right when flipped, left otherwise, and half a tile height up. E.g. a width of
	 * 20 and flipped gives x + 10.
	 */
	public static void spawnBlock(short x, short y, boolean flipped, byte dir) {
		Stage screen = GameMain.instance.levelScreen;
		short tileSize = screen.getTileWidth((short)602, (short)dir);
		short tileHeight = screen.getTileHeight((short)602, (short)dir);
		int midAdjust = flipped ? tileSize >> 1 : -(tileSize >> 1);
		Creature stone = new Creature((short)602, (short)(x + midAdjust), (short)(y - (tileHeight >> 1)), (byte)100, (byte)0, (byte)0, (byte)3);
		stone.setState((byte)dir);
		// lifetime, then horizontal and vertical direction signs
		stone.data[0] = 80;
		stone.data[1] = 1;
		stone.data[2] = 1;
		GameMain.instance.levelScreen.replaceSprite(stone);
	}

	/**
	 * Dust of kind 5 has no data array. velocityY is 15 minus velocityX, so before the sign flips
	 * the two add up to 15; e.g. 4 gives (4, 11), and with left and up both set it becomes (-4,
	 * -11).
	 */
	private static void spawnBurst(short x, short y, boolean left, boolean up) {
		if (GameMain.options[2] > 0) {
			Creature dust = new Creature((short)5, x, y, (byte)100, (byte)0, (byte) 0, (byte)0);
			dust.setState((byte)Utils.randomInt(2));
			// generate random velocities
			dust.velocityX = (byte)Utils.randomInt(16);
			dust.velocityY = (byte)(15 - dust.velocityX);
			if (left) { dust.velocityX = (byte)-dust.velocityX; }
			if (up) { dust.velocityY = (byte)-dust.velocityY; }
			GameMain.instance.levelScreen.replaceSprite(dust);
		}
	}

	/**
	 * Centres a kind 601 tile on other: x = other.x + (other.width - tile width) / 2 by a right
	 * shift; e.g. width 40 and tile 20 give other.x + 10.
	 */
	public static Creature placeAt(Entity other, byte code) {
		Stage screen = GameMain.instance.levelScreen;
		return spawnPlaced((short)(other.x + ((other.width - screen.getTileWidth((short)601, (short)0)) >> 1)),
				(short)(other.y + ((other.height - screen.getTileHeight((short)601, (short)0)) >> 1)), code);
	}

	/**
	 * Shakes the screen, vibrates, and throws four dust bursts from the tile centre, one per pair
	 * of horizontal and vertical signs. It then places a kind 601 creature whose data[0] holds
	 * code; -1 is passed where no sprite id is linked.
	 */
	private static Creature spawnPlaced(short x, short y, byte code) {
		Stage screen = GameMain.instance.levelScreen;
		screen.startShake();
		GameMain.vibrate();
		short trapWidth = screen.getTileWidth((short)601, (short)0);
		short trapHeight = screen.getTileHeight((short)601, (short)0);
		short cx = (short)(x + (trapWidth >> 1));
		short cy = (short)(y + (trapHeight >> 1));
		spawnBurst(cx, cy, false, false);
		spawnBurst(cx, cy, false, true);
		spawnBurst(cx, cy, true, false);
		spawnBurst(cx, cy, true, true);
		Creature trap = new Creature((short)601, x, y, (byte)100, (byte)0, (byte)0, (byte)1);
		trap.setState((byte)0);
		trap.data[0] = code;
		GameMain.instance.levelScreen.replaceSprite(trap);

		return trap;
	}

	/**
	 * Kind 8 with one data byte, which update uses as a 40-tick lifetime. xVel is randomInt(11) -
	 * 8 and is negated unless left; velocityY is randomInt(5) - 15.
	 */
	public static void spawnRing(short x, short y, byte state, boolean left) {
		if (GameMain.options[2] > 0) {
			Creature ring = new Creature((short)8, x, y, (byte)100, (byte)0, (byte) 0, (byte)1);
			ring.setState(state);
			// generate random velocity
			int xVel = Utils.randomInt(11) - 8;
			ring.velocityX = (byte)(left ? xVel : -xVel);
			ring.velocityY = (byte)(Utils.randomInt(5) - 15);
			GameMain.instance.levelScreen.replaceSprite(ring);
		}
	}

	public static void spawnBeacon(short x, short y, boolean left) {
		Creature beacon = new Creature((short)9, x, y, (byte)100, (byte)0, (byte) 0, (byte)1);
		beacon.facingLeft = left;
		// set states by direction
		beacon.setState(left ? (byte)1 : (byte)2);
		beacon.facingLeft = true;
		GameMain.instance.levelScreen.replaceSprite(beacon);
	}

	/**
	 * Counts above 2 are shifted down by three, so 0..2 and 3..5 share entries; e.g. 4 maps to
	 * index 1 and returns 15. Any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static byte lookupLimit(byte count) { return LIMIT_TABLE[(count > 2 ? count - 3 : count)]; }

	/**
	 * Kind 600 with two data bytes: data[0] is the 25-tick lifetime counted in update, and data[1]
	 * = threads is the id that onCollide ignores. Only states below 6 get collision, pushing and
	 * physics; spawnTrap uses state 8, which update removes once its animation ends.
	 */
	public static void spawnPickup(short x, short y, byte state, boolean left, byte threads) {
		Creature object = new Creature((short)600, x, y, (byte)100, (byte)0, (byte) 0, (byte)2);
		object.setState(state);
		object.facingLeft = left;
		object.data[1] = threads;
		if (state < 6) {
			object.collidable = true;
			object.pushable = true;
			object.physics = true;
		}
		GameMain.instance.levelScreen.replaceSprite(object);
	}

	private static void spawnTrap(short x, short y, boolean flipped) {
		spawnPickup(x, y, (byte)8, flipped, (byte)0);
	}

	/**
	 * Turns off collision, pushing and physics, switches to state 6, puts x at the given edge
	 * (shifted left by width when facing left) and raises the creature by half its height. The
	 * priority comes from spawnCounter, which wraps from 101 back to 50.
	 */
	private void resetPosition(short x) {
		collidable = false;
		pushable = false;
		physics = false;
		setState((byte)6);
		this.x = (short)(x - (facingLeft ? width : 0));
		y -= (height >> 1);
		setPriority(spawnCounter);
		if (++spawnCounter > 100) { spawnCounter = 50; }
	}

	/**
	 * A data[1] of 0..15 is kept and 0 is returned; any other value, negative or 16 and above, is
	 * cleared and 15 is returned; e.g. 20 gives 15 and leaves data[1] at 0.
	 */
	public final byte consumeAmmo() {
		byte ammo = data[1];
		if (ammo < 16 && ammo >= 0) { return 0; }
		data[1] = 0;
		return (byte)15;
	}

	/**
	 * Any state other than 1 becomes 1, and 1 becomes 0. The creature whose id is in data[2] gets
	 * flag 3 + data[3] set when the new state is 1; the kind 552 handler checks flags 3..7 of that
	 * creature, so data[3] needs to be 0..4.
	 */
	private void toggleLinked() {
		setState(actionState == 1 ? (byte)0 : (byte)1);
		((Creature)GameMain.instance.levelScreen.getSpriteById(data[2])).setFlag(3 + data[3], actionState == 1);
	}

	/**
	 * data[ofs] must hold a sprite id for the level screen.
	 */
	public final Entity getLinked(int ofs) { return GameMain.instance.levelScreen.getSpriteById(data[ofs]); }

	/** Spawns an unlinked placed block here and removes this sprite */
	private void removeSelf() {
		placeAt(this, (byte)-1);
		GameMain.instance.levelScreen.removeSprite(this);
	}

	/**
	 * Post-increment: returns the old data[2] and stores one more, wrapping from 127 to -128.
	 */
	public final byte nextIndex() { return data[2]++; }

	/**
	 * data[2] and data[3] hold the ids of the left and right lifts. State 3 disables both;
	 * otherwise the lift on the facing side is enabled and the other disabled, and only the
	 * enabled lift gets the state, and only if it is in group 340. setFlags also ignores anything
	 * outside that group.
	 */
	public final void applyDirection(boolean left, byte state) {
		Entity liftLeft = GameMain.instance.levelScreen.getSpriteById(data[2]);
		Entity liftRight = GameMain.instance.levelScreen.getSpriteById(data[3]);
		if (state == 3) {
			setFlags(liftRight, false);
			setFlags(liftLeft, false);
			return;
		}
		setFlags(liftRight, left);
		setFlags(liftLeft, !left);
		if (left) {
			if (GameMain.isGroupThreeForty(liftRight.kind)) { liftRight.setState(state); }
		} else if (GameMain.isGroupThreeForty(liftLeft.kind)) { liftLeft.setState(state); }
	}

	/** Toggle collision of a lift entity */
	private static void setFlags(Entity entity, boolean value) {
		if (GameMain.isGroupThreeForty(entity.kind)) {
			entity.collidable = value;
			entity.drawn = value;
		}
	}

	/**
	 * Flag 6 pauses the countdown. When data[4] reaches zero it is reloaded with 30 and the state
	 * switches; e.g. data[4] = 1 counts to 0 and switches at once.
	 */
	private void tickTimer(byte nextState) {
		// count down unless flag 6 is set, then switch state and restart the timer
		if (!isFlagSet(6)) {
			int count = data[4] - 1;
			if (count == 0) {
				data[4] = 30;
				setState((byte)nextState);
				return;
			}
			data[4] = (byte)count;
		}
	}

	public Creature(short kind, short x, short y, byte priority, byte id, byte minLevel, byte size) {
		super(GameMain.instance.levelScreen, kind, x, y, priority, id, minLevel);
		// allocate the data array only when a size is given
		if (size > 0) { data =  new byte[size]; }
	}

	public final void initialize() {
		// The superclass runs first, then the per-kind flags are set on top. Kind 9 adds collision
		// and pushing to kind 8's set, and 603 adds collision to kind 7's.
		super.initialize();
		switch (kind) {
			case 5:
				physics = true;
				return;
			case 9:
				collidable = true;
				pushable = true;
				// fall through
			case 8:
				physics = true;
				hasGravity = true;
				hasFriction = true;
				solid = true;
				hittable = true;
				disposable = true;
				return;
			case 600:
			case 602:
				solid = true;
				hittable = true;
				disposable = true;
				return;
			case 601:
				collidable = true;
				solid = true;
				hittable = true;
				disposable = true;
				return;
			case 603:
				collidable = true;
				// fall through
			case 7:
				hasGravity = true;
				solid = true;
				hittable = true;
				disposable = true;
				physics = true;
				return;
			default:
				return;
		}
	}

	public final void setState(byte state) {
		// In group 100, side 0 blocks only in state 0 and side 1 blocks in every state except 1.
		if (GameMain.isGroupHundred(kind)) {
			super.setState(state);
			sideBlocking[0] = state == 0;
			sideBlocking[1] = state != 1;
			return;
		}
		if (GameMain.isGroupFiftyFive(kind)) {
			// states 1 and 2 only start a barrage and keep the current state
			if (state == 1) {
				data[13] = 4;
				setFlag(11, true);
				return;
			}
			if (state == 2) {
				setFlag(12, true);
				data[13] = 4;
				velocityY = 1;
				collidable = true;
				return;
			}
			super.setState(state);
			return;
		}
		// All other kinds store the state first and then apply extras. Kind 300 restarts its
		// toggle counter and shows state 1 and hides state 0; kind 350 clears its message count in
		// states 0 and 1 and updates its lifts; 602 restarts its 80-tick lifetime.
		super.setState(state);
		switch (kind) {
			case 300:
				data[0] = 0;
				if (state == 0) {
					pushable = false;
					collidable = false;
					drawn = false;
				} else if (state == 1) {
					pushable = true;
					collidable = true;
					drawn = true;
				}
				return;
			case 350:
				if (state == 0 || state == 1) { data[7] = 0; }
				applyDirection(facingLeft, state);
				break;
			case 602:
				data[0] = 80;
				return;
			default:
				break;
		}
	}

	protected final void onRelease() {}

	protected final void update() {
		Stage screen = GameMain.instance.levelScreen;
		final byte state = actionState;

		// The else-if chain means a kind matching several groups gets only the first matching
		// branch.
		if (GameMain.isGroupTwoHundred(kind)) {
			if (animFinished) {
				// State 3 runs into state 2 when its animation ends, and a finished state 2 calls
				// attack, which removes this sprite.
				if (state == 3) {
					setState((byte)2);
				} else if (state == 2) {
					attack();
				}
			}
			// remove when outside the world
			if (!Utils.overlaps(x, y, width, height, (short)0, (short)0, screen.worldWidth, screen.worldHeight)) {
				screen.removeSprite(this);
				screen.setSelected(screen.anchorSprite);
			}
		} else if (GameMain.isGroupHundred(kind)) {
			if (animFinished && state == 2) { setState((byte)1); }
		} else if (GameMain.isGroupOneFifty(kind)) {
			// data[0] counts the grab cycles left, data[1] is the target fighter's id and data[2]
			// is set to 1 by message 50. While cycles remain and the living target is in a grapple
			// state with its animation done, the grab restarts and one cycle is used; at zero
			// cycles data[2] is cleared.
			byte cycles = data[0];
			byte chance = data[2];
			if (chance != 0) {
				if (cycles > 0) {
					byte targetId = data[1];
					Fighter target = (Fighter)GameMain.instance.levelScreen.getSpriteById(targetId);
					boolean abort = !target.isDead() && Fighter.isGrappleCode(target.actionState) && target.animFinished;
					if (abort && cycles != 0) {
						setState((byte)1);
						target.setActions(new Action[]{target.makeGrab(this)});
						data[0] = (byte)(cycles - 1);
					}
				} else { data[2] = 0; }
			}
			if (animFinished && state == 1) { setState((byte)0); }
		} else if (GameMain.isGroupNinetyThree(kind)) {
			if (state == 1 && animFinished) { screen.removeSprite(this); }
		} else if (GameMain.isGroupFifty(kind)) {
			if (animFinished) {
				switch (state) {
					case 1:
						setState((byte)0);
						break;
					case 3:
						setState((byte)2);
						break;
				}
			}
		} else if (GameMain.isGroupFiftyFive(kind)) {
			// With flag 11, the counter set to 4 by setState goes 5, 6, …: every third tick adds a
			// pair of traps 26 above y at the left edge and at x + width - 15, every fourth tick
			// adds a placed block shifted up-left by half the size, and every sixth adds one at x.
			// At 6 both the third- and sixth-tick rules fire.
			if (isFlagSet(11)) {
				int counter = data[13] + 1;
				if (counter % 3 == 0) {
					spawnTrap(x, (short)(y - 26), false);
					spawnTrap((short)(x + width - 15), (short)(y - 26), true);
				}
				if (counter % 4 == 0) { spawnPlaced((short)(x - (width >> 1)), (short)(y - (height >> 1)), (byte)-1); }
				if (counter % 6 == 0) { spawnPlaced(x, (short)(y - (height >> 1)), (byte)-1); }
				data[13] = (byte)counter;
			} else if (isFlagSet(12)) {
				// With flag 12, traps spawn 26 below y every sixth tick, and every fourteenth tick
				// adds a pair at random heights between y + 26 and y - 26 + height.
				int counter = data[13] + 1;
				if (counter % 6 == 0) {
					spawnTrap(x, (short)(y + 26), false);
					spawnTrap((short)(x + width - 15), (short)(y + 26), true);
				}
				if (counter % 14 == 0) {
					spawnTrap(x, (short)Utils.randomInt(y + 26, y - 26 + height), false);
					spawnTrap((short)(x + width - 15), (short)Utils.randomInt(y + 26, y - 26 + height), true);
				}
				data[13] = (byte)counter;
			}
		} else if (GameMain.isGroupFourFifty459(kind)) {
			if (animFinished && state == 1) { removeSelf(); }
		} else {
			switch (kind) {
				case 2: {
					Fighter hero = (Fighter)screen.anchorSprite;
					byte leadCode = hero.actionState;
					// Only visible while the anchor fighter is in one of these airborne or knocked
					// states.
					drawn = (leadCode == Fighter.JUMP || leadCode == Fighter.JUMP_KICK || leadCode == Fighter.KNOCKED || leadCode == 93);
					if (drawn) {
						// find the nearest obstacle top below the anchor
						short offset = 32767;
						short aimX = hero.getAimX();
						short bottom = (short)(hero.y + hero.height);
						int length = hero.stage.obstacles.length;
						for (short i = 0; i < length; i++) {
							short[] obstacle = hero.stage.obstacles[i];
							short gap;
							if (aimX >= obstacle[1] && aimX <= obstacle[2] && (gap = (short)(obstacle[0] - bottom)) >= 0 && gap < offset) {
								offset = gap;
							}
						}
						setState(offset < 0 ? (byte)0 : (byte)1);
						x = (short)(hero.x + Math.abs((hero.width - width) >> 1));
						// Puts this sprite's bottom on the obstacle top; e.g. hero.y 100, height
						// 50 and gap 30 put its bottom at 180.
						y = (short)(hero.y + hero.height + offset - height);
						return;
					}
					break;
				}
				case 7:
					// data[0] counts ticks and data[1] is the period. On each hit a new period
					// from randomInt(10, 20) is drawn and the state steps 0, 1, 2, with removal
					// after state 2.
					if (++data[0] % data[1] == 0) {
						data[0] = 0;
						data[1] = (byte)Utils.randomInt(10, 20);
						switch (state) {
							case 0:
								setState((byte)1);
								break;
							case 1:
								setState((byte)2);
								break;
							case 2:
								screen.removeSprite(this);
								break;
						}
					}
					break;
				case 5:
				case 601:
					if (animFinished) { screen.removeSprite(this); }
					break;
				case 8:
					// Lives 40 ticks, and every fifth tick while moving sideways it picks a random
					// state.
					if (++data[0] == 40) {
						screen.removeSprite(this);
						return;
					}
					if (data[0] % 5 == 0 && velocityX != 0) { setState((byte)(Utils.randomInt(4))); }
					break;
				case 9:
					// After 25 ticks removeSelf puts a placed block where it was.
					if (++data[0] == 25) {
						removeSelf();
						return;
					}
					break;
				case 300: {
					// Until flag 2 is set, the state toggles every data[3] ticks, so data[3] must
					// be nonzero. data[1] counts up only while it is non-negative.
					if (!isFlagSet(2) && ++data[0] % data[3] == 0) {
						data[0] = 0;
						setState((byte)(1 - state));
					}
					byte frame = data[1];
					if (frame >= 0) { data[1] = (byte)(frame + 1); }
					break;
				}
				case 350:
					switch (state) {
						case 0:
							// In state 0 data[4] counts down from 50; at zero the message count is
							// cleared and, unless flag 5 is set, the creature steps width - 4
							// pixels in its facing direction and updates its lifts.
							if (!isFlagSet(6)) {
								if (--data[4] == 0) {
									data[4] = 50;
									data[7] = 0;
									if (!isFlagSet(5)) {
										x += (facingLeft ? (-width + 4) : (width - 4));
										refreshFacing();
										applyDirection(facingLeft, actionState);
									}
								}
							}
							break;
						case 1:
							tickTimer((byte)0);
							break;
						case 2:
							tickTimer((byte)1);
							break;
					}
					// Flag 6 is cleared after every update, so a lift has to keep sending message
					// 50 to keep the timers paused.
					setFlag(6, false);
					break;
				case 550:
					if (++data[0] == 25) {
						data[0] = 0;
						// These locals hide the fields; the bullet starts at the aim point and
						// moves down at speed 2.
						short x = getAimX();
						short y = getAimY();
						if (GameMain.options[2] > 0) {
							Creature bullet = new Creature((short)603, x, y, (byte)100, (byte)0, (byte) 0, (byte)1);
							bullet.setState((byte)0);
							bullet.velocityY = 2;
							GameMain.instance.levelScreen.replaceSprite(bullet);
						}
					}
					break;
				case 600:
					// States 3..5 go back to 0..2 when their animation ends. State 6 turns into
					// state 7, with x shifted by the width difference when facing left and 18
					// pixels down, and states 7 and 8 are removed.
					if (animFinished) {
						switch (state) {
							case 3:
							case 4:
							case 5:
								setState((byte)(state - 3));
								break;
							case 6:
								x += (facingLeft ? width - getWidth((byte)7) : 0);
								y += 18;
								setState((byte)7);
								setPriority((byte)0);
								break;
							case 7:
							case 8:
								screen.removeSprite(this);
								break;
						}
					}
					// The 25-tick lifetime applies in every state.
					if (++data[0] == 25) {
						screen.removeSprite(this);
						return;
					}
					break;
				case 602: {
					if (--data[0] == 0) {
						screen.removeSprite(this);
						return;
					}
					int direction;
					// slow down, then reverse the direction when stopped
					if (velocityX != 0) {
						velocityX += (velocityX < 0 ? 1 : -1);
					} else {
						direction = -data[1];
						velocityX = (byte)(getSpeedX(state) * direction);
						data[1] = (byte)direction;
					}
					if (velocityY != 0) {
						velocityY += (velocityY < 0 ? 1 : -1);
					} else {
						direction = -data[2];
						velocityY = (byte)(getSpeedY(state) * direction);
						data[2] = (byte)direction;
					}
					break;
				}
				case 603:
					if (++data[0] == 25) {
						screen.removeSprite(this);
						return;
					}
					break;
			}
		}
	}

	public final void onMessage(byte message, Entity other, Object parameter) {
		Stage screen = GameMain.instance.levelScreen;
		Action[] actions = null;
		final byte state = actionState;
		if (GameMain.isGroupTwoHundred(kind)) {
			if (GameMain.isGroupTwoFifty(kind)) {
				// The sender's id is kept in data[0], with id 0 stored as -1, so onCollide does
				// not skip the sender and attack passes it as the placed creature's code.
				if (waiting && message == 50) {
					facingLeft = other.facingLeft;
					setState((byte)3);
					waiting = false;
					engaged = false;
					data[0] = (other.id == 0 ? (byte)-1 : other.id);
				} else if (message == 0 || message == 1) {
					// A landing uses obstacle[2] when moving right and obstacle[1] otherwise, and
					// centres the creature on that x before clearing obstacleIndex.
					short[] target = screen.obstacles[obstacleIndex];
					int offset = target[velocityX > 0 ? 2 : 1];
					setState((byte)1);
					// center on the obstacle edge
					x = (short)(offset - (width >> 1));
					obstacleIndex = Short.MIN_VALUE;
					screen.setSelected(this);
				} else if (message == 3) { attack(); }
			}
		} else if (GameMain.isGroupFiveTen(kind)) {
			switch (message) {
				case 3:
					// The placed replacement records the anchor sprite's id as its code.
					placeAt(this, screen.anchorSprite.id);
					screen.removeSprite(this);
					return;
				case 50:
					physics = true;
					hasGravity = true;
					break;
			}
		} else if (GameMain.isGroupHundred(kind)) {
			// update returns state 2 to state 1 once its animation ends.
			if (!engaged && message == 50 && state == 0) {
				setState((byte)2);
				collidable = false;
				pushable = false;
			}
		} else if (GameMain.isGroupFiveHundred(kind)) {
			if (message == 50 && state == 0) {
				setState((byte)1);
				collidable = false;
				placeAt(this, (byte)-1);
			}
		} else if (GameMain.isGroupOneFifty(kind)) {
			if (message == 50 && state == 0) {
				// data[1] holds the fighter's id; the grab starts, one cycle is used and data[2]
				// turns on the cycle logic in update. Message 60 resets the cycles and the link.
				Fighter fighter = (Fighter)GameMain.instance.levelScreen.getSpriteById(data[1]);
				setState((byte)1);
				fighter.setActions(new Action[]{fighter.makeGrab(this)});
				data[0] = (byte)(data[0] - 1);
				data[2] = 1;
			} else if (message == 60) {
				setState((byte)0);
				data[0] = 0;
				data[1] = -1;
			}
		} else if (GameMain.isGroupFourEleven(kind)) {
			switch (message) {
				case 50:
					setState((byte)1);
					engaged = true;
					highlighted = false;
					break;
				case 51: {
					// A positive data[5] names a script to enqueue.
					byte id = data[5];
					if (id > 0) {
						actions = ScriptRunner.getScript(id);
						screen.placeholder.enqueue(actions);
					}
					break;
				}
			}
		} else if (GameMain.isGroupNinetyThree(kind)) {
			switch (message) {
				case 50:
					// Becomes touchable; onCollide then moves it to state 1 and update removes it.
					collidable = true;
					drawn = true;
					break;
			}
		} else if (GameMain.isGroupFifty(kind)) {
			if (message == 50 && state == 0) {
				setState((byte)3);
			}
		} else if (GameMain.isGroupFiftyFive(kind)) {
			if (message == 50) {
				// data[4] selects the path. A message from the sprite whose id is data[9] (path 0)
				// or data[8] (path 1) is passed on to data[6] or data[5]; any other sender queues
				// script code 54 with this creature as its parameter.
				int path = data[4];
				if (path == 0 && other.id == data[9]) {
					screen.getSpriteById(data[6]).onMessage((byte)50, this, null);
					return;
				}
				if (path == 1 && other.id == data[8]) {
					screen.getSpriteById(data[5]).onMessage((byte)50, this, null);
					return;
				}
				Action[] follow = {new ScriptRunner(new Entity[]{this}, new byte[]{54}, new Object[]{this}, new boolean[1])};
				screen.placeholder.enqueue(follow);
			}
		} else if (kind == 422) {
			switch (message) {
				case 50: {
					// Each message 50 raises the state by one up to 3, and any message 50 that
					// finds or leaves it at 3 forwards 50 to data[0].
					if (state < 3) { setState((byte)(state + 1)); }
					if (actionState == 3) {
						Entity target;
						target = screen.getSpriteById(data[0]);
						target.onMessage((byte)50, this, null);
						target.engaged = false;
						highlighted = false;
					}
					break;
				}
			}
		} else if (GameMain.isGroupFourTwenty(kind)) {
			// Runs for every message value, since the message is not checked here.
			Entity target;
			target = screen.getSpriteById(data[0]);
			target.onMessage((byte)50, this, null);
			target.engaged = false;
			engaged = true;
			highlighted = false;
			setState((byte)1);
		} else if (GameMain.isGroupFourHundred(kind)) {
			if (message == 50) {
				screen.getSpriteById(data[0]).onMessage((byte)50, this, null);
				engaged = true;
				highlighted = false;
			} else if (message == 51) {
				byte id = data[1];
				if (id > 0) {
					actions = ScriptRunner.getScript(id);
					screen.placeholder.enqueue(actions);
				}
			}
		} else switch (kind) {
			case 5:
				switch (message) {
					case 2: {
						// parameter is {obstacle index, column}; column 1 puts this creature's
						// left side on that x, any other column puts its right side there, and the
						// creature then faces away from the wall.
						final short[] info = (short[])parameter;
						short index = info[0];
						boolean leftSide = info[1] == 1;
						facingLeft = !leftSide;
						short wall = screen.obstacles[index][info[1]];
						velocityX = 0;
						velocityY = 0;
						setState((byte)2);
						x = (short)(leftSide ? wall : (wall - width));
						y -= 11;
						break;
					}
					case 3: {
						final short[] others = (short[])parameter;
						velocityX = 0;
						velocityY = 0;
						setState((byte)3);
						// Rests on the obstacle top; message 4 puts its top at obstacle[0]
						// instead.
						y = (short)(screen.obstacles[others[0]][0] - height);
						return;
					}
					case 4: {
						final short[] walls = (short[])parameter;
						velocityX = 0;
						velocityY = 0;
						setState((byte)4);
						y = screen.obstacles[walls[0]][0];
						return;
					}
				}
				break;
			case 7:
				switch (message) {
					case 3:
						velocityX = 0;
						velocityY = 0;
						break;
				}
				break;
			case 8:
				switch (message) {
					case 2:
						velocityX = (byte)-velocityX;
						break;
					case 3:
						// Landing keeps a quarter of the bounce, cut down by integer division: a
						// velocityY of 12 becomes -3, while 3 becomes 0 and stays on the ground.
						// Only an upward result clears obstacleIndex.
						velocityX = (byte)(Utils.randomInt(3) - 1);
						velocityY = (byte)(-velocityY / 4);
						if (velocityY < 0) {
							obstacleIndex = Short.MIN_VALUE;
							return;
						}
						break;
				}
				break;
			case 9:
				switch (message) {
					case 2:
						velocityX = (byte)-velocityX;
						break;
					case 3:
						// Same bounce as kind 8 but keeping a third; e.g. 9 becomes -3.
						velocityY = (byte)(-velocityY / 3);
						if (velocityY < 0) {
							obstacleIndex = Short.MIN_VALUE;
							return;
						}
						break;
				}
				break;
			case 300:
				switch (message) {
					case 50:
						// The first message 50 sets flag 2, which stops update's timed toggling,
						// and forces state 0; later ones toggle the state.
						if (isFlagSet(2)) {
							setState((byte)(1 - actionState));
							return;
						}
						setFlag(2, true);
						setState((byte)0);
						break;
				}
				break;
			case 350: {
				final short id = other.kind;
				if (message == 60) {
					// Message 60 gives state 3, which makes setState disable both lifts.
					setState((byte)3);
				} else if (GameMain.isGroupThreeForty(id)) {
					if (message == 50 && state != 3) {
						// Each message from a group 340 lift pauses the timers for this tick.
						// data[7] counts messages, and on every sixth one the state advances 0 to
						// 1, or 1 to 2; moving to state 2 also forwards 50 to data[0] and queues
						// script data[1] when these are nonzero.
						setFlag(6, true);
						int counter = data[7] + 1;
						if (counter % 6 == 0) {
							if (state == 0) {
								setState((byte)1);
							} else if (state == 1) {
								setState((byte)2);
								byte target = data[0];
								if (target != 0) { GameMain.instance.levelScreen.getSpriteById(target).onMessage((byte)50, this, null); }
								byte id2 = data[1];
								if (id2 != 0) {
									actions = ScriptRunner.getScript(id2);
									screen.placeholder.enqueue(actions);
								}
							}
						} else { data[7] = (byte)counter; }
						break;
					}
				} else if (GameMain.isGroupFourEleven(id)) { setState((byte)3); }
				break;
			}
			case 552:
				switch (message) {
					case 50:
						// Linked sprites data[0] and data[1] (when positive) and this one each
						// toggle and report to the creature in data[2].
						byte id = data[0];
						if (id > 0) { ((Creature)GameMain.instance.levelScreen.getSpriteById(id)).toggleLinked(); }
						id = data[1];
						if (id > 0) { ((Creature)GameMain.instance.levelScreen.getSpriteById(id)).toggleLinked(); }
						toggleLinked();
						Creature caller = (Creature)GameMain.instance.levelScreen.getSpriteById(data[2]);
						boolean complete = true;
						// all five alignment flags must be set
						for (int i = 0; i < 5; i++) { complete &= caller.isFlagSet(3 + i); }
						if (complete) {
							Entity target;
							target = screen.getSpriteById(caller.data[0]);
							target.engaged = false;
							target.onMessage((byte)50, caller, null);
							Entity hero = screen.anchorSprite;
							Entity[] entities = {caller, caller, hero, hero, caller};
							byte[] states = {33, 20, 14, 35, 33};
							Object[] params = new Object[5];
							boolean[] pauses = new boolean[5];
							params[0] = (byte)0;
							params[2] = 10;
							params[4] = (byte)0;
							screen.placeholder.enqueue(new Action[]{new ScriptRunner(entities, states, params, pauses)});
							caller.setState((byte)1);
							caller.engaged = true;
						}
						break;
				}
				break;
			case 600:
				switch (message) {
					case 2: {
						// This local hides the field; it holds {obstacle index, column}, which
						// picks the wall x.
						final short[] data = (short[])parameter;
						final short index = data[0];
						final short orientation = data[1];
						resetPosition(screen.obstacles[index][orientation]);
						break;
					}
				}
				break;
		}
	}

	protected final byte onCollide(Entity other) {
		Stage screen = GameMain.instance.levelScreen;
		Action[] actions = null;
		final byte state = actionState;
		final short id = other.kind;
		// Returns 1 only for a hero or enemy other than the recorded sender, or for group 100 or
		// 200 sprites; every other path returns 0.
		if (GameMain.isGroupTwoHundred(kind)) {
			// A state 3 sprite hits such an object by attacking; kind 352, and with flag 1 any
			// group 450 or 601 sprite, also triggers attack.
			if (GameMain.isHeroOrEnemyCode(id) && data[0] != other.id || GameMain.isGroupHundred(id) || GameMain.isGroupTwoHundred(id)) {
				if (state == 3) { attack(); }
				return 1;
			}
			if (id == 352) { attack(); }
			else if (isFlagSet(1) && (GameMain.isGroupFourFifty(id) || id == 601)) { attack(); }
		} else if (GameMain.isGroupNinetyThree(kind)) {
			if (state == 0 && id == 0) {
				boolean flag;
				Fighter player = (Fighter)other;
				// Only a living player that is neither defending nor grappling triggers the change
				// to state 1.
				flag = !player.isDead() && !Fighter.isDefenseCode(player.actionState) && !Fighter.isGrappleCode(player.actionState);
				if (flag) {
					highlighted = false;
					collidable = false;
					setState((byte)1);
				}
			}
		} else if (GameMain.isGroupThreeForty(kind)) {
			if (id == 0) {
				boolean flag;
				Fighter player = (Fighter)other;
				flag = !player.isDead() && !Fighter.isDefenseCode(player.actionState) && !Fighter.isGrappleCode(player.actionState);
				if (flag) {
					// only when the player overlaps the inner part of the lift
					flag = this.x + 4 < other.x + other.width && this.x + width - 4 > other.x;
					if (flag) {
						GameMain.instance.levelScreen.getSpriteById(data[0]).onMessage((byte)50, this, null);
					}
				}
			}
		} else if (GameMain.isGroupFourFifty(kind)) {
			if (state == 0 && (id == 600 || id == 601)) {
				// Group 459 animates state 1 and update then removes it; other group 450 kinds are
				// replaced at once.
				if (GameMain.isGroupFourFifty459(kind)) { setState((byte)1); }
				else { removeSelf(); }
			}
			return 0;
		} else switch (kind) {
			case 1: {
				// data[0] chooses the script run on player contact. A player in an action of kind
				// 8, 7 or 3 is stopped, set to its guard or stand state and held; then the script
				// is queued and this sprite is removed.
				int script = data[0];
				if (id == 0) {
					Fighter fighter = (Fighter)other;
					if (!fighter.isDead()) {
						Action action = fighter.currentAction();
						boolean move = action != null && (action.kind == 8 || action.kind == 7 || action.kind == 3);
						if (move) {
							byte standing = fighter.isFleeCode(fighter.actionState) ? fighter.guardState : fighter.standState;
							other.setActions(null);
							other.setState(standing);
							other.setAnimation(other.getAnimation(standing), fighter.obstacleIndex, standing);
							other.held = true;
							other.physics = true;
						}
						switch (script) {
							case 103:
								actions = new Action[]{new ScriptRunner(new Entity[]{fighter, null, GameMain.instance.levelScreen.getSpriteById((byte)38)},
										new byte[]{57, 73, 20},
										new Object[]{null, (byte)1, null}, new boolean[3]),
									new ScriptRunner(new Entity[]{fighter, GameMain.instance.levelScreen.getSpriteById((byte)38)},
										new byte[]{61, 0},
										new Object[]{new byte[]{19, 0, 20, 0}, new byte[]{1, -2}},
										new boolean[2], true, (byte)0),
									new ScriptRunner(new Entity[]{null, fighter}, new byte[]{73, 65},
										new Object[]{(byte)0, new byte[]{31, 87, 32, 88, 33, 34, 35, 36}},
										new boolean[2], true, (byte)9)};
								break;
							case 104: {
								Fighter boss = (Fighter)GameMain.instance.levelScreen.getSpriteById((byte)83);
								actions = new Action[]{new ScriptRunner(new Entity[]{fighter, null}, new byte[]{57, 73},
									new Object[]{null, (byte)1}, new boolean[2]),
									fighter.makeStrike(GameMain.instance.levelScreen.getSpriteById((byte)93)),
									new ScriptRunner(new Entity[]{fighter, fighter, fighter}, new byte[]{0, 8, 0},
										new Object[]{new byte[]{30, -2}, boss, new byte[]{fighter.standState, -2}},
										new boolean[3]),
									new ScriptRunner(new Entity[]{fighter}, new byte[]{61},
											new Object[]{new byte[]{24, 30, 25, 21, 26, 30, 27, 21, 28, 30, 29, 21,
											30, 21, 31, 30, 32, 30, 33, 30, 34, 30, 35, 30, 36, 0, 37, 0, 38, 21}},
										new boolean[1], true, (byte)0), boss.makeRoundEnd(true)};
								break;
							}
							case 105:
								// Health is set to zero before the script with code 11 is queued.
								fighter.setHealth((short)0);
								actions = new Action[]{new ScriptRunner(new Entity[]{fighter}, new byte[]{11}, new Object[1], new boolean[1],
										false, (byte)-1)};
								break;
							case 109: {
								Entity asher = GameMain.instance.levelScreen.getSpriteById((byte)30);
								actions = new Action[]{new ScriptRunner(new Entity[]{fighter, null, asher, asher, asher, null},
									new byte[]{57, 33, 20, 14, 0, 14},
									new Object[]{null, (byte)1, null, 10, new byte[]{1, -2}, 10}, new boolean[6],
									false, (byte)-1),
									new ScriptRunner(new Entity[]{fighter}, new byte[]{61}, new Object[]{new byte[]{44, 20}},
										new boolean[1], true, (byte)0),
									new ScriptRunner(new Entity[]{fighter}, new byte[]{71},
										new Object[]{new byte[]{30, 50, 51}}, new boolean[1], true, (byte)10),
									new ScriptRunner(new Entity[]{fighter}, new byte[]{72},
										new Object[]{new byte[]{52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63}},
										new boolean[1], true, (byte)10)};
								break;
							}
							case 111:
								actions = new Action[]{new ScriptRunner(new Entity[]{fighter, fighter, fighter, fighter}, new byte[]{57, 0, 8, 0},
										new Object[]{null, new byte[]{30, -2}, GameMain.instance.levelScreen.getSpriteById((byte)72), new byte[]{fighter.standState, -2}}, new boolean[4]),
										fighter.makeStrike(GameMain.instance.levelScreen.getSpriteById((byte)72)),
										new ScriptRunner(new Entity[]{fighter}, new byte[]{77}, new Object[]{new byte[]{70, 71}},
												new boolean[1], false, (byte)-1)};
								break;
							default:
								// Scripts without a case here come from the shared table.
								actions = ScriptRunner.getScript((byte)script);
								break;
						}
						GameMain.instance.levelScreen.placeholder.enqueue(actions);
						GameMain.instance.levelScreen.removeSprite(this);
					}
				} else if (GameMain.isGroupFiftyFive(id)) {
					switch (script) {
						case 105:
							actions = new Action[]{new ScriptRunner(new Entity[]{other}, new byte[]{11}, new Object[1], new boolean[1],
									false, (byte)-1)};
							break;
					}
					GameMain.instance.levelScreen.placeholder.enqueue(actions);
					GameMain.instance.levelScreen.removeSprite(this);
				}
				break;
			}
			case 5:
				// Dust is removed on touching a hero, an enemy, a group 450 sprite or a 601
				// sprite.
				if (GameMain.isHeroOrEnemyCode(id) || GameMain.isGroupFourFifty(id) || id == 601) {
					screen.removeSprite(this);
				}
				break;
			case 9:
				if (GameMain.isEnemyCode(id)) {
					boolean melee;
					Fighter player2 = (Fighter)other;
					// A living enemy that is not defending consumes it, leaving a placed block.
					melee = !player2.isDead() && !Fighter.isDefenseCode(other.actionState);
					if (melee) { removeSelf(); }
				} else if (GameMain.isGroupTwoHundred(id)) {
					// A creature already at rest on a group 200 sprite stops and drops collision.
					if (velocityY == 0) {
						velocityX = 0;
						physics = false;
						collidable = false;
						return 0;
					}
					short xCenter = getAimX();
					short yCenter = getAimY();
					// Above the other sprite the bounce is halved and reversed, and a creature
					// whose centre is inside it is lifted onto its top. To the side, left means
					// this centre is right of the other's, so only movement toward it is reversed.
					if (xCenter > other.x && xCenter < other.x + other.width) {
						velocityY = (byte)(-velocityY / 2);
						// move on top of the other object when inside it
						if (yCenter > other.y && yCenter < other.y + other.height) {
							y = (short)(other.y - height);
						}
					} else {
						boolean left = xCenter > other.getAimX();
						// reverse direction when moving towards the other object
						if ((velocityX > 0) ^ left) { velocityX = (byte)-velocityX; }
					}
				} else if (id != 352 && id != 600) {
					// Bounces off anything not in this list; kinds 352 and 600 go to the else
					// below and replace this creature with a placed block.
					if (!GameMain.isHeroOrEnemyCode(id) && id != 601 && id != 1 && id != 300 && id != 30
							&& !GameMain.isGroupFourEleven(id) && !GameMain.isGroupFourTwenty(id) && !GameMain.isGroupFourFifty(id)
							&& !GameMain.isGroupFourHundred(id) && !GameMain.isGroupThreeForty399(id) && id != 75 && id != 603
							&& !GameMain.isGroupFiftyFive(id) && !GameMain.isGroupNinetyThree(id)) {
						velocityX = (byte)-velocityX;
					}
				} else {
					removeSelf();
				}
				break;
			case 30:
				if (id == 0) {
					final Fighter target = (Fighter)other;
					if (!target.isDead()) {
						facingLeft = target.facingLeft;
						// Stores the player's stance in data[0], five supplies in data[1..5] and
						// the kill count in data[6], so data needs at least seven bytes; the
						// player keeps this object as its checkpoint after it leaves the screen.
						data[0] = target.stance;
						System.arraycopy(target.supplies, 0, data, 1, 5);
						data[6] = (byte)Fighter.kills;
						target.checkpoint = this;
						screen.removeSprite(this);
					}
				}
				break;
			case 75:
				// Removes kind 603 bullets that touch it.
				if (other.kind == 603) { screen.removeSprite(other); }
				break;
			case 352:
				// Needs overlap with this sprite shrunk by 7 pixels horizontally and 4 vertically,
				// despite the variable names; e.g. x 100 and width 30 give 107..123.
				if (GameMain.isHeroOrEnemyCode(id) && other.actionState != Fighter.JUMP || GameMain.isGroupTwoFifty(id) || id == 601) {
					short sx = other.x;
					int minBase = other.y;
					int minHeight = this.x + 7;
					int maxBase = this.x + width - 7;
					boolean flag = minHeight < sx + other.width && maxBase > sx;
					maxBase = this.y + height - 4;
					boolean flag2 = (this.y + 4 < minBase + other.height && maxBase > minBase);
					if (flag && flag2) {
						collidable = false;
						pushable = false;
						removeSelf();
					}
				}
				break;
			case 600: {
				int otherId = other.id;
				// The sprite whose id is in data[1], and the listed kinds, are ignored.
				if (otherId != data[1] && !(GameMain.isHeroOrEnemyCode(id)) && id != 600 && id != 300 && !GameMain.isGroupNinetyThree(id)
						&& id != 75 && id != 603 && id != 30 && id != 1 && !GameMain.isGroupFourTwenty(id)
						&& !GameMain.isGroupFourEleven(id) && !GameMain.isGroupFiftyFive(id) && !GameMain.isGroupThreeForty399(id)) {
					if (GameMain.isGroupTwoHundred(id)) {
						// Attaches only when it sits below the group 200 sprite's aim y.
						if (this.y > other.getAimY()) {
							int distance = facingLeft ? getWidth((byte)7) : (other.width - getWidth((byte)7));
							resetPosition((short)(other.x + distance));
						}
						return 0;
					} else if (GameMain.isGroupFourFifty(id) || id == 601 || id == 9) {
						screen.removeSprite(this);
					} else {
						// Attaches at the other's x plus state 7's width when facing left, or plus
						// its width minus state 7's width otherwise; resetPosition then takes this
						// sprite's width off the facing-left case.
						int distance = facingLeft ? getWidth((byte)7) : (other.width - getWidth((byte)7));
						resetPosition((short)(other.x + distance));
					}
				} else { return 0; }
				break;
			}
		}
		return 0;
	}

	protected final byte onContact(Entity other) {
		final short id = other.kind;
		if (GameMain.isGroupTwoHundred(kind) && GameMain.isHeroOrEnemyCode(id)) {
			final byte phase = other.actionState;
			// A kick or a defensive state sends it flying along the other's horizontal velocity,
			// with the other's id recorded as in onMessage.
			if (phase == Fighter.KICK || Fighter.isDefenseCode(phase)) {
				facingLeft = other.velocityX < 0;
				setState((byte)3);
				waiting = false;
				data[0] = (other.id == 0 ? (byte)-1 : other.id);
			}
		}
		return 1;
	}

	protected final byte getSpeedX(byte phase) {
		// Group 200 moves at 12 in state 3 and otherwise at the size of its own velocity;
		// particles return their own velocity, and a negative phase for kind 600 would throw.
		if (GameMain.isGroupTwoHundred(kind)) {
			if (phase == 3) { return 12; }
			return (byte)Math.abs(velocityX);
		}
		switch (kind) {
			case 5:
			case 7:
			case 8:
				return velocityX;
			case 9:
				return 5;
			case 600:
				if (phase <= 2) { return STEP_TABLE[phase]; }
				return 0;
			case 602:
				// Combined with getSpeedY, some phases move diagonally, e.g. phase 8 gives (-4,
				// -4) and phase 10 gives (4, -4); update multiplies these by the stored sign.
				switch (phase) {
					case 5:
					case 8:
					case 11:
					case 13:
						return -4;
					case 6:
					case 10:
					case 12:
					case 15:
						return 4;
				}
				return 0;
		}
		return 0;
	}

	/** Return vertical velocity for movement phase */
	protected final byte getSpeedY(byte phase) {
		if (GameMain.isGroupTwoHundred(kind)) {
			return velocityY;
		}
		if (GameMain.isGroupNinetyThree(kind)) {
			// Group 93 rises at 5 in state 1 and otherwise stays still.
			if (phase == 1) { return -5; }
			return 0;
		}
		switch (kind) {
			case 5:
			case 7:
			case 8:
				return velocityY;
			case 9:
				// Kind 9 always gets a fixed upward speed here.
				return -11;
			case 602:
				switch (phase) {
					case 1:
					case 2:
						return 2;
					case 4:
					case 8:
					case 9:
					case 10:
						return -4;
					case 7:
					case 13:
					case 14:
					case 15:
						return 4;
				}
				return 0;
		}
		return 0;
	}
}
