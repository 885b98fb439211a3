/*
 * Plays a new game through the running MIDlet, one test per stage, run in name order because each
 * test starts where the one before it ended. It goes from the briefing into level 1, moves the
 * hero up to a door and opens it, and works the pause menu's items. Between the main-menu and quit
 * tests it loads every level file. The pause menu is driven by keys, and its private state,
 * selectedIndex and labels fields are read to know when a key has taken effect. The hero is placed
 * with Phone.teleport, which waits for the view to reach him before the test presses keys.
 */
package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the briefing, the level's world, and the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu(0, false);
    }

    private static void pauseMenuItem(final int item) throws Exception {
        // The right soft key opens the pause menu; its state field reads 1 once it is up.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Byte) Phone.field(Phone.stage().pauseMenu, "state")).byteValue() == 1;
            }
        }, 3000);
        // One DOWN at a time, with a pause so the menu moves before selectedIndex is read again.
        while (((Byte) Phone.field(Phone.stage().pauseMenu, "selectedIndex")).byteValue() != item) {
            Phone.press(Phone.DOWN);
            Thread.sleep(300);
        }
        Phone.press(Phone.FIRE);
    }

    private static void awaitPlay() throws Exception {
        Phone.waitFor("the level again", new Phone.Condition() {
            public boolean holds() {
                // The pause menu is gone, so the level runs again.
                return !Phone.stage().pauseMenuShown;
            }
        }, 3000);
    }

    @Test
    public void a_newGameShowsLevelOnesBriefingPagesThenLoadsIt() throws Exception {
        Phone.choose(2);
        Phone.awaitGame(2);
        // The first page starts with the file's second line, and the second page with its third.
        String[] brief = Utils.readLines("/en/brief.txt", 0);
        assertEquals(brief[1], ((String[]) Phone.field(GameMain.instance, "pageLines"))[0]);
        Phone.press(Phone.FIRE);
        assertEquals(brief[2].substring(0, 10), ((String[]) Phone.field(GameMain.instance, "pageLines"))[0].substring(0, 10));
        Phone.press(Phone.FIRE);
        // The second FIRE leaves the briefing and loads the level; game state 4 is play, and the
        // hero starts at x 24.
        Phone.awaitGame(4);
        assertEquals(10000, ((Integer) Phone.field(GameMain.class, "progressMax")).intValue());
        assertEquals(GameMain.texts[15], GameMain.statusText);
        assertEquals(0, GameMain.options[3]);
        assertEquals(24, Phone.hero().x);
    }

    @Test
    public void b_theViewFollowsTheHeroAndADoorHoldsHimUntilItsSwitchOpensIt() throws Exception {
        Stage stage = Phone.stage();
        Phone.teleport(560);
        // The view has scrolled after him, well past 400.
        assertTrue(stage.scrollX > 400);
        // the door (13) stops him; its switch (12) opens it
        Phone.hold(Phone.RIGHT, 2500);
        // His right edge stops between 691 and 700, where the closed door (actionState 0) blocks
        // him.
        int right = Phone.hero().x + Phone.hero().width;
        assertTrue(right > 690 && right <= 700);
        Entity door = stage.getSpriteById((byte) 13);
        assertEquals(0, door.actionState);
        // Put by the switch, FIRE works it, and the door's actionState turns to 1.
        Phone.teleport(615);
        Thread.sleep(200);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the door to open", new Phone.Condition() {
            public boolean holds() {
                return Phone.stage().getSpriteById((byte) 13).actionState == 1;
            }
        }, 3000);
        Phone.hold(Phone.RIGHT, 1500);
        // With the door open, the same walk takes him past 700.
        assertTrue(Phone.hero().x > 700);
    }

    @Test
    public void c_thePauseMenuResumesAndRestarts() throws Exception {
        Phone.teleport(720);
        Thread.sleep(200);
        // Resume (item 0) must leave him where he was; restart (item 1) puts him back at 24 and
        // closes the door again.
        final int x = Phone.hero().x;
        pauseMenuItem(0);
        awaitPlay();
        assertEquals(x, Phone.hero().x);
        pauseMenuItem(1);
        awaitPlay();
        assertEquals(24, Phone.hero().x);
        assertEquals(0, Phone.stage().getSpriteById((byte) 13).actionState);
    }

    @Test
    public void d_thePauseMenusMainMenuGoesBackToTheMenu() throws Exception {
        // Item 2 of the pause menu leads to the main menu, where the saved progress now makes
        // continue (item 0) the first item.
        pauseMenuItem(2);
        Phone.awaitMenu(50);
        // the progress kept: continue starts level 1
        assertEquals(0, Phone.menuItem());
        Phone.choose(0);
        Phone.awaitGame(2);
        // The left soft key skips the briefing.
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitGame(4);
    }

    @Test
    public void e_everyLevelFileLoads() throws Exception {
        // the last one is level 1 again, for the tests after this one
        for (int level = 1; level <= 8; level++) {
            // The levels count from 0: the loop plays 1 to 7, then 8 % 8 = 0.
            Phone.playLevel(level % 8);
            Stage stage = Phone.stage();
            assertNotNull(stage.anchorSprite);
            // The level numbered 7 is 768 wide; every other level is 1024.
            assertEquals(level == 7 ? 768 : 1024, stage.worldWidth);
            assertTrue(stage.obstacles.length > 0);
            // the flag he starts on, for a death before the next one
            Phone.waitFor("the hero on the first flag", new Phone.Condition() {
                public boolean holds() {
                    return Phone.hero().checkpoint != null;
                }
            }, 3000);
        }
    }

    @Test
    public void f_quitAsksThenEnds() throws Exception {
        // Item 3, quit, turns the pause menu into a yes/no question.
        pauseMenuItem(3);
        Thread.sleep(500);
        String[] labels = (String[]) Phone.field(Phone.stage().pauseMenu, "labels");
        assertArrayEquals(new String[] {GameMain.texts[GameMain.TEXT_YES], GameMain.texts[GameMain.TEXT_NO]}, labels);
        // no: back to the pause menu, on quit
        Phone.press(Phone.DOWN);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Thread.sleep(600);
        assertEquals(3, ((Byte) Phone.field(Phone.stage().pauseMenu, "selectedIndex")).byteValue());
        assertFalse(Phone.ended());
        // FIRE on quit asks again; UP moves to yes, and FIRE ends the MIDlet.
        Phone.press(Phone.FIRE);
        Thread.sleep(600);
        Phone.press(Phone.UP);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end", new Phone.Condition() {
            public boolean holds() {
                return Phone.ended();
            }
        }, 5000);
    }
}
