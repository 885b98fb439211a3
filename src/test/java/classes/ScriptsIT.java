/*
 * Drives the emulated game through Phone in one session, which newGame starts once, so the tests
 * run in name order and each begins where the one before left off. For example, f starts from the
 * credits that e reaches, and g starts from the level 2 that f picks. The tests check a hint that
 * shows while the hero stands in its zone, switch scripts and scenes that fill the text overlay,
 * the end of a level writing to options, and the continue and level-list menus. The helpers read
 * hidden fields through Phone.field and poll the stage with waitFor.
 */
package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hints, scripts and their scenes, the end of a level, and the ways back into the saved levels. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptsIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame();
    }

    /**
     * The game's current hint lines, or null when no hint shows; the tests join them and compare
     * them with tutorialTexts entries.
     */
    private static String[] helpLines() throws Exception {
        return (String[]) Phone.field(GameMain.instance, "helpLines");
    }

    /**
     * Polls until the stage's phase equals the given value and fails after 3000 ms; in these tests
     * phase 1 goes with a hint showing and phase 0 with none.
     */
    private static void awaitPhase(final int phase) throws Exception {
        Phone.waitFor("phase " + phase, new Phone.Condition() {
            public boolean holds() {
                return Phone.stage().phase == phase;
            }
        }, 3000);
    }

    /**
     * Returns null whenever the overlay is disabled, whatever lines the object holds, so a null
     * result means the overlay is closed.
     */
    private static String[] overlay() throws Exception {
        TextOverlay overlay = (TextOverlay) Phone.stage().overlay;
        return overlay.enabled ? (String[]) Phone.field(overlay, "lines") : null;
    }

    @Test
    public void a_aHintShowsWhileTheHeroStandsInItsZone() throws Exception {
        // From the start, 500 ms of walking right brings the hero into the first hint's zone, and
        // 400 ms more carries him out of it.
        Phone.hold(Phone.RIGHT, 500);
        awaitPhase(1);
        assertEquals(GameMain.tutorialTexts[0], Phone.join(helpLines()));
        Phone.hold(Phone.RIGHT, 400);
        awaitPhase(0);
        assertNull(helpLines());
    }

    @Test
    public void b_aSwitchRunsTheScriptItNames() throws Exception {
        // On level 2 the hero is put at x 40, where FIRE works switch 10.
        Phone.playLevel(2);
        Phone.teleport(40);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the script's lines", new Phone.Condition() {
            public boolean holds() throws Exception {
                return overlay() != null;
            }
        }, 3000);
        // actionState 1 shows the switch was thrown, and its script's first page is text 14; each
        // FIRE goes one page on, to text 15 and then to closed.
        assertEquals(1, Phone.stage().getSpriteById((byte) 10).actionState);
        assertEquals(GameMain.tutorialTexts[14], Phone.join(overlay()));
        Phone.press(Phone.FIRE);
        assertEquals(GameMain.tutorialTexts[15], Phone.join(overlay()));
        Phone.press(Phone.FIRE);
        assertNull(overlay());
    }

    @Test
    public void c_aSceneHoldsTheHeroShowsItsLinesAndLetsHimGo() throws Exception {
        Phone.playLevel(6);
        final Stage stage = Phone.stage();
        final Entity door = stage.getSpriteById((byte) 30);
        Phone.teleport(380);
        Phone.hold(Phone.RIGHT, 200);
        // the view goes to the door, which opens
        Phone.waitFor("the door open", new Phone.Condition() {
            public boolean holds() {
                return door.actionState == 1;
            }
        }, 5000);
        assertSame(door, stage.getSelected());
        assertTrue(Phone.hero().frozen);
        Phone.waitFor("the line", new Phone.Condition() {
            public boolean holds() throws Exception {
                return helpLines() != null;
            }
        }, 3000);
        assertEquals(GameMain.tutorialTexts[44], Phone.join(helpLines()));
        // the line goes by itself; the hero is free and the view is his again
        Phone.waitFor("the letter", new Phone.Condition() {
            public boolean holds() throws Exception {
                return overlay() != null;
            }
        }, 3000);
        // Once the line has gone by itself, the hero can move again and has the view; the overlay
        // then holds a single line, text 30.
        assertFalse(Phone.hero().frozen);
        assertSame(Phone.hero(), stage.getSelected());
        assertArrayEquals(new String[] {GameMain.tutorialTexts[30]}, overlay());
        // Three FIRE presses page on to a 12-line page that starts with text 52, and a fourth
        // closes the overlay.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(GameMain.tutorialTexts[52], overlay()[0]);
        assertEquals(12, overlay().length);
        Phone.press(Phone.FIRE);
        assertNull(overlay());
    }

    @Test
    public void d_theEndClearsTheLevelSavesItAndTheNextBriefingFollows() throws Exception {
        Phone.playLevel(0);
        // Walking right from x 980 on level 0 reaches the end; menu mode 1 follows, with
        // options[3] and options[4] both at 1, while after level 7 (test e) options[4] is 7.
        Phone.teleport(980);
        Phone.hold(Phone.RIGHT, 400);
        Phone.awaitMenuMode(1);
        assertEquals(1, GameMain.options[3]);
        assertEquals(1, GameMain.options[4]);
        // Waits 1500 ms before SOFT_LEFT, as test e does too.
        Thread.sleep(1500);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitGame(2);
        assertEquals(Utils.readLines("/en/brief.txt", 0)[4], Phone.join((String[]) Phone.field(GameMain.instance, "pageLines")));
    }

    @Test
    public void e_theLastLevelsSceneEndsTheGameWithTheEpilogueAndTheCredits() throws Exception {
        Phone.playLevel(7);
        Phone.teleport(470);
        // Walking right from x 470 on level 7 starts the scene that takes the hero to the boss,
        // where text 24 shows.
        Phone.hold(Phone.RIGHT, 200);
        Phone.waitFor("the boss's lines", new Phone.Condition() {
            public boolean holds() throws Exception {
                return helpLines() != null && GameMain.tutorialTexts[24].equals(Phone.join(helpLines()));
            }
        }, 8000);
        // the hero walked to the boss
        assertTrue(Phone.hero().x > 600);
        // SOFT_RIGHT is pressed until menuMode leaves 0, and the next asserts expect it to reach
        // mode 1.
        while (GameMain.menuMode == 0) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        assertEquals(1, GameMain.menuMode);
        assertEquals(7, GameMain.options[4]);
        Thread.sleep(1500);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitGame(2);
        String[] brief = Utils.readLines("/en/brief.txt", 0);
        // The epilogue is the second-to-last line of brief.txt; two FIRE presses then lead to game
        // mode 6.
        assertEquals(brief[brief.length - 2], Phone.join((String[]) Phone.field(GameMain.instance, "pageLines")));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.awaitGame(6);
    }

    @Test
    public void f_continueAndTheLevelListStartTheSavedLevels() throws Exception {
        // Begins at the credits left by test e, where FIRE goes back to menu 50.
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(50);
        // continue: the level after the last one cleared
        Phone.choose(0);
        Phone.awaitGame(2);
        // Level 7 matches the 7 that test e left in options[4].
        assertEquals(7, ((Byte) Phone.field(GameMain.instance, "selectedLevel")).byteValue());
        // SOFT_LEFT starts play in game mode 4; SOFT_RIGHT then opens a menu in which two UP
        // presses and FIRE lead back to menu 50, with a pause before each press.
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitGame(4);
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(500);
        Phone.press(Phone.UP);
        Thread.sleep(300);
        Phone.press(Phone.UP);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(50);
        // the list: the eight levels unlocked, then back
        Phone.choose(1);
        Phone.awaitMenu(90);
        String[] levels = (String[]) Phone.menu("levelMenuItems");
        // Nine items: the eight levels and then the way back; item 7 carries level 7's name from
        // texts, and two DOWN steps from the top pick level 2.
        assertEquals(9, levels.length);
        assertEquals(GameMain.texts[GameMain.TEXT_LEVEL_NAME_BASE + 7], levels[7]);
        Phone.step(Phone.DOWN, 90);
        Phone.step(Phone.DOWN, 90);
        Phone.press(Phone.FIRE);
        Phone.awaitGame(2);
        assertEquals(2, ((Byte) Phone.field(GameMain.instance, "selectedLevel")).byteValue());
    }

    @Test
    public void g_commandsWaitAsTheirParametersSayAndKey1SkipsLines() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitGame(4);
        final Stage stage = Phone.stage();
        final Entity door = stage.getSpriteById((byte) 26);
        Phone.teleport(door.x - 40);
        // level 3's vault door: open it, wait for the opening to end, then five ticks, then open
        synchronized (GameMain.instance) {
            // The arrays run in parallel with one slot per command: the entity, the command code,
            // its parameter and a flag. The script goes into the placeholder's queue while the
            // test holds the GameMain.instance lock, like every direct change to the game in these
            // tests.
            stage.placeholder.enqueue(new Action[] {new ScriptRunner(new Entity[] {door, null, door}, new byte[] {0, 14, 0},
                    new Object[] {new byte[] {2, -1}, Integer.valueOf(5), new byte[] {1, -2}}, new boolean[3])});
        }
        Phone.waitFor("the door opening", new Phone.Condition() {
            public boolean holds() {
                return door.actionState == 2;
            }
        }, 1000);
        // After 400 ms the door is still in state 2, because the first command waits for the
        // opening to end before the next one runs.
        Thread.sleep(400);
        assertEquals(2, door.actionState);
        Phone.waitFor("the door open", new Phone.Condition() {
            public boolean holds() {
                // currentAction null means the placeholder's queue has run through the whole
                // script.
                return door.actionState == 1 && stage.placeholder.currentAction() == null;
            }
        }, 2000);
        synchronized (GameMain.instance) {
            // Command 61 with {10, 0, 19, 0} brings up hint text 10; SOFT_LEFT then skips it and
            // leaves no action running.
            stage.placeholder.enqueue(new Action[] {new ScriptRunner(new Entity[] {null}, new byte[] {61},
                    new Object[] {new byte[] {10, 0, 19, 0}}, new boolean[1])});
        }
        awaitPhase(1);
        assertEquals(GameMain.tutorialTexts[10], Phone.join(helpLines()));
        Phone.press(Phone.SOFT_LEFT);
        awaitPhase(0);
        assertNull(helpLines());
        assertNull(stage.placeholder.currentAction());
    }
}
