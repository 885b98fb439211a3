package classes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A script: commands carried out in turn, each on its entity with its parameter. A command that takes time holds
 * the script until it is over; a pause lets a frame pass after its command. A script that releases on its end
 * lets go of the entities it held, and the view goes back to the entity the keys steer.
 *
 * <p>Commands: 0 state {state, -2 go on / -1 until its animation is over / ticks}, 8 walk up to the entity,
 * 11 it is lost: it leaves the stage and the mission fails (for the hero his death tells it), 14 wait ticks, 20 the view goes to it and settles, 33 the view's alignment, 35 control goes back to it,
 * 54 the view follows the entity, 57 hold it, 61 lines in the help bar {text, ticks (0: until a key)...},
 * 65 lines in the help bar, each until a key, 71 lines over the level, each until fire, 72 all the lines over the
 * level until fire, 73 the help bar comes (1) or goes (0), 77 the level's last lines over it, then it is cleared.
 *
 * <p>The level's scripts are read from /levels/N.scripts: a byte count, then for each its byte id, its short length
 * and its body: a byte count of runners, each with its release flag, its byte kind, a byte count of commands and for
 * each the command, the id of its entity (-1 none, -2 the hero), its pause flag, and its parameter: a type byte
 * (0 none, 1 byte, 2 number, 3 bytes after their count, 4 the id of an entity) and the value.
 */
final class ScriptRunner extends Action {
    // the bodies of the level's scripts, by id
    static byte[][] scripts;

    private static final byte WALK_STEP = 3;

    private final Entity[] entities;
    private final byte[] commands;
    private final Object[] params;
    private final boolean[] pauses;
    // the command going on, the frames it has taken, the line it shows
    private int index;
    private int ticks;
    private int line;

    ScriptRunner(Entity[] entities, byte[] commands, Object[] params, boolean[] pauses) {
        this(entities, commands, params, pauses, false, (byte) -1);
    }

    ScriptRunner(Entity[] entities, byte[] commands, Object[] params, boolean[] pauses, boolean releaseOnEnd, byte kind) {
        super(kind, releaseOnEnd);
        this.entities = entities;
        this.commands = commands;
        this.params = params;
        this.pauses = pauses;
    }

    static void loadScripts(byte level) {
        // Ids run 0 to 127; each load replaces the last level's scripts.
        scripts = new byte[128][];
        try {
            // Level 0 reads /levels/1.scripts.
            DataInputStream data = new DataInputStream(ScriptRunner.class.getResourceAsStream("/levels/" + (level + 1) + ".scripts"));
            // A count of 0 or less reads no scripts.
            for (int count = data.readByte(); count > 0; count--) {
                byte id = data.readByte();
                scripts[id] = new byte[data.readShort()];
                data.readFully(scripts[id]);
            }
            data.close();
        } catch (IOException e) {
            // Only the message is kept.
            throw new RuntimeException(e.getMessage());
        }
    }

    // The runners of the script, on the entities of the stage now; null when the level has no such script
    static Action[] getScript(byte id) {
        if (scripts == null || scripts[id] == null) {
            return null;
        }
        try {
            // Built afresh each call, so each runner has its own place and its entities are looked
            // up now.
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(scripts[id]));
            Action[] runners = new Action[data.readByte()];
            for (int r = 0; r < runners.length; r++) {
                boolean releaseOnEnd = data.readBoolean();
                byte kind = data.readByte();
                int count = data.readByte();
                Entity[] entities = new Entity[count];
                byte[] commands = new byte[count];
                Object[] params = new Object[count];
                boolean[] pauses = new boolean[count];
                for (int i = 0; i < count; i++) {
                    commands[i] = data.readByte();
                    entities[i] = entity(data.readByte());
                    pauses[i] = data.readBoolean();
                    // Type 0 leaves the parameter null.
                    switch (data.readByte()) {
                        case 1:
                            params[i] = new Byte(data.readByte());
                            break;
                        case 2:
                            // A number is one byte, from -128 to 127.
                            params[i] = new Integer(data.readByte());
                            break;
                        case 3:
                            byte[] bytes = new byte[data.readByte()];
                            data.readFully(bytes);
                            params[i] = bytes;
                            break;
                        case 4:
                            params[i] = entity(data.readByte());
                            break;
                    }
                }
                runners[r] = new ScriptRunner(entities, commands, params, pauses, releaseOnEnd, kind);
            }
            return runners;
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static Entity entity(byte id) {
        Stage stage = GameMain.instance.levelScreen;
        return id == -1 ? null : id == -2 ? stage.anchorSprite : stage.getSpriteById(id);
    }

    final boolean run() {
        // Runs as many commands as finish this tick, stopping at one that takes time or has a
        // pause.
        while (index < commands.length) {
            if (!perform(commands[index], entities[index], params[index])) {
                return false;
            }
            // Each command starts with its own count and first line.
            ticks = 0;
            line = 0;
            // The pause comes after its command is done.
            if (pauses[index++]) {
                break;
            }
        }
        if (index < commands.length) {
            return false;
        }
        if (releaseOnEnd) {
            // Only the entities commands act on are let go, not those given as parameters.
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null) {
                    entities[i].frozen = false;
                }
            }
            Stage stage = GameMain.instance.levelScreen;
            stage.setSelected(stage.focusSprite);
        }
        return true;
    }

    private static boolean pressed(boolean held, int holdTime) {
        return held && holdTime == 0;
    }

    // Carries the command on for a frame; true once it is over
    private boolean perform(byte command, Entity entity, Object param) {
        Stage stage = GameMain.instance.levelScreen;
        GameView keys = GameMain.view;
        // Fire counts only on the tick it goes down.
        boolean next = pressed(keys.isFireHeld(), keys.getFireHoldTime());
        switch (command) {
            case 0: {
                byte[] change = (byte[]) param;
                if (ticks++ == 0) {
                    entity.setState(change[0]);
                }
                // With {state, 5} the state is set on the first tick and the command is over on
                // the sixth.
                return change[1] == -2 || (change[1] == -1 ? entity.animFinished : ticks > change[1]);
            }
            case 8: {
                // walks up to the entity, side to side
                Entity target = (Entity) param;
                int distance = target.getAimX() - entity.getAimX();
                // Stops at half both widths plus 3: widths 20 and 30 give 28.
                if (Math.abs(distance) <= (entity.width + target.width >> 1) + WALK_STEP) {
                    entity.velocityX = 0;
                    return true;
                }
                entity.facingLeft = distance < 0;
                // Only the speed is set; the state is left as it is.
                entity.velocityX = (byte) (distance < 0 ? -WALK_STEP : WALK_STEP);
                return false;
            }
            case 11:
                entity.disposable = true;
                entity.removed = true;
                // Mode 4 fails the mission, as the round end does when lost.
                GameMain.menuMode = 4;
                return true;
            case 14:
                // With 3, over on the fourth tick.
                return ++ticks > ((Integer) param).intValue();
            case 20:
                if (ticks++ == 0) {
                    stage.setSelected(entity);
                    return false;
                }
                // The first tick only sets the view; it then waits for it to settle.
                return stage.aligned;
            case 33:
                stage.setAlignMode(((Byte) param).byteValue());
                return true;
            case 35:
                // A later release returns the view to this entity.
                stage.focusSprite = entity;
                stage.setSelected(entity);
                entity.frozen = false;
                return true;
            case 54:
                stage.setSelected((Entity) param);
                return true;
            case 57:
                entity.frozen = true;
                // Its queued actions are dropped, so it stays still until let go.
                entity.setActions(null);
                if (entity instanceof Fighter) {
                    entity.setState(((Fighter) entity).standState);
                }
                entity.velocityX = 0;
                return true;
            case 61:
            case 65: {
                byte[] texts = (byte[]) param;
                // Command 61 pairs each text with its ticks; 65 gives texts only.
                int stride = command == 61 ? 2 : 1;
                // Key 1 skips every remaining line; the bar then goes away.
                if (line * stride >= texts.length || pressed(keys.isKey1Held(), keys.getKey1HoldTime())) {
                    GameMain.instance.setHelpText(null, (byte) 0);
                    stage.triggerPhase((byte) 0, true);
                    return true;
                }
                if (ticks++ == 0) {
                    stage.triggerPhase((byte) 1, true);
                    GameMain.instance.setHelpText(GameMain.tutorialTexts[texts[line * stride]], (byte) 0);
                } else if (next || pressed(keys.isKey2Held(), keys.getKey2HoldTime())
                        || stride == 2 && texts[line * 2 + 1] > 0 && ticks > texts[line * 2 + 1]) {
                    // Fire or key 2 moves on; a tick count above 0 also does once passed.
                    line++;
                    ticks = 0;
                }
                return false;
            }
            case 71:
            case 77: {
                byte[] texts = (byte[]) param;
                TextOverlay overlay = (TextOverlay) stage.overlay;
                if (line >= texts.length) {
                    overlay.setEnabled(false);
                    if (command == 77) {
                        // Mode 1 clears the level.
                        GameMain.menuMode = 1;
                    }
                    return true;
                }
                if (ticks++ == 0) {
                    overlay.show(new String[] {GameMain.tutorialTexts[texts[line]]});
                } else if (next) {
                    line++;
                    ticks = 0;
                }
                return false;
            }
            case 72: {
                TextOverlay overlay = (TextOverlay) stage.overlay;
                if (ticks++ == 0) {
                    byte[] texts = (byte[]) param;
                    String[] lines = new String[texts.length];
                    for (int i = 0; i < texts.length; i++) {
                        lines[i] = GameMain.tutorialTexts[texts[i]];
                    }
                    // All lines are shown together and go with one press of fire.
                    overlay.show(lines);
                    return false;
                }
                if (next) {
                    overlay.setEnabled(false);
                    return true;
                }
                return false;
            }
            case 73: {
                byte phase = ((Byte) param).byteValue();
                if (ticks++ == 0) {
                    stage.triggerPhase(phase, true);
                }
                // Waits until the stage's phase reaches the one asked for.
                return stage.phase == phase;
            }
        }
        // Any other command is over at once.
        return true;
    }
}
