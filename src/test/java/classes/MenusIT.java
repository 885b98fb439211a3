/*
 * Plays the menus in one MIDlet run, started once, with tests in name order so each begins on the
 * screen the one before it left. The run goes from the loading bar and intro, through the language
 * list and sound prompt, to the main menu and its options, help and credits, then checks pause,
 * resume and the game loop thread. State is read through Phone's reflection helpers. The options
 * test also reads the record store directly and loads GameMain again in its own class loader to
 * see what a fresh start reads.
 */
package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import brat2.Brat2;

/** The menus' jobs, played in turn in one run of the MIDlet from its JAD. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_startShowsTheLoadingBarThenTheIntro() throws Exception {
        // the loading screen, then the intro's logo: the registration check let the MIDlet run
        Phone.awaitMenu(11);
        // At start the progress bar runs to 30, against 10000 for a level.
        assertEquals(30, ((Integer) Phone.field(GameMain.class, "progressMax")).intValue());
        assertFalse(Phone.ended());
    }

    @Test
    public void b_aConfirmKeySkipsTheIntro() throws Exception {
        Phone.awaitMenu(11);
        // The right soft key skips the intro to state 111, the language list.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(111);
    }

    @Test
    public void c_theChosenLanguagesTextsLoad() throws Exception {
        assertArrayEquals(Utils.readLines("/languages.txt", 0), Brat2.languageNames);
        assertEquals(7, Brat2.languageNames.length);
        // Seven languages: six DOWNs put the cursor on the last one, index 6, which becomes
        // options[5] and loads the ru files.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
            Phone.awaitMenu(111);
        }
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(40);
        assertEquals(6, GameMain.options[5]);
        assertArrayEquals(Utils.readLines("/ru/strings.txt", 0), GameMain.texts);
        assertArrayEquals(Utils.readLines("/ru/tutorial.txt", 0), GameMain.tutorialTexts);
    }

    @Test
    public void d_yesToTheSoundPromptPlaysTheMusic() throws Exception {
        assertEquals(0, GameMain.options[0]);
        assertNull(Phone.field(GameMain.class, "sound"));
        // FIRE answers yes: options[0] turns to 1 and a sound object is made.
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(50);
        assertEquals(1, GameMain.options[0]);
        assertNotNull(Phone.field(GameMain.class, "sound"));
    }

    @Test
    public void e_theMainMenuListsTheEnabledItems() throws Exception {
        // no progress saved yet: no continue, no level list; the JAD has FriendSMS and the link
        assertEquals(7, Phone.menuNumber("menuItemCount"));
        int[] items = (int[]) Phone.menu("menuEnabledIndices");
        // Items 0, 1 and 6 are left out, so the list has seven items.
        assertArrayEquals(new int[] {2, 3, 4, 5, 7, 8, 9}, new int[] {items[0], items[1], items[2], items[3], items[4], items[5], items[6]});
        assertEquals(2, Phone.menuItem());
        Phone.press(Phone.DOWN);
        Phone.awaitMenu(50);
        assertEquals(3, Phone.menuItem());
        Phone.press(Phone.UP);
        Phone.awaitMenu(50);
        // From item 3, the first UP goes to item 2 and the second wraps around to the last item,
        // 9.
        Phone.press(Phone.UP);
        Phone.awaitMenu(50);
        assertEquals(9, Phone.menuItem());
    }

    @Test
    public void f_optionsAreSavedAndReadAtTheNextStart() throws Exception {
        // Item 3 opens the options screen, state 60.
        Phone.choose(3);
        Phone.awaitMenu(60);
        // from back up to sound: off, the music stops
        Phone.step(Phone.UP, 60);
        Phone.step(Phone.UP, 60);
        Phone.step(Phone.UP, 60);
        Phone.confirm();
        assertEquals(0, GameMain.options[0]);
        assertNull(Phone.field(GameMain.class, "sound"));
        Phone.step(Phone.DOWN, 60);
        Phone.confirm();
        assertEquals(0, GameMain.options[1]);
        // graphics: the lowest of the three levels, then back and back
        Phone.step(Phone.DOWN, 60);
        // FIRE opens the graphics list (state 100); UP and confirm pick its lowest level, 0.
        Phone.step(Phone.FIRE, 100);
        Phone.step(Phone.UP, 100);
        Phone.confirm();
        assertEquals(0, GameMain.options[2]);
        Phone.step(Phone.DOWN, 100);
        Phone.step(Phone.DOWN, 100);
        Phone.step(Phone.DOWN, 100);
        // Two FIREs go back out of the graphics list, then out of the options to the main menu.
        Phone.step(Phone.FIRE, 60);
        Phone.step(Phone.FIRE, 50);

        // Record 1 holds the six options as ints, one readInt each, in the order of
        // GameMain.options.
        RecordStore store = RecordStore.openRecordStore("RMS.Brat2.options", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        byte[] expected = {0, 0, 0, -1, 0, 6};
        for (int i = 0; i < 6; i++) {
            assertEquals(expected[i], saved.readInt());
        }
        // the next start: a fresh copy of the game's classes reads them from the record store
        ClassLoader loader = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, MenusIT.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("classes.")) {
                    return super.loadClass(name, resolve);
                }
                // Reuses a class this loader has already defined, since a loader cannot define the
                // same name twice.
                Class loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        };
        // true runs GameMain's static setup, and its options must equal the saved bytes.
        Class nextStart = Class.forName("classes.GameMain", true, loader);
        assertArrayEquals(expected, (byte[]) nextStart.getField("options").get(null));
    }

    @Test
    public void g_helpScrollsAndAKeyGoesBack() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(70);
        String[] lines = (String[]) Phone.menu("helpText");
        // The help text holds more lines than help.txt because its lines are wrapped.
        assertTrue(lines.length > Utils.readLines("/ru/help.txt", 0).length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.menuNumber("helpScroll"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.menuNumber("helpScroll"));
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(50);
    }

    @Test
    public void h_creditsScrollAtTheChosenSpeedUntilAKey() throws Exception {
        // Item 8 starts the credits, game state 6.
        Phone.choose(8);
        Phone.awaitGame(6);
        // the texts of about.txt without their markers, and the two pictures
        String[] about = (String[]) Phone.field(GameMain.instance, "aboutLines");
        assertEquals(Utils.readLines("/ru/about.txt", 0)[0], about[0]);
        assertEquals(0, Utils.findMarkers(about, "[flysoft]").length + Utils.findMarkers(about, "[stay_here]").length);
        assertEquals(2, ((Object[]) Phone.field(GameMain.instance, "titleImages")).length);
        // scrollY falls as the credits move up.
        final short top = ((Short) Phone.field(GameMain.instance, "scrollY")).shortValue();
        Phone.waitFor("the credits to scroll", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Short) Phone.field(GameMain.instance, "scrollY")).shortValue() < top;
            }
        }, 3000);
        // The speed changes by one per key: two DOWNs bring scrollStep to -3 and one UP back to
        // -2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(-3, ((Short) Phone.field(GameMain.instance, "scrollStep")).shortValue());
        Phone.press(Phone.UP);
        assertEquals(-2, ((Short) Phone.field(GameMain.instance, "scrollStep")).shortValue());
    }

    @Test
    public void i_pauseStopsTheGameLoopAndResumeGoesOn() throws Exception {
        // pauseApp is called directly and clears the view's thread, and scrollY then stays still.
        Phone.call(Brat2.instance, "pauseApp");
        assertNull(Phone.field(GameMain.view, "thread"));
        Thread.sleep(100);
        short paused = ((Short) Phone.field(GameMain.instance, "scrollY")).shortValue();
        Thread.sleep(300);
        assertEquals(paused, ((Short) Phone.field(GameMain.instance, "scrollY")).shortValue());
        // startApp makes a new loop; scrollY moves on from where it stopped, and the game is still
        // in the credits.
        Phone.call(Brat2.instance, "startApp");
        Thread.sleep(300);
        assertNotNull(Phone.field(GameMain.view, "thread"));
        assertTrue(((Short) Phone.field(GameMain.instance, "scrollY")).shortValue() < paused);
        assertEquals(6, Phone.gameState());
    }

    @Test
    public void j_aKeyEndsTheCredits() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(50);
        // Leaving the credits marks state 6 as not loaded.
        assertFalse(((boolean[]) Phone.field(GameMain.instance, "stateLoaded"))[6]);
    }

    // As when the host's showNotify starts a loop while setScene starts another
    @Test
    public void k_aNewerGameLoopEndsTheOlder() throws Exception {
        // Starts a second loop while one is running, then counts GameView.run frames on every
        // thread's stack: only one loop may be left.
        Phone.call(GameMain.view, "startThread");
        Thread.sleep(300);
        int loops = 0;
        for (Iterator stacks = Thread.getAllStackTraces().values().iterator(); stacks.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(GameView.class.getName()) && stack[i].getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        assertEquals(1, loops);
    }
}
