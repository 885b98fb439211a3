/*
 * Runs the game's top-level state machine: it chooses which screen (loading bar, briefing pages,
 * menu, level, scrolling credits, number form or a message screen) gets each update and render
 * call. A state change goes through setState: states named as pending are released on the next
 * update, and states named for loading are built on a background thread that then switches to the
 * requested transition state. update and render lock this object, and the loader thread takes the
 * same lock when it clears the loading images. It also keeps the six saved options in a record
 * store and turns level-file records into sprites, filtering some object codes on the lowest
 * graphics setting.
 */
package classes;

import brat2.Brat2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main scene of the game: loading screens, briefing, credits, message screens and the level itself.
 */
public final class GameMain implements Scene, Runnable {

    /**
     * Set by the constructor. Static helpers such as nextLevel and the level-related code reach
     * the running scene through it.
     */
    public static GameMain instance;

    /**
     * Shared canvas used for both drawing and key state. Some update cases read the input
     * parameter and others read this field directly.
     */
    public static GameView view = new GameView();

    /**
     * Holds a single record of six ints, one per entry of options.
     */
    private static String optionsStoreName = "RMS.Brat2.options";
    /**
     * As used here: [0] sound on when 1, [1] vibration on when 1, [2] setting passed to
     * Stage.setMode and tested by isVisibleState (0 is the lowest), [3] level written on load or
     * clear, [4] highest cleared level, [5] index into Brat2.languageCodes.
     */
    public static byte[] options = new byte[6];

    /**
     * Shared font. Its glyphImages field defaults to the white set, and the gray set is swapped in
     * only while a specific string is drawn.
     */
    public static BitmapFont font;
    private static Image[] whiteFontImages;
    private static Image[] grayFontImages;

    /**
     * Used by the drawing code: index 1 is the upper bar image and index 0 the lower bar image.
     */
    public static Image[] globalImages;

    private MenuCanvas splashScreen;
    Stage levelScreen;

    /**
     * Current screen: 0 while a load is pending, 1 loading screen, 2 briefing, 3 menu, 4 level, 6
     * credits, 8 number form, 9 sending bar, 10 to 15 message screens.
     */
    private byte state;
    /**
     * State that run switches to after every requested state has been loaded.
     */
    private byte transition;
    /**
     * States whose resources the next update releases. Null means nothing to release.
     */
    private byte[] pendingStates;
    /**
     * States the loader thread builds, in array order. The thread reads this array after setState
     * has stored it.
     */
    private byte[] loadStates;
    /**
     * One flag per state code 0 to 16. run sets a flag after building that state and skips states
     * already flagged. Releasing a state clears its flag, so the state is built again next time.
     */
    private boolean[] stateLoaded = new boolean[17];
    /**
     * Set by setState and consumed by the next update, which starts the loader thread. A load
     * therefore begins one frame after the request, unless transition 4 forces an immediate
     * update.
     */
    private boolean loadRequested;

    // Loading these states shows the loading screen
    private static final boolean[] needsLoadingScreen = {
        false, false, false, true, true, false, false, false, false,
        false, false, false, false, false, false, false, false
    };

    /**
     * Level actually loaded. It is assigned only at the end of a level load that threw no
     * IOException, while selectedLevel is set as soon as a level is chosen.
     */
    private byte levelIndex;
    private byte selectedLevel;

    /**
     * Bar images for the sending screen (state 9). They are released together with that state.
     */
    private Image[] progressImages = null;
    private Image[] loadingScreenImages = null;

    /**
     * Y of the top bar image on the loading screen, just under the status text.
     */
    private static short loadingBarY = 17;

    public static Image[] interfaceImages;

    /**
     * Wrapped help text drawn by drawSideBars in phase 1. Null hides the text and the soft-key
     * labels.
     */
    private String[] helpLines;

    public static byte textInset = 2;
    public static byte bottomInset = 2;

    private static byte firstLineY = 1;

    public static Image hudImage;

    /**
     * Every line of the language's brief file. briefIndex walks it, and reaching another "[brief]"
     * marker ends the current briefing.
     */
    private String[] briefLines;
    private int briefIndex;

    /**
     * Equal to the index passed to selectLevel. It selects which "[brief]" section is shown, and a
     * value of 8 makes the skip key go to the credits instead of a level.
     */
    public byte difficulty;

    /**
     * Current briefing entry wrapped to lines. pageStart is the first line shown and pageSize is
     * the number of lines per page.
     */
    private String[] pageLines = null;
    private byte pageSize;
    private byte pageStart;

    private static short listTopY = 22;
    private static short topBarYBase = 17;
    private static short bottomBarYBase = 143;

    private Image[] titleImages;
    private String[] aboutLines;
    /**
     * flyLineCount is the index of the first "[flysoft]" marker, or -1 if there is none.
     * stayLineCount is the index of the first "[stay_here]" marker. Both are counted in the
     * wrapped credits text before the markers are removed.
     */
    private short flyLineCount;
    private short stayLineCount;
    /**
     * scrollY positions the title picture and the lines under it. scrollBase positions the lines
     * that stop at y 40.
     */
    private short scrollY;
    private short scrollBase;
    /**
     * Height of the title picture plus the stay lines. scrollY stops moving once scrollY +
     * contentHeight reaches 0, which is when that block has left the top.
     */
    private short contentHeight;
    /**
     * Pixels added to the credits positions per frame. The up and down keys keep it between -7
     * (fastest upward scroll) and 0 (stopped).
     */
    private short scrollStep = -1;

    private static short topBarY = topBarYBase;
    private static short bottomBarY = bottomBarYBase;
    /**
     * 17 + 2 = 19, the first row below the top bar.
     */
    private static short clipTop = (short) (topBarYBase + 2);
    /**
     * 160 - 19 - (160 - 143 + 1) = 123, so the credits window covers rows 19 to 141, above the
     * bottom bar.
     */
    private static short clipHeight =
            (short) (160 - clipTop - (160 - bottomBarY + 1));

    // Indices into texts
    private static byte TEXT_TITLE = 8;
    static byte TEXT_LOADING = 9;
    static byte TEXT_MENU_TITLE = 10;
    static byte TEXT_MENU_SUBTITLE = 11;
    static byte TEXT_BACK_HINT = 12;
    static byte TEXT_PRESS_FIRE = 13;
    static byte TEXT_BEFORE_LEVEL_NAMES = 14;
    static byte TEXT_LEVEL_NAME_BASE = 15;
    static byte textSubmitHint = 23;
    private static byte textLeftKey = 24;
    private static byte textRightKey = 25;
    private static byte textHeading = 27;
    static byte textHintA = 28;
    static byte textHintB = 29;
    static byte textHintC = 30;
    static byte textHintD = 31;
    static byte textHintE = 32;
    static byte textHintF = 33;
    static byte textHintG = 34;
    private static byte textDied = 35;
    static byte textMenu = 36;
    private static byte textLevelCleared = 37;
    private static byte textMissionFailed = 38;
    static byte textAlert = 39;
    static byte textAlertA = 40;
    static byte textAlertB = 41;
    private static byte textSending = 42;
    private static byte textSendToFriend = 43;
    private static byte textMenuC = 45;
    private static byte textMenuD = 46;
    private static byte textMenuE = 47;
    private static byte STRING_ALERT_TEXT = 50;
    private static byte textMenuG = 51;
    private static byte textMenuH = 52;
    static byte TEXT_SEND = 44;
    static byte TEXT_FIELD_LABEL = 48;
    static byte TEXT_LATIN_LETTERS = 49;
    static byte TEXT_NEXT_LEVEL = 53;
    static byte TEXT_RESTART = 54;
    static byte TEXT_MAIN_MENU = 55;
    static byte TEXT_QUIT = 56;
    static byte TEXT_YES = 57;
    static byte TEXT_NO = 58;
    static byte soundPromptText = 59;
    static byte soundText = 60;
    static byte vibrationText = 61;
    static byte graphicsText = 62;
    static byte graphicsOption0Text = 63;
    static byte graphicsOption1Text = 64;
    static byte graphicsOption2Text = 65;

    static String[] tutorialTexts;
    static String[] texts;

    /**
     * 0 while playing, 1 after the level is cleared, 3 when the fighter is dead, 4 when the
     * mission has failed. Both update and render branch on it in state 4.
     */
    public static byte menuMode;

    /**
     * Current music player. stopSound closes it and sets it to null before a new one is created.
     */
    private static SoundPlayer sound = null;

    private String[] menuLines;

    private FriendNumberForm messageForm;

    /**
     * Heading shown at the top of the loading screen. Callers set it before a state change, for
     * example to the level name in selectLevel.
     */
    public static String statusText;

    /**
     * Loading-bar fill, kept between 0 and progressMax by addProgress. progressMax is 30 for a
     * menu load and 10000 for a level load. The sending screen cycles progress from 0 to 20 on its
     * own.
     */
    private static int progress;
    private static int progressMax;

    /**
     * Frames counted after an end-of-level message appears. Key 1 is ignored until 25 frames have
     * passed, except in mode 4.
     */
    private byte idleFrames = 0;
    private String leftLabel = "";
    private String rightLabel = "";

    /**
     * Tile set name per level index. For example, level index 3 loads "/tiles/america".
     */
    private static final String[] levelTileNames = {
        "bank",
        "underfloor",
        "bank",
        "america",
        "underfloor",
        "america",
        "office",
        "office"
    };

    static {
        // load game options
        try {
            // Opening with create set to false throws if the store does not exist, which sends
            // control to the defaults below. If the store exists but has no record, all options
            // stay 0.
            RecordStore store = RecordStore.openRecordStore(optionsStoreName, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
            if (enumeration.numRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
                DataInputStream dis = new DataInputStream(bais);
                // Each option was written as an int by saveOptions and is narrowed back to a byte
                // here.
                for (int i = 0; i < 6; i++)
                    options[i] = (byte)dis.readInt();
            }

            // Keeps the graphics setting within 0 to 2, whatever value was stored.
            if (options[2] > 2) options[2] = 2;

            store.closeRecordStore();
        }
        catch (Exception ex) {
            // Defaults apply when the store is missing or any read fails. options[3] of -1 means
            // no level has been recorded yet.
            options[0] = 1; // sound enabled
            options[1] = 1; // vibrations enabled
            options[2] = 2;
            options[3] = -1;
            options[4] = 0;
            options[5] = 0;
        }
    }

    /**
     * Replaces the whole store instead of updating the record, so the store always ends up with
     * exactly one record of 6 × 4 = 24 bytes.
     */
    public static void saveOptions() throws Exception {
        try {
            // A missing store is the normal case on the first save and is ignored. Other failures
            // propagate to the caller.
            RecordStore.deleteRecordStore(optionsStoreName);
        }
        catch (RecordStoreNotFoundException e) {
        }
        RecordStore store = RecordStore.openRecordStore(optionsStoreName, true);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 6; i++)
                dos.writeInt(options[i]);
            // toByteArray is called twice, once for the data and once for its length. Both calls
            // return the same 24 bytes.
            store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
        }
        finally {
            // The store is closed even if writing fails.
            store.closeRecordStore();
        }
    }

    /**
     * Every slot holds the same reference, not a copy.
     */
    static Entity[] spriteArray(Entity value, int count) {
        Entity[] result = new Entity[count];
        for (int i = 0; i < count; i++)
            result[i] = value;
        return result;
    }

    static byte[] byteArray(byte value, int count) {
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++)
            result[i] = value;
        return result;
    }

    /**
     * Small and large steps for the loading bar. Both go through addProgress, so they stop at
     * progressMax.
     */
    public static void addSmallProgress() {
        addProgress(7);
    }

    public static void addLargeProgress() {
        addProgress(600);
    }

    /**
     * Inclusive on both ends: inRange(45, 40, 49) is true, and so is inRange(49, 40, 49).
     */
    private static boolean inRange(short code, short min, short max) {
        return code >= min && code <= max;
    }

    static boolean isEnemyCode(short code) {
        // Codes 10 to 13 are read by readObject as enemy fighters, with extra fields.
        return code >= 10 && code <= 13;
    }

    static boolean isHeroOrEnemyCode(short code) {
        return code == 0 || isEnemyCode(code);
    }

    static boolean isGroupFifty(short code) {
        return code >= 50 && code <= 54;
    }

    static boolean isGroupFiftyFive(short code) {
        return code >= 55 && code <= 59;
    }

    static boolean isGroupNinetyThree(short code) {
        return code >= 93 && code <= 99;
    }

    static boolean isGroupHundred(short code) {
        return code >= 100 && code <= 149;
    }

    static boolean isGroupOneFifty(short code) {
        return code >= 150 && code <= 199;
    }

    static boolean isGroupTwoFifty(short code) {
        return code >= 250 && code <= 299;
    }

    static boolean isGroupTwoHundred(short code) {
        // Also covers 250 to 299, the range that isGroupTwoFifty tests to make a creature hostile.
        return code >= 200 && code <= 299;
    }

    static boolean isGroupThreeForty(short code) {
        return code >= 340 && code <= 350;
    }

    static boolean isGroupThreeForty399(short code) {
        return code >= 340 && code <= 399;
    }

    static boolean isGroupFourHundred(short code) {
        // 400 to 449 minus the 411 to 419 and 420 to 429 sub-ranges, so 410 and 430 to 449 still
        // count. readObject tests 422 and the two sub-ranges before this one.
        return code >= 400 && code <= 449 && !isGroupFourTwenty(code) && !isGroupFourEleven(code);
    }

    static boolean isGroupFourHundred409(short code) {
        return code >= 400 && code <= 409;
    }

    static boolean isGroupFourEleven(short code) {
        return code >= 411 && code <= 419;
    }

    static boolean isGroupFourTwenty(short code) {
        return code >= 420 && code <= 429;
    }

    static boolean isGroupFourFifty(short code) {
        return code >= 450 && code <= 499;
    }

    static boolean isGroupFourFifty459(short code) {
        return code >= 450 && code <= 459;
    }

    static boolean isGroupFiveHundred(short code) {
        return code >= 500 && code <= 509;
    }

    static boolean isGroupFiveTen(short code) {
        return code >= 510 && code <= 519;
    }

    // Index of the first sprite from start on whose type lies in [min, max], or -1
    static byte findInRange(Entity[] sprites, short min, short max, short start) {
        // A null array or a start index at or past the end returns -1 without scanning.
        if (sprites == null) return -1;
        int length = sprites.length;
        if (start >= length) return -1;
        for (byte i = (byte) start; i < length; i++) {
            if (inRange(sprites[i].kind, min, max)) return i;
        }
        return -1;
    }

    /**
     * Called once at startup. Any failure while loading the shared font, language names or images
     * is swallowed, so later drawing depends on these loads having succeeded.
     */
    public GameMain() {
        instance = this;

        state = 0;

        try {
            // Load shared resources
            font = new BitmapFont("/fonts/font.ffp", false);

            Brat2.languageNames = Utils.readLines("/languages.txt", 0);

            whiteFontImages = Utils.loadImageSets("/fonts/white.fpi", null, null)[0];
            grayFontImages = Utils.loadImageSets("/fonts/gray.fpi", null, null)[0];
            // The font draws in white unless a caller swaps in the gray glyphs.
            font.glyphImages = whiteFontImages;

            globalImages = Utils.loadImageSets("/global.fpi", null, null)[0];
        }
        catch (Throwable t) {

        }
    }

    // Sound
    public static void playMusic(byte track, byte repeat) {
        // Does nothing when sound is off. Otherwise it stops any current player and queues two
        // MIDI files on a new player at volume 90.
        if (options[0] == 1) {
            stopSound();
            (sound = new SoundPlayer()).volume = 90;
            String dir = "/sound/";
            String ext = ".mid";
            String mime = "audio/midi";
            sound.addTrack(dir + "Melody2" + ext, mime);
            sound.addTrack(dir + "comics" + ext, mime);
            sound.play();
        }
    }

    public static void stopSound() {
        // Closes the underlying player before dropping the reference, so a new playMusic call
        // never leaves two players open.
        if (sound != null) {
            if (sound.player != null) {
                sound.player.close();
            }
            sound = null;
        }
    }

    // Vibrate
    public static void vibrate() {
        // Vibrates for 500 ms, and only when options[1] is 1.
        if (options[1] == 1) {
            Display.getDisplay(Brat2.instance).vibrate(500);
        }
    }

    static void addProgress(int amount) {
        // Clamps to the range 0 to progressMax. With progressMax 30 and progress 28, adding 7
        // gives 35, which becomes 30.
        progress += amount;
        if (progress > progressMax) {
            progress = progressMax;
            return;
        }
        if (progress < 0) progress = 0;
    }

    public final void drawSideBars(Graphics g, short x, short y, short width, short height, short barHeight, short lowerBarY, short phase) {
        // The bars are drawn only during play (menuMode 0). End-of-level messages are drawn by
        // render instead.
        if (menuMode != 0) return;

        // Dark borders
        short l = x;
        // t is the top of the screen area whose playfield begins at y, below a bar of height
        // barHeight.
        short t = (short)(y - barHeight);

        switch (phase) {
            case 0: {
                // Phase 0 draws only the text overlay, if it is enabled, over the full 160-pixel
                // height.
                if (levelScreen.overlay.enabled) levelScreen.overlay.draw(g, l, t, (short)160);
                break;
            }
            case 1: {
                g.setColor(0);
                g.fillRect(l, t, x - l, 160);
                g.fillRect(x + width, y, x - l, 160);
                // Blacks out the bar above the playfield and everything from lowerBarY down, then
                // puts the bar images on their inner edges.
                g.fillRect(x, t, 128, barHeight);
                g.fillRect(x, t + lowerBarY, 128, 160 - lowerBarY);

                // Help bars
                g.drawImage(globalImages[1], x, t + barHeight - globalImages[1].getHeight(), 0);
                g.drawImage(globalImages[0], x, t + lowerBarY, 0);

                if (helpLines != null) {
                    int lineCount = helpLines.length;

                    for (int i = 0; i < lineCount; i++) {
                        // Help lines are spaced by spaceWidth - 2 pixels, a little tighter than
                        // the font's own line spacing.
                        font.drawString(g, l + textInset, t + firstLineY
                                + i * (font.spaceWidth - 2), helpLines[i]);
                    }

                    // The soft-key labels are drawn only when help text is present, at the bottom
                    // left and bottom right corners.
                    font.drawString(g, l + 1,
                                    t + 160 - font.spaceWidth - 3,
                                    texts[textLeftKey]);
                    font.drawString(g, l + 128 - font.stringWidth(texts[textRightKey]) - 1,
                            t + 160 - font.spaceWidth - 3,
                            texts[textRightKey]);
                }
                break;
            }
            // Phases 2 and 3 draw the same bars as phase 1 without any text.
            case 2:
            case 3: {
                g.setColor(0);
                g.fillRect(l, t, x - l, 160);
                g.fillRect(x + width, y, x - l, 160);
                g.fillRect(x, t, 128, barHeight);
                g.fillRect(x, t + lowerBarY, 128, 160 - lowerBarY);
                g.drawImage(globalImages[1], x, t + barHeight - globalImages[1].getHeight(), 0);
                g.drawImage(globalImages[0], x, t + lowerBarY, 0);
                break;
            }
        } // switch
    }

    public final void setHelpText(String text, byte justAppended) {
        // Null clears the help text, which also hides the soft-key labels in drawSideBars.
        if (text == null) {
            helpLines = null;
            return;
        }
        // Wraps to 128 - 2 × 2 = 124 pixels, so the text fits between the side insets.
        helpLines = Utils.wrapText(text, 128 - (textInset << 1), font);
    }

    public final void update(GameView input) {
        // The lock keeps render and the loader thread's final clean-up from seeing half-released
        // or half-built resources.
        synchronized (this) {
            // Release pending states
            if (pendingStates != null) {
                for (int i = 0; i < pendingStates.length; i++) {
                    byte state = pendingStates[i];
                    // Only states that were actually built are released. Clearing their flag makes
                    // a later request build them again.
                    if (stateLoaded[state]) {
                        switch (state) {
                            case 2: pageLines = null; briefLines = null; break;
                            case 3: {
                                // The menu canvas is released before the reference is dropped.
                                splashScreen.release();
                                splashScreen = null;
                                break;
                            }
                            case 4: {
                                interfaceImages = null;
                                hudImage = null;
                                ScriptRunner.scripts = null;
                                // Leaving the level drops the HUD images and scripts together with
                                // the stage.
                                levelScreen.release();
                                levelScreen = null;
                                break;
                            }
                            case 6: {
                                aboutLines = null;
                                titleImages = null;
                                break;
                            }
                            case 8: messageForm = null; break;
                            case 9: progressImages = null; break;
                        }
                        stateLoaded[state] = false;
                    }
                }

                pendingStates = null;
            }

            // Start loading states
            if (loadRequested) {
                // Need to show loading screen?
                boolean showLoadingScreen = false;
                // A loading screen is shown if any requested state is 3 or 4, the only true
                // entries in needsLoadingScreen.
                for (int i = 0; i < loadStates.length; i++) {
                    if (needsLoadingScreen[loadStates[i]]) {
                        showLoadingScreen = true;
                        break;
                    }
                }
                if (showLoadingScreen) {
                    try {
                        // If these images fail to load they stay null, yet state 1 is still
                        // entered and its render draws them.
                        loadingScreenImages = Utils.loadImageSets("/loading.fpi", null, null)[0];
                    }
                    catch (IOException ex) {
                    }

                    state = 1;
                }
                // Start the loading thread
                new Thread(this).start();

                loadRequested = false;
            }

            switch (state) {

                // Loading screen
                case 1: {
                    // Moves the bar forward by eight times the frame tick while the thread loads.
                    // addProgress keeps the value at or below progressMax.
                    addProgress(Utils.getTick() << 3);
                    break;
                }

                // Help text
                case 2: {
                    // A hold time of 0 marks the first frame of a press, so holding a key turns
                    // only one page.
                    if (input.isFireHeld() && input.getFireHoldTime() == 0 || input.isKey2Held() && input.getKey2HoldTime() == 0) {
                        pageStart += pageSize;
                        // Past the last page of this entry, the briefing moves to the next line of
                        // the brief file. Running off the end opens the credits, and reaching the
                        // next "[brief]" marker starts the level.
                        if (pageStart >= pageLines.length) {
                            pageStart = 0;

                            briefIndex++;

                            if (briefIndex >= briefLines.length) {
                                setState(new byte[] {2}, new byte[] {6}, (byte) 6);
                            }
                            else {
                                if (briefLines[briefIndex].compareTo("[brief]") == 0) {
                                    // Start a new level
                                    setState(new byte[] {2}, new byte[] {4}, (byte) 4);
                                }
                                else {
                                    // Later entries wrap at 118 pixels, the same 128 - 10 width
                                    // used for the first entry in run.
                                    pageLines = Utils.wrapText(briefLines[briefIndex], 118, font);
                                }
                            }
                        }
                    }
                    else if (input.isKey1Held() && input.getKey1HoldTime() == 0) {
                        // Key 1 skips the rest of the briefing. Difficulty 8 goes to the credits,
                        // any other value goes to the level.
                        if (difficulty == 8) setState(new byte[] {2}, new byte[] {6}, (byte) 6);
                        else setState(new byte[] {2}, new byte[] {4}, (byte) 4);
                    }
                    break;
                }

                // Credits
                case 6: {
                    // The title block scrolls until its bottom edge reaches 0. scrollBase keeps
                    // moving until it reaches 40 and is then pinned there, so those lines stop
                    // just below the top bar.
                    if (scrollY + contentHeight > 0)
                        scrollY += scrollStep;

                    if (scrollBase > 40)
                        scrollBase += scrollStep;
                    else
                        scrollBase = 40;

                    if (input.isFireHeld() && input.getFireHoldTime() == 0 ||
                            input.isKey1Held() && input.getKey1HoldTime() == 0 ||
                            input.isKey2Held() && input.getKey2HoldTime() == 0) {
                        statusText = texts[textMenu];
                        // Any of the three action keys leaves the credits and releases both the
                        // credits and the briefing resources.
                        setState(new byte[] { 6, 2 }, new byte[] {3}, (byte) 3);
                    }
                    else if (input.isUpHeld() && input.getUpHoldTime() == 0) {
                        // Up slows the scroll, down speeds it up, one step per press.
                        scrollStep++;
                        if (scrollStep > 0) scrollStep = 0;
                    }
                    else if (input.isDownHeld() && input.getDownHoldTime() == 0) {
                        scrollStep--;
                        if (scrollStep < -7) scrollStep = -7;
                    }

                    break;
                }

                case 10:
                case 11:
                case 12:
                case 13: {
                    if (view.isKey1Held() && view.getKey1HoldTime() == 0) {
                        // Passing null for loadStates switches straight to the menu without a
                        // load, since the menu is still loaded.
                        setState(new byte[0], null, (byte) 3);
                        playMusic((byte)0, (byte)-1);
                        return;
                    }
                    leftLabel = texts[TEXT_BACK_HINT];
                    rightLabel = "";
                    break;
                }

                case 14: {
                    if (view.isKey2Held() && view.getKey2HoldTime() == 0) {
                        statusText = texts[textMenu];
                        // An empty load list still goes through the loader thread. The thread
                        // builds nothing and then switches to state 3, and no loading screen is
                        // shown.
                        setState(new byte[0], new byte[0], (byte) 3);
                        playMusic((byte)0, (byte)-1);
                        return;
                    }
                    else if (view.isKey1Held() && view.getKey1HoldTime() == 0) {
                    }
                    else if (view.isFireHeld() && view.getFireHoldTime() == 0) {
                    }
                    // The right label is set here while the left label keeps its previous text.
                    rightLabel = texts[TEXT_BACK_HINT];
                    break;
                }

                case 15: {
                    if (view.isKey1Held() && view.getKey1HoldTime() == 0) {
                        // Same return to the menu as cases 10 to 13, but without restarting the
                        // music.
                        setState(new byte[0], null, (byte) 3);
                        return;
                    }
                    leftLabel = texts[TEXT_BACK_HINT];
                    rightLabel = "";
                    break;
                }

                case 9: {
                    // Progress cycles through 0 to 20 for as long as this screen is shown. The
                    // render of state 9 scales the bar by 20.
                    if (++progress > 20) progress = 0;
                    break;
                }

                case 3: {
                    splashScreen.update(input);
                    break;
                }

                case 4: {
                    // Pause / resume
                    boolean levelContinues = true;

                    // The anchor sprite is the main fighter that readObject set for code 0.
                    Fighter fighter = (Fighter)instance.levelScreen.anchorSprite;

                    if (fighter.isDead()) menuMode = 3;

                    if (menuMode != 0) {
                        if (menuMode == 1) {
                            // Level cleared
                            byte level = (byte)(instance.levelIndex < 7 ? instance.levelIndex + 1 : 7);
                            // Saves the level after the cleared one, capped at 7: clearing level
                            // index 2 stores 3. options[4] keeps the highest such value. This
                            // block runs on every update while menuMode is 1.
                            options[3] = level;
                            if (level > options[4]) options[4] = level;
                            try {saveOptions();} catch (Exception e) {}
                        }
                        if (levelScreen.phase != 0) {
                            // Puts the stage back into phase 0 while a message is shown.
                            levelScreen.triggerPhase((byte)0, false);
                        }
                        // Waits 25 frames before key 1 is accepted, so a key still held from play
                        // does not skip the message. Mode 4 takes input at once.
                        if (idleFrames < 25 && menuMode != 4) {
                            idleFrames++;
                        }
                        else if (!levelScreen.pauseMenuShown
                                && (input.isKey1Held() && input.getKey1HoldTime() == 0)) {
                            switch (menuMode) {
                                // levelContinues becomes false so the stage is not updated in the
                                // same frame that it is replaced or reloaded.
                                case 1: nextLevel(); levelContinues = false; break;
                                case 3:
                                case 4: resumeLevel(); levelContinues = false; break;
                            } // switch
                        }
                    }
                    else {
                        idleFrames = 0;
                    }

                    if (levelContinues) {
                        boolean pressed = input.isKey1Held() && input.getKey1HoldTime() == 0
                                || input.isKey2Held() && input.getKey2HoldTime() == 0;
                        // A fresh press of key 1 or key 2 opens the pause menu, but only in phase
                        // 0 and only if the menu is not already open.
                        if (!levelScreen.pauseMenuShown && pressed
                         && levelScreen.phase == 0) levelScreen.pauseMenuShown = true;

                        levelScreen.update(input);
                    }
                    break;
                }

            } // switch
        }
    }

    public final void render(Graphics g) {
        synchronized (this) {
            switch (state) {

                // Loading screen
                case 1: {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);

                    if (statusText != null) {
                        // `128 - w >> 1` parses as (128 - w) >> 1 because shift binds more loosely
                        // than subtraction. A 40-pixel string therefore starts at x 44.
                        font.drawString(g, 128 - font.stringWidth(statusText) >> 1, 3, statusText);
                        g.drawImage(globalImages[1], 0, loadingBarY, 0);
                    }

                    font.glyphImages = grayFontImages;
                    font.drawString(g, 128 - font.stringWidth("loading") >> 1, 88 - font.spaceWidth, "loading");
                    font.glyphImages = whiteFontImages;

                    g.drawImage(loadingScreenImages[0], 17, 88, 0);
                    // The clip width sets how much of the full bar image is shown. With progress
                    // 15 of 30 and a 94-pixel image, 47 pixels are visible.
                    g.setClip(17, 88, progress * loadingScreenImages[1].getWidth() / progressMax, loadingScreenImages[1].getHeight());
                    g.drawImage(loadingScreenImages[1], 17, 88, 0);
                    // The clip is reset to the full 128 × 160 screen so later drawing is not cut
                    // off.
                    g.setClip(0, 0, 128, 160);
                    break;
                }

                // Help text
                case 2: {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);

                    // draw heading text
                    font.drawString(g, 128 - font.stringWidth(texts[textHeading]) >> 1, 3, texts[textHeading]);
                    font.drawString(g, 1, 157 - font.spaceWidth, texts[textLeftKey]);
                    font.drawString(g, 127 - font.stringWidth(texts[textRightKey]), 157 - font.spaceWidth, texts[textRightKey]);

                    g.drawImage(globalImages[1], 0, topBarYBase, 0);
                    g.drawImage(globalImages[0], 0, bottomBarYBase, 0);

                    // draw the page lines
                    int y = 0;
                    // Draws at most pageSize lines starting at pageStart, stopping early at the
                    // end of the entry on its last page.
                    for (int i = pageStart; i < pageStart + pageSize && i != pageLines.length; i++)
                        font.drawString(g, 5, listTopY + font.spaceWidth * y++, pageLines[i]);

                    break;
                }

                // Credits
                case 6: {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);

                    font.drawString(g, 128 - font.stringWidth(texts[TEXT_TITLE]) >> 1, 3, texts[TEXT_TITLE]);

                    // Credits content is clipped to the window between the two bars, and each item
                    // is drawn only if part of it lies inside that window.
                    g.setClip(0, clipTop, 128, clipHeight);

                    short imageHeight0 = (short)titleImages[0].getHeight();
                    short imageHeight1 = (short)titleImages[1].getHeight();

                    int y;

                    // Title picture
                    y = scrollY;
                    if (y > clipTop - titleImages[0].getHeight() && y < clipTop + clipHeight)
                        g.drawImage(titleImages[0], 64, y, 17);

                    // Lines that scroll with the title picture
                    int i;
                    for (i = 0; i < stayLineCount; i++) {
                        y = scrollY + imageHeight0 + (font.spaceWidth + 1) * i;
                        if (y > clipTop - font.spaceWidth && y < clipTop + clipHeight) {
                            font.drawString(g, 0 + (128 - font.stringWidth(aboutLines[i]) >> 1), y,
                                    aboutLines[i]);
                        }
                    }

                    // Lines that scroll up to the top bar
                    for (; i < flyLineCount; i++) {
                        // These lines are placed relative to scrollBase, so they start right under
                        // the title block and stop when scrollBase is pinned at 40.
                        y = scrollBase + (font.spaceWidth + 1) * (i - stayLineCount);
                        if (y > clipTop - font.spaceWidth && y < clipTop + clipHeight) {
                            font.drawString(g, 0 + (128 - font.stringWidth(aboutLines[i]) >> 1), y,
                                    aboutLines[i]);
                        }
                    }

                    // bottom picture
                    if (y > clipTop - titleImages[1].getHeight() && y < clipTop + clipHeight)
                        g.drawImage(titleImages[1], 64, y, 17);

                    // Lines below the bottom picture
                    for (; i < aboutLines.length; i++) {
                        // Continues the same line numbering from stayLineCount, pushed down by the
                        // height of the closing picture.
                        y = scrollBase + imageHeight1 + (font.spaceWidth + 1) * (i - stayLineCount);
                        if (y > clipTop - font.spaceWidth && y < clipTop + clipHeight) {
                            font.drawString(g, 0 + (128 - font.stringWidth(aboutLines[i]) >> 1), y,
                                    aboutLines[i]);
                        }
                    }

                    // Draw the clipping bars
                    g.setClip(0, 0, 128, 160);
                    g.drawImage(globalImages[1], 0, topBarY, 0);
                    g.drawImage(globalImages[0], 0, bottomBarY, 0);
                    break;
                }

                // Loading bar
                case 9: {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);

                    font.glyphImages = grayFontImages;
                    // Stacks the lines so the last one ends just above the bar at y 88. With 2
                    // lines and spaceWidth 8, text starts at 88 - 18 = 70.
                    int textY = (88 - (menuLines.length * (font.spaceWidth + 1)));
                    for (int i = 0; i < menuLines.length; i++) {
                        font.drawString(g, 128 - font.stringWidth(menuLines[i]) >> 1, textY, menuLines[i]);
                        textY += font.spaceWidth + 1;
                    }
                    font.glyphImages = whiteFontImages;

                    g.drawImage(progressImages[0], 17, 88, 0);
                    g.setClip(17,
                            88, progress * progressImages[1].getWidth() / 20, progressImages[1].getHeight());
                    g.drawImage(progressImages[1], 17, 88, 0);
                    g.setClip(0, 0, 128, 160);
                    break;
                }

                // Splash screen
                case 3: {
                    splashScreen.render(g);
                    break;
                }

                // Message screens
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15: {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);

                    font.glyphImages = whiteFontImages;

                    // Centres the block vertically. Its height is n × spaceWidth plus n - 1
                    // one-pixel gaps, so 3 lines of 8 pixels take 26 pixels and start at (160 -
                    // 26) >> 1 = 67.
                    int y = 160 - (menuLines.length * font.spaceWidth + (menuLines.length - 1)) >> 1;
                    for (int i = 0; i < menuLines.length; i++) {
                        font.drawString(g, 128 - font.stringWidth(menuLines[i]) >> 1, y, menuLines[i]);
                        y += font.spaceWidth + 1;
                    }

                    g.drawImage(globalImages[1], 0, topBarY, 0);
                    g.drawImage(globalImages[0], 0, bottomBarY, 0);

                    font.drawString(g, 1, 157 - font.spaceWidth, leftLabel);
                    font.drawString(g, 127 - font.stringWidth(rightLabel), 157 - font.spaceWidth, rightLabel);
                    break;
                }

                case 4: {
                    levelScreen.render(g);

                    // Draw the help / menu bars
                    String helpText = "";
                    boolean showHelp = true;
                    switch (menuMode) {
                        case 0: {
                            showHelp = false;
                            break;
                        }
                        case 1: {
                            helpText = texts[textLevelCleared];
                            // In modes 1, 3 and 4 the soft-key labels are replaced by the
                            // message's own actions before they are drawn.
                            leftLabel = texts[textRightKey];
                            rightLabel = texts[textMenu];
                            break;
                        }
                        case 3: {
                            helpText = texts[textDied];
                            leftLabel = texts[0];
                            rightLabel = texts[textMenu];
                            break;
                        }
                        case 4: {
                            helpText = texts[textMissionFailed];
                            leftLabel = texts[0];
                            rightLabel = texts[textMenu];
                            break;
                        }
                    }
                    // Uses the same 25-frame delay as update, so the message appears at the moment
                    // key 1 starts to work.
                    if (showHelp && (idleFrames >= 25 || menuMode == 4)
                            && !levelScreen.pauseMenuShown) {
                        final int SCREEN_WIDTH = 128;
                        final int SCREEN_HEIGHT = 160;

                        final int STAGE_MESSAGE_HEIGHT = 20;
                        final int STAGE_MESSAGE_Y = 70;

                        short scrollX = instance.levelScreen.scrollX;
                        short scrollY = instance.levelScreen.scrollY;
                        short jumpOffset = instance.levelScreen.jumpOffset;

                        // The stage draws in level coordinates, so the box is placed at the camera
                        // position (scrollX, scrollY - jumpOffset) to stay fixed on screen.
                        short x = scrollX;
                        short y = (short)(scrollY - jumpOffset);
                        short boxY = (short)(y + STAGE_MESSAGE_Y);
                        font.drawString(g, x + 1, y + SCREEN_HEIGHT - font.spaceWidth - 3, leftLabel);
                        font.drawString(g, x + SCREEN_WIDTH - font.stringWidth(rightLabel) - 1,
                                y + SCREEN_HEIGHT - font.spaceWidth - 3, rightLabel);

                        /* Darker box */
                        g.setColor(0);
                        g.fillRect(x, boxY, SCREEN_WIDTH, STAGE_MESSAGE_HEIGHT);

                        /* Text */
                        font.drawString(g, x + ((SCREEN_WIDTH - font.stringWidth(helpText)) >> 1),
                                boxY + ((STAGE_MESSAGE_HEIGHT - font.spaceWidth) >> 1), helpText);

                        /* Horizontal bars */
                        g.drawImage(globalImages[1], x, boxY, 0);
                        g.drawImage(globalImages[0], x, boxY + STAGE_MESSAGE_HEIGHT
                                - globalImages[0].getHeight(), 0);
                    }
                    break;
                }

            } // switch
        }
    }

    public final void resume() {
        // Only the menu canvas needs pause and resume notices. Other states ignore them.
        if (state == 3) splashScreen.resume();
    }

    public final void stop() {
        if (state == 3) splashScreen.stop();
    }

    public final void showMenu() {
        // Loads the menu with nothing to release, and then makes this scene's view current.
        setState(null, new byte[] {3}, (byte) 3);
        Display.getDisplay(Brat2.instance).setCurrent(view);
        view.setScene(this);
    }

    final void selectLevel(byte levelIndex) {
        selectedLevel = levelIndex;
        difficulty = levelIndex;
        statusText = texts[TEXT_LEVEL_NAME_BASE + levelIndex];
        // Releases the menu and any previous level, then loads the briefing for this index.
        // difficulty, set just above, picks its section.
        setState(new byte[] {3, 4}, new byte[] {2}, (byte) 2);
        menuMode = 0;
    }

    /**
     * pendingStates are released and loadStates are built, starting on the next update. With
     * loadStates null, the change to transition happens at once. This method is also called from
     * inside update while its lock is held.
     */
    public final void setState(byte[] pendingStates, byte[] loadStates, byte transition) {
        this.pendingStates = pendingStates;

        if (loadStates != null) {
            // Stays in state 0 until update decides whether a loading screen is needed.
            changeState((byte) 0);

            loadRequested = true;

            this.loadStates = loadStates;
            this.transition = transition;

            // init progress
            progress = 0;

            // The first 3 or 4 in the list sets the bar's maximum. A list with neither keeps the
            // previous progressMax.
            for (int i = 0; i < loadStates.length; i++) {
                int state = loadStates[i];
                if (state == 3) {
                    progressMax = 30;
                    break;
                }
                else if (state == 4) {
                    progressMax = 10000;
                    break;
                }
            }
        }
        else changeState(transition);

        // Entering the level runs one update right away
        if (transition == 4) {
            // Runs one update now so that the pending release and the loader thread start without
            // waiting a frame. The lock is re-entrant, so this works even when setState was called
            // from update. Progress is reset afterwards so the bar starts empty.
            synchronized (this) {
                view.resetKeys();
                update(view);
                progress = 0;
            }
        }
    }

    private void changeState(byte state) {
        this.state = state;

        // Show the number form and wait until it is on screen
        if (state == 8) {
            // Detaches the scene from the canvas while the form is on screen.
            view.setScene(null);

            try {
                // Opening creates the store if needed. When a record exists, the saved number is
                // put into the form field, and any failure leaves the field as it was.
                RecordStore rs = RecordStore.openRecordStore("frndNumRMS", true);
                if (rs.getNumRecords() > 0) {
                    RecordEnumeration re = rs.enumerateRecords(null, null, true);
                    byte[] raw = re.nextRecord();

                    ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                    DataInputStream dis = new DataInputStream(bais);

                    messageForm.friendNumberField.setString(dis.readUTF());
                }
                rs.closeRecordStore();
            }
            catch (Exception e) {
            }

            // The form must already have been built by run's case 8. The thread yields until the
            // display reports the form as shown.
            Display.getDisplay(Brat2.instance).setCurrent(messageForm);
            while (!messageForm.isShown())
                Thread.yield();

            messageForm.append("Shit");
            messageForm.delete(messageForm.size() - 1);
        }
    }

    public final void run() {
        // Runs on its own thread. Each requested state not yet built is built, and then the scene
        // switches to transition.
        for (int pendingIndex = 0; pendingIndex < loadStates.length; pendingIndex++) {
            byte pendingState = loadStates[pendingIndex];
            if (!stateLoaded[pendingState]) {
                switch (pendingState) {

                    case 3: {
                        // Building the menu starts it and restarts the music.
                        splashScreen = new MenuCanvas(whiteFontImages, grayFontImages);
                        splashScreen.start();
                        playMusic((byte)0, (byte) -1);
                        break;
                    }

                    case 2: {
                        try {
                            briefLines = Utils.readLines("/" + Brat2.languageCodes[options[5]] + "/brief.txt", 0);
                            briefIndex =
                                    Utils.findMarkers(briefLines, "[brief]")[difficulty] + 1;
                            pageLines = Utils.wrapText(briefLines[briefIndex], 128 - 10, font);
                            // Number of whole lines between the two bars, less one. For a
                            // spaceWidth of 10, (143 - 22) / 10 - 1 = 11 lines per page.
                            pageSize = (byte)((bottomBarYBase - listTopY) / font.spaceWidth - 1);
                            pageStart = 0;
                        }
                        catch (IOException ex) {
                        }
                        break;
                    }

                    case 4: {
                        levelScreen = new Stage(this);
                        levelScreen.setMode(options[2]);

                        try {
                            byte levelIndex = selectedLevel;
                            GameMain parent = this;
                            // The loaded level is saved before loading starts, so options[3]
                            // reflects it even if the load fails.
                            options[3] = levelIndex;
                            try {
                                saveOptions();
                            }
                            catch (Exception e) {
                            }

                            int progressOffset = 900;
                            addProgress(progressOffset);

                            // Level stuff
                            String data = "/levels/" + (levelIndex + 1);
                            String texts = "/sprites/anims";
                            String[] datas = {"/sprites/heroes.fpi", "/sprites/enemies.fpi", "/sprites/objects.fpi"};
                            String tiles = "/tiles/" + levelTileNames[levelIndex];
                            String sprites = "/gamedec.fpi";

                            parent.levelScreen.load(data, texts, datas, tiles, sprites);

                            // Interface/Game HUD
                            interfaceImages = Utils.loadImageSets("/interface.fpi", null, null)[0];
                            hudImage = interfaceImages[8];
                            parent.levelScreen.pauseMenu = new MenuPanel(whiteFontImages, grayFontImages);
                            parent.levelScreen.overlay = new TextOverlay(font);

                            // Load level scripts
                            ScriptRunner.loadScripts(levelIndex);

                            // Set last, so levelIndex changes only when every load above finished
                            // without an IOException.
                            parent.levelIndex = levelIndex;
                        }
                        catch (IOException ex) {
                        }
                        break;
                    }

                    case 6: {
                        playMusic((byte)0, (byte) -1);
                        try {
                            scrollStep = -1;
                            aboutLines = Utils.readLines("/" + Brat2.languageCodes[options[5]] + "/about.txt", 0);

                            Vector vector = new Vector();
                            for (int i = 0; i < aboutLines.length; i++) {
                                // Empty lines are kept as one empty entry so the credits keep
                                // their blank spacing. Other lines are wrapped to the full 128
                                // pixels.
                                String[] list = aboutLines[i].length() == 0 ? new String[] {aboutLines[i]}
                                        : Utils.wrapText(aboutLines[i], 128, font);

                                for (int j = 0; j < list.length; j++)
                                    vector.addElement(list[j]);
                            }

                            String[] wrapped = new String[vector.size()];
                            for (int i = 0; i < wrapped.length; i++)
                                wrapped[i] = (String)vector.elementAt(i);

                            int[] markers = Utils.findMarkers(wrapped, "[flysoft]");
                            flyLineCount = markers.length > 0 ? (short)markers[0] : (short)-1;
                            // Index [0] requires the "[stay_here]" marker to be present in the
                            // about text.
                            stayLineCount = (short)Utils.findMarkers(wrapped, "[stay_here]")[0];

                            // The new array has one slot less for each marker present, and the
                            // loop below copies every line except the marker lines.
                            aboutLines = new String[flyLineCount != -1 ? wrapped.length - 2 : wrapped.length - 1];
                            int count = 0;
                            for (int i = 0; i < wrapped.length; i++) {
                                if (wrapped[i].compareTo("[flysoft]") != 0
                                        && wrapped[i].compareTo("[stay_here]") != 0)
                                    aboutLines[count++] = wrapped[i];
                            }

                            titleImages = Utils.loadImageSets("/titres.fpi", null, null)[0];
                        }
                        catch (IOException ex) {
                        }

                        scrollY = 53;
                        // With 3 stay lines, spaceWidth 8 and a 40-pixel picture, contentHeight is
                        // 3 × 9 + 40 = 67, and scrollBase starts at 53 + 67 = 120.
                        contentHeight = (short)(stayLineCount * (font.spaceWidth + 1) + titleImages[0].getHeight());
                        scrollBase = (short)(scrollY + contentHeight);

                        break;
                    }

                    case 8: messageForm = new FriendNumberForm(texts[textSendToFriend]); break;

                    case 9: {
                        // Message screens wrap their text to 96 pixels.
                        menuLines = Utils.wrapText(texts[textSending], 96, font);
                        progress = 0;
                        try {
                            progressImages = Utils.loadImageSets("/loading.fpi", null, null)[0];
                        }
                        catch (IOException ex1) {
                        }
                        break;
                    }

                    //--- Message strings ----------------------------------------

                    case 10:
                        menuLines = Utils.wrapText(texts[textMenuC], 96, font);
                        break;
                    case 11:
                        menuLines = Utils.wrapText(texts[textMenuD], 96, font);
                        break;
                    case 12:
                        menuLines = Utils.wrapText(texts[STRING_ALERT_TEXT], 96, font);
                        break;
                    case 13:
                        menuLines = Utils.wrapText(texts[textMenuG] + " " + (String) null + " " + texts[textMenuH]
                                + " " + (String) null + " " + (String) null, 96, font);
                        break;
                    case 14:
                        menuLines = Utils.wrapText(texts[textMenuE], 96, font);
                        break;

                } // switch
                // Marked as built even when a load above failed and was caught.
                stateLoaded[pendingState] = true;
            }

        } // for

        // Switching state is the thread's last step. The loading images are then dropped under the
        // lock because render in state 1 reads them.
        changeState(transition);

        synchronized (this) {
            loadingScreenImages = null;
        }
    }

    private void loadLevel(byte skill) throws IOException {
        menuMode = 0;
        // Reloads the current level file with the given skill and hides the text overlay.
        levelScreen.reload("/levels/" + (levelIndex + 1), skill);
        ((TextOverlay)instance.levelScreen.overlay).setEnabled(false);
    }

    public final void resumeLevel() {
        // Find the main fighter
        Fighter fighter = (Fighter)instance.levelScreen.anchorSprite;

        // Only a failed mission or a dead fighter triggers a checkpoint reload. In every case the
        // stage returns to phase 0 with the pause menu closed.
        if (menuMode == 4 || fighter.isDead()) {

            Creature checkpoint = fighter.checkpoint;
            try {
                // The level is reloaded with the checkpoint's minLevel as the skill, and the same
                // fighter object is then restored from the checkpoint.
                instance.loadLevel(checkpoint.minLevel);
            }
            catch (IOException e) {
            }

            fighter.reset();

            fighter.facingLeft = checkpoint.facingLeft;

            fighter.setHealth(fighter.maxHealth);
            // checkpoint.data[0] is the stance, data[1] to data[5] are copied into the five supply
            // slots, and data[6] is the kill count.
            fighter.setStance(checkpoint.data[0]);

            System.arraycopy(checkpoint.data, 1, fighter.supplies, 0, 5);

            Fighter.kills = checkpoint.data[6];

            fighter.checkpointBox = checkpoint.snapshot();

            // Lines up the fighter's right edge with the checkpoint's right edge. With checkpoint
            // x 200 and width 30 and a fighter width of 20, x becomes 210.
            fighter.x = (short)(checkpoint.x + checkpoint.width - fighter.width);
            fighter.setAnimation(45, Short.MIN_VALUE, fighter.margin);

            // The fighter goes back into the stage if the reload left it out, and becomes the
            // focus and the selected sprite again.
            if (!instance.levelScreen.contains(fighter)) instance.levelScreen.replaceSprite(fighter);

            instance.levelScreen.focusSprite = fighter;
            instance.levelScreen.setSelected(fighter);

            ScriptRunner.loadScripts(levelIndex);
        }
        instance.levelScreen.triggerPhase((byte)0, false);
        instance.levelScreen.pauseMenuShown = false;
    }

    public final void restartLevel() {
        // Reload the Stage, but do not change the level index
        try {
            // Reloads with skill 0 and clears the kill count, then reloads the scripts and closes
            // the pause menu.
            instance.loadLevel((byte) 0);
            Fighter.kills = 0;
        }
        catch (IOException e) {
        }
        ScriptRunner.loadScripts(levelIndex);
        instance.levelScreen.triggerPhase((byte)0, false);
        instance.levelScreen.pauseMenuShown = false;
    }

    public static void nextLevel() {
        // Goes through selectLevel, so the next level's briefing is shown before it loads.
        instance.selectLevel((byte)(instance.levelIndex + 1));
        Fighter.kills = 0;
    }

    public final short[] filterKinds(short[] kinds) {
        // Keeps only the kinds that isVisibleState accepts with required and value both 0. Only
        // the low-setting exclusion can drop a kind, and order is kept.
        int count = kinds.length;

        short[] kept = new short[count];

        int j = 0;
        for (int i = 0; i < count; i++)
            if (isVisibleState(kinds[i], (byte) 0, (byte) 0))
                kept[j++] = kinds[i];

        short[] result = new short[j];
        System.arraycopy(kept, 0, result, 0, j);

        return result;
    }

    public final void readObject(DataInputStream dis, byte section) throws IOException {
        // Read object properties
        short objStatus = dis.readShort();
        Entity obj = null;
        short scrX = dis.readShort();
        short scrY = dis.readShort();
        byte left = dis.readByte();
        byte height = dis.readByte();
        byte top = dis.readByte();

        // The section check passes when top is at least section. On the lowest setting some codes
        // are always dropped.
        boolean visible = isVisibleState(objStatus, section, top);

        // These codes have no extra fields and create nothing.
        if (objStatus == 600
        || objStatus == 8
        || objStatus == 601
        || objStatus == 5
        || objStatus == 7
        || objStatus == 9
        || objStatus == 602
        || objStatus == 603) {
            // Nothing is created for these codes
        }
        // Main fighter
        else if (objStatus == 0) {
            // Each branch reads all of its fields before testing visible, so the stream stays
            // aligned on the next record even when an object is skipped. For code 0, one byte is
            // skipped here.
            dis.readByte();

            // The four bytes read here fill an array whose fifth slot is 0.
            Fighter fighter = new Fighter(objStatus, scrX, scrY, left,
                    dis.readBoolean(), dis.readByte(),
                    new byte[] { dis.readByte(), dis.readByte(), dis.readByte(), dis.readByte(), 0 },
                    (byte) 0, true, (short) 0, height, top);

            if (visible) obj = fighter;
        }
        else if (isEnemyCode(objStatus)) {
            // Enemy records add 6 bytes: a boolean, two bytes, a boolean and a short.
            boolean active = dis.readBoolean();
            byte state = dis.readByte();
            byte graphicCode = dis.readByte();
            boolean invertPNG = dis.readBoolean();
            short level = dis.readShort();

            if (visible)
                obj = new Fighter(objStatus, scrX, scrY, left, active, state, null, graphicCode, invertPNG,
                        level, height, top);
        }
        else if (objStatus == 14) {
            boolean ai = dis.readBoolean();

            if (visible) obj = new Fighter(objStatus, scrX, scrY, left, ai, (byte) 0,
                    null, (byte) 0, true, (short) 0, height, top);
        }
        else if (objStatus == 2) {
            // Code 2 has no extra fields, and its creature is placed at 0, 0 rather than at the
            // record's position.
            if (visible) {
                (obj = new Creature(objStatus, (short) 0, (short) 0,
                        (byte) 0, (byte) 0, (byte) 0, (byte) 0)).animFinished = false;
                obj.setState((byte) 0);
            }
        }
        else if (objStatus == 1) {
            byte state = dis.readByte();

            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 1);
                creature.animFinished = false;
                creature.solid = true;
                creature.data[0] = state;
                creature.setState((byte) 0);
                obj = creature;
            }
        }
        else if (objStatus == 30) {
            if (visible) {
                (obj = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 7)).animFinished = false;
                obj.solid = true;
                obj.setState((byte) 0);
            }
        }
        else if (objStatus == 350) {
            byte state = dis.readByte();
            byte specialAttacksNumber = dis.readByte();
            byte normalAttacksNumber = dis.readByte();
            boolean facingLeft = dis.readBoolean();
            byte type0 = dis.readByte();
            boolean flipped = dis.readBoolean();
            byte type1 = dis.readByte();

            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 8);
                creature.invulnerable = true;
                creature.data[0] = type0;
                creature.data[1] = type1;
                creature.data[2] = specialAttacksNumber;
                creature.data[3] = normalAttacksNumber;
                creature.setFlag(5, flipped);
                creature.facingLeft = facingLeft;
                creature.setState(state);
                creature.applyDirection(facingLeft, state);
                obj = creature;
            }
        }
        else if (isGroupThreeForty(objStatus)) {
            byte state = dis.readByte();

            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 1);
                creature.invulnerable = true;
                creature.data[0] = state;
                creature.setState((byte) 0);
                obj = creature;
            }
        }
        else if (objStatus == 352) {
            if (visible) {
                (obj = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 0)).invulnerable = true;
                obj.solid = true;
                obj.setState((byte) 0);
            }
        }
        else if (objStatus == 300) {
            byte state = dis.readByte();
            byte graphicCode = dis.readByte();
            byte spawnChance = dis.readByte();

            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 4);
                creature.setState(state);
                creature.data[1] = -1;
                creature.setFlag(2, graphicCode != 0);
                creature.data[3] = spawnChance;
                obj = creature;
            }
        }
        else if (isGroupHundred(objStatus)) {
            // 100 to 149: the byte read here becomes the creature's initial state.
            byte containedType = dis.readByte();
            boolean facingLeft = dis.readBoolean();

            if (visible) {
                (obj = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 0)).solid = true;
                obj.invulnerable = true;
                obj.highlighted = false;
                obj.facingLeft = facingLeft;
                obj.setState(containedType);
            }
        }
        else if (isGroupFiveHundred(objStatus)) {
            if (visible) {
                (obj = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 0)).solid = true;
                obj.setState((byte) 0);
            }
        }
        else if (isGroupNinetyThree(objStatus)) {
            boolean regional = dis.readBoolean();

            if (visible) {
                (obj = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 0)).setState((byte) 0);

                obj.highlighted = true;
                obj.animFinished = regional;

                if (regional) obj.solid = true;
            }
        }
        else if (isGroupTwoHundred(objStatus)) {
            boolean facingRight = dis.readBoolean();
            boolean crouching = dis.readBoolean();

            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 2);
                creature.solid = true;
                creature.invulnerable = true;
                // Codes 250 to 299 are additionally hostile, targetable and pushable.
                creature.sideBlocking[1] = true;

                if (isGroupTwoFifty(objStatus)) {
                    creature.hostile = true;
                    creature.targetable = true;
                    creature.visibleOnly = true;
                    creature.pushable = true;
                }

                creature.facingLeft = !facingRight;

                creature.setFlag(1, crouching);
                creature.setState((byte) 0);
                creature.setAnimation(16, Short.MIN_VALUE, (byte) 0);
                obj = creature;
            }
        }
        else if (objStatus == 422) {
            byte directionMode = dis.readByte();
            dis.readByte();
            byte index0 = dis.readByte();
            byte index1 = dis.readByte();
            byte index2 = dis.readByte();

            if (visible) {
                byte state = 0;
                // The initial state counts how many of the three referenced sprites have
                // actionState 1. If two of them do, state is 2. Those sprites must already exist
                // in the stage, so their records have to come earlier in the file.
                if (instance.levelScreen.getSpriteById(index0).actionState == 1) state = 1;
                if (instance.levelScreen.getSpriteById(index1).actionState == 1) state++;
                if (instance.levelScreen.getSpriteById(index2).actionState == 1) state++;

                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 1);
                creature.invulnerable = true;
                creature.highlighted = true;
                creature.data[0] = directionMode;
                creature.setState(state);
                obj = creature;
            }
        }
        else if (isGroupFourTwenty(objStatus)) {
            // Code 422 falls inside 420 to 429, which is why it is handled in the branch above
            // first.
            dis.readByte();
            byte turretType = dis.readByte();
            byte t1ID = dis.readByte();

            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 2);
                creature.invulnerable = true;
                creature.highlighted = true;
                creature.data[0] = turretType;
                creature.data[1] = t1ID;
                creature.setState((byte) 0);
                obj = creature;
            }
        }
        else if (objStatus == 552) {
            byte elevatorBase = dis.readByte();
            byte elevatorType = dis.readByte();
            byte initialState = dis.readByte();
            byte distanceID = dis.readByte();

            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 5);
                creature.invulnerable = true;
                creature.highlighted = true;
                creature.data[0] = elevatorBase;
                creature.data[1] = elevatorType;
                creature.data[2] = distanceID;

                // The referenced sprite must already be loaded. Its nextIndex becomes this
                // creature's maximum distance and picks which of its flags records the initial
                // state.
                Creature dc = (Creature)instance.levelScreen.getSpriteById(distanceID);
                byte maxDistance = dc.nextIndex();
                dc.setFlag(maxDistance + 3, initialState == 1);
                creature.data[3] = maxDistance;

                creature.setState(initialState);
                obj = creature;
            }
        }
        else if (objStatus == 551) {
            byte elevatorBase = dis.readByte();
            byte elevatorLimitID = dis.readByte();

            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 8);
                creature.invulnerable = true;
                creature.highlighted = true;
                creature.data[0] = elevatorBase;
                creature.data[1] = elevatorLimitID;
                creature.setState((byte) 0);
                obj = creature;
            }
        }
        else if (isGroupFourEleven(objStatus)) {
            byte b0 = dis.readByte();
            byte b1 = dis.readByte();
            byte b2 = dis.readByte();
            byte b3 = dis.readByte();
            byte b4 = dis.readByte();
            byte b5 = dis.readByte();

            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 6);
                creature.invulnerable = true;
                creature.highlighted = true;
                creature.setState((byte) 0);
                creature.data[0] = b0;
                creature.data[1] = b1;
                creature.data[2] = b2;
                creature.data[3] = b3;
                creature.data[4] = b4;
                creature.data[5] = b5;
                obj = creature;
            }
        }
        else if (isGroupFourHundred(objStatus)) {
            byte b0 = dis.readByte();
            byte b1 = dis.readByte();

            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 2);
                creature.invulnerable = true;
                creature.highlighted = true;
                creature.data[0] = b0;
                creature.data[1] = b1;
                creature.setState((byte) 0);
                obj = creature;
            }
        }
        else if (isGroupFiftyFive(objStatus)) {
            byte direction = dis.readByte();
            short y1 = dis.readShort();
            short y2 = dis.readShort();
            byte[] secondToSeventhBytes = {
                dis.readByte(),
                dis.readByte(),
                dis.readByte(),
                dis.readByte(),
                dis.readByte(),
                dis.readByte()
            };

            if (visible) {
                // Direction 1 starts the creature at y1, any other value at y2. In data, bytes 0
                // to 1 hold y1, bytes 2 to 3 hold y2, byte 4 holds direction and bytes 5 to 10
                // hold the six extra bytes.
                short startY = direction == 1 ? y1 : y2;
                Creature creature = new Creature(objStatus, scrX, startY, left, height, top, (byte) 14);
                creature.invulnerable = true;
                creature.data[4] = direction;
                creature.writeShort(0, y1);
                creature.writeShort(2, y2);
                System.arraycopy(secondToSeventhBytes, 0, creature.data, 5,
                        secondToSeventhBytes.length);
                creature.setState((byte) 0);
                obj = creature;
            }
        }
        else if (isGroupFifty(objStatus)) {
            if (visible) {
                (obj = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 0)).invulnerable = true;
                obj.setState((byte) 0);
            }
        }
        else if (objStatus == 75) {
            if (visible) {
                obj = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 0);
                obj.hostile = false;
                obj.targetable = false;
                obj.solid = true;
                obj.setState((byte) 0);
            }
        }
        else if (inRange(objStatus, (short)40, (short)49)
                || inRange(objStatus, (short)60, (short)89)) {
            if (visible) {
                Stage parent = instance.levelScreen;

                obj = new Trigger(parent, objStatus, scrX, scrY, left, height, top);
            }
        }
        else if (isGroupOneFifty(objStatus)) {
            byte graphicCode = dis.readByte();
            byte direction = dis.readByte();
            if (visible) {
                Creature creature = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 3);
                creature.setState((byte) 0);
                creature.data[0] = graphicCode;
                creature.data[1] = direction;
                creature.data[2] = 0;
                obj = creature;
            }
        }
        else if (isGroupFourFifty(objStatus)) {
            if (visible) {
                (obj = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 0)).solid = true;
                obj.setState((byte) 0);
            }
        }
        else if (objStatus == 550) {
            if (visible) {
                (obj = new Creature(objStatus, scrX, scrY, left, height, top, (byte) 1)).hostile = false;
                obj.targetable = false;
                obj.animFinished = false;
                obj.solid = false;
                obj.setState((byte) 0);
            }
        }
        else if (isGroupFiveTen(objStatus)) {
            if (visible) {
                (obj = new Creature(objStatus, scrX, scrY, (byte) 100, height, top, (byte) 0)).solid = true;
                obj.setState((byte) 0);
            }
        }

        if (obj != null) {
            // The main fighter (code 0) also becomes the stage's anchor, focus and selected
            // sprite, which the state-4 update relies on.
            levelScreen.replaceSprite(obj);

            // Set as main fighter?
            if (objStatus == 0) {
                levelScreen.anchorSprite = obj;
                levelScreen.focusSprite = obj;
                levelScreen.setSelected(obj);
            }
        }
    }

    // On the lowest setting some object codes are left out
    private static boolean isVisibleState(short code, byte required, byte value) {
        // Only setting 0 filters by code. Any other setting, or a code not in the list, falls
        // through to the section check.
        switch (options[2]) {
            case 0:
                if (code == 41 || code == 70 || code == 71 || code == 2 || code == 72 || code == 75
                        || code == 603 || code == 550 || code == 74) {
                    return false;
                }
                break;
        }
        return value >= required;
    }
}
