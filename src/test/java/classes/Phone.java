package classes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import brat2.Brat2;

/** The built MIDlet run from its JAD in this JVM, as MicroEmulator's Headless runs it, and played with its keys. */
final class Phone {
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
                Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "brat2.Brat2"});
            }
        });
        thread.setDaemon(true);
        thread.start();
        // GameMain is left alone until the MIDlet has set it up and shows its canvas
        waitFor("the game's canvas", new Condition() {
            public boolean holds() {
                return Brat2.instance != null && Display.getDisplay(Brat2.instance).getCurrent() instanceof GameView;
            }
        }, 10000);
    }

    static void start() throws Exception {
        start("target/brat2.jad");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void press(int keyCode) throws Exception {
        hold(keyCode, 120);
    }

    static void hold(int keyCode, int millis) throws Exception {
        key("keyPressed", keyCode);
        Thread.sleep(millis);
        key("keyReleased", keyCode);
        Thread.sleep(80);
    }

    private static void key(String event, int keyCode) throws Exception {
        Method method = GameView.class.getDeclaredMethod(event, new Class[] {int.class});
        method.setAccessible(true);
        method.invoke(GameMain.view, new Object[] {Integer.valueOf(keyCode)});
    }

    // A private field of an object, or of a class when the object is a class
    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static int gameState() throws Exception {
        return ((Byte) field(GameMain.instance, "state")).intValue();
    }

    static int menuState() throws Exception {
        Object menu = field(GameMain.instance, "splashScreen");
        return menu == null ? -1 : ((Byte) field(menu, "displayState")).intValue();
    }

    // The screen as the game draws it now: 128 by 160 pixels
    static int[] screen() {
        Image image = Image.createImage(128, 160);
        Graphics graphics = image.getGraphics();
        synchronized (GameMain.instance) {
            GameMain.instance.render(graphics);
        }
        int[] pixels = new int[128 * 160];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        return pixels;
    }
}
