package classes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import brat2.Brat2;

/** The built MIDlet run from its JAD in this JVM, as MicroEmulator's Headless runs it, and played with its keys. */
final class Phone {
    /**
     * Negative codes are the keys as the canvas receives them; keyCodeToIndex maps each one to the
     * game's key slot.
     */
    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int STAR = '*';

    private Phone() {
    }

    static void start(final String jad) throws Exception {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The system class loader makes the MIDlet's classes this JVM's own, so the tests
                // read GameMain's statics directly.
                Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "brat2.Brat2"});
            }
        });
        // A daemon thread, so the emulator never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        // GameMain is left alone until the MIDlet has set it up and shows its canvas
        waitFor("the game's canvas", new Condition() {
            public boolean holds() {
                try {
                    // The wait also ends if the MIDlet ends, which lets RefusedStartIT check the
                    // refusal.
                    return Brat2.instance != null && (ended() || Display.getDisplay(Brat2.instance).getCurrent() instanceof GameView);
                } catch (NullPointerException e) {
                    // the MIDlet ended while the display was looked up
                    return ended();
                }
            }
        }, 10000);
    }

    // The MIDlet has ended: the emulator has let go of it
    static boolean ended() {
        return MIDletBridge.getMIDletContext(Brat2.instance) == null;
    }

    static void start() throws Exception {
        start("target/brat2.jad");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        // Polls every 20 ms. The condition is checked at least once, even for a zero wait, and a
        // timeout names both states.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what + " (game state " + gameState() + ", menu state " + menuState() + ")");
            }
            Thread.sleep(20);
        }
    }

    static void press(int keyCode) throws Exception {
        // Every press lasts at least 120 ms.
        hold(keyCode, 120);
    }

    // Holds the key down for the time, and at least until the game has seen it
    static void hold(int keyCode, int millis) throws Exception {
        // The game's own key mapping gives the slot whose hold time and down flag are checked.
        Method index = GameView.class.getDeclaredMethod("keyCodeToIndex", new Class[] {int.class});
        index.setAccessible(true);
        final int key = ((Byte) index.invoke(null, new Object[] {Integer.valueOf(keyCode)})).intValue();
        key("keyPressed", keyCode);
        Thread.sleep(millis);
        waitFor("the key to be seen", new Condition() {
            public boolean holds() throws Exception {
                // seen, or let go by the game when it changed its scene
                return ((short[]) field(GameMain.view, "holdTimes"))[key] > 0 || !((boolean[]) field(GameMain.view, "keyDown"))[key];
            }
        }, 3000);
        key("keyReleased", keyCode);
        // The pause after release lets the game see the key go up before the next press.
        Thread.sleep(80);
    }

    // A key pressed while another is held
    static void together(int held, int pressed) throws Exception {
        key("keyPressed", held);
        // The held key is seen first, so the other is pressed while it is down.
        Thread.sleep(150);
        press(pressed);
        key("keyReleased", held);
        Thread.sleep(80);
    }

    static void key(String event, int keyCode) throws Exception {
        Method method = GameView.class.getDeclaredMethod(event, new Class[] {int.class});
        method.setAccessible(true);
        // The event is delivered on the test's thread, straight to the canvas.
        method.invoke(GameMain.view, new Object[] {Integer.valueOf(keyCode)});
    }

    // Calls a method of the object that takes nothing, whatever its access
    static void call(Object owner, String name) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        method.invoke(owner, new Object[0]);
    }

    // A key in a menu, which then settles in the state
    static void step(int keyCode, int state) throws Exception {
        press(keyCode);
        awaitMenu(state);
    }

    // Fire in a menu, and the time it takes to do what it chose
    static void confirm() throws Exception {
        press(FIRE);
        waitFor("the choice", new Condition() {
            public boolean holds() throws Exception {
                return gameState() != 3 || !((Boolean) menu("animating")).booleanValue();
            }
        }, 3000);
    }

    // A private field of an object, or of a class when the object is a class
    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A static field is read with a null owner.
        return field.get(owner instanceof Class ? null : owner);
    }

    static int gameState() throws Exception {
        return ((Byte) field(GameMain.instance, "state")).intValue();
    }

    static int menuState() throws Exception {
        Object menu = field(GameMain.instance, "splashScreen");
        // -1 when no menu object exists.
        return menu == null ? -1 : ((Byte) field(menu, "displayState")).intValue();
    }

    static Object menu(String field) throws Exception {
        return field(field(GameMain.instance, "splashScreen"), field);
    }

    static int menuNumber(String field) throws Exception {
        return ((Number) menu(field)).intValue();
    }

    // The main menu's item the cursor is on: its index in strings.txt
    static int menuItem() throws Exception {
        int[] items = (int[]) menu("menuEnabledIndices");
        // The cursor's line is two below scrollStart, and the list wraps: with seven items and
        // scrollStart 5, (5 + 2) % 7 picks entry 0.
        return items[(menuNumber("scrollStart") + 2) % menuNumber("menuItemCount")];
    }

    static void awaitMenu(final int state) throws Exception {
        waitFor("menu state " + state, new Condition() {
            public boolean holds() throws Exception {
                // Game state 3 is the menus; the menu's state alone can be stale outside them.
                return gameState() == 3 && menuState() == state;
            }
        }, 10000);
    }

    static void awaitMenuMode(final int mode) throws Exception {
        waitFor("menu mode " + mode, new Condition() {
            public boolean holds() {
                return GameMain.menuMode == mode;
            }
        }, 8000);
    }

    static void awaitGame(final int state) throws Exception {
        waitFor("game state " + state, new Condition() {
            public boolean holds() throws Exception {
                return gameState() == state;
            }
        }, 10000);
    }

    // From the start to the main menu: the intro skipped, the language and the sound chosen
    static void toMainMenu(int language, boolean sound) throws Exception {
        // Checks only the menu's state, as the game's state may not be the menu's yet at the
        // start.
        waitFor("the intro", new Condition() {
            public boolean holds() throws Exception {
                return menuState() == 11;
            }
        }, 10000);
        press(FIRE);
        awaitMenu(111);
        for (int i = 0; i < language; i++) {
            press(DOWN);
            awaitMenu(111);
        }
        press(FIRE);
        awaitMenu(40);
        // Down moves the prompt's answer to no.
        if (!sound) {
            press(DOWN);
            awaitMenu(40);
        }
        press(FIRE);
        awaitMenu(50);
    }

    // From the start to level 1, as a new game in English without sound, its briefing skipped
    static void newGame() throws Exception {
        start();
        toMainMenu(0, false);
        choose(2);
        awaitGame(2);
        press(SOFT_LEFT);
        awaitGame(4);
    }

    // Scrolls the main menu down to the item and chooses it
    static void choose(int item) throws Exception {
        // Moves down only, relying on the list wrapping.
        while (menuItem() != item) {
            press(DOWN);
            awaitMenu(50);
        }
        press(FIRE);
    }

    // Wrapped lines put back together
    static String join(String[] lines) {
        // At least one line is needed; the lines are joined with single spaces.
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            text.append(' ').append(lines[i]);
        }
        return text.toString();
    }

    static Stage stage() {
        return GameMain.instance.levelScreen;
    }

    static Fighter hero() {
        return (Fighter) stage().anchorSprite;
    }

    // Puts the hero at x, between two frames, and waits for the view to come to him
    static void teleport(int x) throws Exception {
        synchronized (GameMain.instance) {
            hero().x = (short) x;
        }
        // The pause keeps the view's flag from before the move from ending the wait at once.
        Thread.sleep(150);
        waitFor("the view at the hero", new Condition() {
            public boolean holds() {
                return stage().aligned;
            }
        }, 5000);
    }

    // The level (from 0) started as continue and the level list start it, its briefing skipped
    static void playLevel(int level) throws Exception {
        // Under the same lock as teleport, so the level changes between frames.
        synchronized (GameMain.instance) {
            GameMain.instance.selectLevel((byte) level);
        }
        awaitGame(2);
        press(SOFT_LEFT);
        awaitGame(4);
    }
}
