/*
 * Runs the menu scene as a state machine on displayState: update() reads keys from a GameView and
 * advances animations or moves a selection, and render() draws whatever state update() left
 * behind. A choice is confirmed in two phases: isConfirmPressed starts the cursor animation,
 * drawCursor sets pendingConfirm a few renders later, and the next update() acts on the selection
 * for the current state. On the first start() the intro states bend two images through
 * Utils.transformImage and pause, then lead to language selection, the sound prompt and the main
 * menu; later starts go straight to the main menu. Fixed lists move a cursor bar between rows with
 * slideForward/slideBack, while the main menu and level list spin a wrapping ring of labels
 * through scrollStart and scrollOffset. Several fields are static and so outlive one canvas, and a
 * java.util.Timer runs BlinkTask objects that reach this object through the static accessors at
 * the end.
 */
package classes;

import brat2.Brat2;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu scene: intro logo animation, language selection, sound prompt,
 * main menu, options, help, level selection and graphics settings.
 *
 * <p>Display states:
 * <ul>
 *   <li>11-14 — intro logo animation</li>
 *   <li>15 — short pause before language selection</li>
 *   <li>16 — logo slide-out</li>
 *   <li>40 — sound prompt</li>
 *   <li>50 — main menu</li>
 *   <li>60 — options</li>
 *   <li>70 — help</li>
 *   <li>90 — level selection</li>
 *   <li>100 — graphics settings</li>
 *   <li>110 — text page opened from graphics settings</li>
 *   <li>111 — language selection</li>
 * </ul>
 * A list state N uses N+1 and N+2 while the list scrolls or the cursor moves.
 */
final class MenuCanvas implements Scene {

    /**
     * Written only by update() and the open/prepare/return helpers; render() reads it but never
     * changes it, so each frame draws the state the last update left.
     */
    private byte displayState;
    /**
     * Y of the first language row, computed in openLanguages from the font metrics and read only
     * by the language-list render branch.
     */
    private int startTextY;

    // Menu items
    private static final boolean[] enabledItems = {false, false, true, true, true, true, false, true, true, true};

    /**
     * Row count of the level list: the level count from options[4] plus two, with the last row
     * replaced by the back label. It is also the modulus for wrapping scrollStart in states 91 and
     * 92.
     */
    private static byte listLength = 9;
    /**
     * Vertical offset of a toggle or check icon inside its row, so the icon lines up with the
     * row's text.
     */
    private static short rowInset = 1;
    /**
     * Y where images[4] is drawn with anchor 17 (HCENTER | TOP).
     */
    private static short hintY = 110;
    private static short menuTop = 30;
    /**
     * Y of row 0 of a fixed list; row i is drawn at listTop + i * rowHeight.
     */
    private static short listTop = 87;
    /**
     * Y of row 0 of the scrolling list before scrollOffset is added.
     */
    private static short textTop = 87;
    /**
     * Row spacing for every list and the distance of one slide or scroll step; at 2 px per update,
     * a 16 px row takes 8 updates.
     */
    private static short rowHeight = 16;
    /**
     * Line spacing of help and text pages.
     */
    private static short lineHeight = 11;
    /**
     * Arrow positions for the scrolling lists; slotYTop and slotYBottom below are the positions
     * used on the help page.
     */
    private static short iconYTop = 97;
    private static short iconYBottom = 149;
    private static short slotYTop = 23;
    private static short slotYBottom = 134;
    /**
     * Cursor-bar Y for the centre row of the scrolling list, one pixel above its text: listTop + 2
     * * 16 = 119 for text, 118 for the bar. Fixed lists offset it by rowHeight, e.g. row 1 gives
     * 102 against text at 103.
     */
    private static short panelY = 118;
    private static short barHeight = 13;
    /**
     * Clip window for the scrolling list, y 101 to 148; with rows at 87 + i * 16 only rows 1 to 3
     * (103, 119, 135) fall inside, so row 2 sits in the middle.
     */
    private static short clipY = 101;
    private static short clipHeight = 47;
    /**
     * Black panel behind text pages, with the header image at logoY and the footer image at
     * footerY.
     */
    private static short panelTop = 15;
    private static short panelHeight = 130;
    private static short logoY = 16;
    private static short footerY = 143;
    /**
     * Rows drawn by drawList and lines per help page; also the limit used when clamping
     * helpScroll.
     */
    private static byte visibleCount = 9;
    /**
     * Number of labels in optionsMenuItems, set whenever that array is rebuilt; render loops over
     * exactly this many.
     */
    private static byte rowCount = 0;

    // Animation timing
    private byte ticker = 10;
    /**
     * Frame counter shared by drawArrows and drawCursor, each of which increments it on every
     * call. isConfirmPressed and the scroll starters reset it to 0, and the intro sets it to -1.
     */
    private byte animStep = 0;

    // Resources
    private BitmapFont font;

    /**
     * Image set loaded in the constructor; the scene reads indices 0, 3, 4, 5 and 6.
     */
    private Image[] images;
    /**
     * Image centred during the intro while showHint is set; replaced each step by a transformed
     * frame.
     */
    private Image bgImage;
    /**
     * Backdrop for every menu state; set when the menu opens and replaceable from outside through
     * setBackdrop.
     */
    private Image menuBg = null;

    /**
     * The two glyph sets are swapped into font.glyphImages before each drawString, choosing the
     * highlighted or normal look for that string.
     */
    private Image[] highlightFonts = null;
    private Image[] normalFonts = null;

    // Horizontal slide state
    private short hdeg = 0;
    /**
     * In the intro it gates drawing bgImage; in the list states it gates drawing images[4] at
     * hintY.
     */
    private boolean showHint = false;
    /**
     * Created in the constructor and cancelled and nulled in release(), so scheduleBlink must not
     * run after release().
     */
    private Timer timer = null;
    /**
     * Lines of the open text page; state 70 reads it and state 110 draws it, and returnToMenu
     * clears it.
     */
    private String[] helpText = null;

    // Vertical scroll state
    private String[] menuItems = {" ", " ", " ", " ", " ", " "};
    /**
     * Labels of the enabled main-menu items in enabledItems order; only the first menuItemCount
     * entries belong to the current menu.
     */
    private final String[] visibleItems = new String[10];
    /**
     * Rebuilt each time the level list opens, so it follows the current options[4].
     */
    private String[] levelMenuItems = null;
    /**
     * Labels of the open fixed list (sound prompt, options or graphics); null in the main menu,
     * which makes those render branches draw nothing.
     */
    private String[] optionsMenuItems = null;
    /**
     * Number of enabled main-menu items and the wrap modulus for the main list; it is at least
     * five, because entries 2, 3, 4, 8 and 9 of enabledItems are never cleared.
     */
    private byte menuItemCount = 0;
    /**
     * Label index shown in row 0; the selected label is (scrollStart + 2) % count because row 2 is
     * the centre row.
     */
    private byte scrollStart = 0;
    /**
     * Maps a position in visibleItems back to its enabledItems index, which update() dispatches on
     * when an item is confirmed.
     */
    private int[] menuEnabledIndices = new int[10];
    /**
     * Pixel offset for both the list scroll and the cursor slide; every animation that uses it
     * resets it to 0 when it ends.
     */
    private int scrollOffset = 0;

    // Highlighted row of the scrolling list
    private byte highlightIndex = 2;

    // Selected row of the fixed lists
    private byte cursor = 0;

    // Animation state
    private short helpScroll;
    /**
     * Show the pressed frame of each arrow; drawArrows clears both once animStep reaches 3.
     */
    private boolean arrowUp = false;
    private boolean arrowDown = false;
    /**
     * Top-left corner of the rounded cursor bar.
     */
    private int cursorX;
    private int cursorY;
    /**
     * True from a confirm press until update() consumes pendingConfirm; while it is set, list
     * states ignore navigation keys.
     */
    private boolean animating = false;
    /**
     * Set by drawCursor after a few frames of the confirm animation, or directly by intro key
     * presses; update() acts on it first thing and clears it.
     */
    private boolean pendingConfirm = false;
    /**
     * Static, so it is shared by all canvases; it makes a null-image drawBackground fill with
     * white instead of black.
     */
    private static boolean inverted = false;
    /**
     * In the intro states, marks that the end position has been reached and a 10-tick hold is
     * running before the next state starts.
     */
    private boolean transitionPending = false;
    /**
     * Tells state 110 which list to return to; only 100 is ever stored here, and any other value
     * leads back to options.
     */
    private static byte lastMenu = 0;

    // Cursor slide origin
    private int slideBaseY = 0;

    /**
     * Loads the images and font and reports progress twice by 10. Keeps both glyph sets for later
     * swaps and starts with the highlighted set.
     */
    MenuCanvas(Image[] highlightFonts, Image[] normalFonts) {

        try {
            // loadImageSets returns one array per requested set; only the first is kept.
            images = Utils.loadImageSets("/mdec.fpi", new short[]{0, 3, 4, 5}, null)[0];
        } catch (java.io.IOException e) {

        }

        // Holds the untransformed intro image until the first transform replaces it.
        bgImage = images[3];
        GameMain.addProgress(10);

        font = new BitmapFont("/fonts/font.ffp", false);

        // set the font
        this.highlightFonts = highlightFonts;
        this.normalFonts = normalFonts;
        font.glyphImages = highlightFonts;

        GameMain.addProgress(10);

        // A fresh Timer per canvas; release() cancels it.
        timer = new Timer();
    }

    /**
     * Only the first start() plays the intro, because Brat2.introShown is set at the end either
     * way; later starts go straight to the main menu.
     */
    final void start() {
        if (!Brat2.introShown) {
            // Sound option is zeroed for the intro; the sound prompt sets it again after language
            // selection.
            GameMain.options[0] = 0;
            // Start the intro animation
            displayState = 11;
            ticker = 10;
            showHint = false;
            // Starting value for hdeg; states 11 and 13 raise it to 0 and states 12 and 14 lower
            // it back to -230.
            hdeg = -230;
        } else {
            // Skips language and sound selection and opens the main menu with its background.
            menuBg = images[0];
            // Initialize menu state
            prepareMenu();
            scheduleBlink();
        }
        Brat2.introShown = true;
    }

    /**
     * Stops sound, drops the image references and cancels the timer; java.util.Timer.cancel
     * discards tasks not yet run, so no BlinkTask fires after this.
     */
    final void release() {
        GameMain.stopSound();
        images = null;
        bgImage = null;
        menuBg = null;
        timer.cancel();
        timer = null;
    }

    public final void stop() {
        GameMain.stopSound();
    }

    public final void resume() {
        GameMain.playMusic((byte) 0, (byte) -1);
    }

    /**
     * Draws the current state; each branch paints its own background first, so no frame depends on
     * the previous one.
     */
    public final void render(Graphics g) {
        switch (displayState) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Anchors used are 0 (TOP | LEFT), 3 (HCENTER | VCENTER) and 17 (HCENTER | TOP);
                // states 15 and 16 show only the backdrop and images[4].
                drawBackground(g, images[0]);
                if (displayState == 15 || displayState == 16) {
                    g.drawImage(images[4], 64, hintY, 17);
                    return;
                }
                // For states 11 to 14 the screen is then filled solid and sparkled, and bgImage is
                // centred at (64, 80) once showHint is on.
                drawBackground(g, null);
                if (showHint) {
                    g.drawImage(bgImage, 64, 80, 3);
                    return;
                }
                break;
            case 40:
            case 41:
            case 42:
                drawBackground(g, menuBg);
                drawCursor(g);
                if (optionsMenuItems != null) {
                    // Row 0 is the prompt text and is always highlighted along with the cursor
                    // row. X is (128 - width) >> 1 because shift binds looser than minus: a 40 px
                    // label starts at 44.
                    for (int i = rowCount - 1; i >= 0; --i) {
                        if (i == cursor || i == 0) {
                            font.glyphImages = highlightFonts;
                            font.drawString(g, 128 - font.stringWidth(optionsMenuItems[i]) >> 1, listTop + i * rowHeight, optionsMenuItems[i]);
                        } else {
                            font.glyphImages = normalFonts;
                            font.drawString(g, 128 - font.stringWidth(optionsMenuItems[i]) >> 1, listTop + i * rowHeight, optionsMenuItems[i]);
                        }
                    }
                    return;
                }
                break;
            case 50:
            case 51:
            case 52:
                drawBackground(g, menuBg);
                if (showHint) {
                    g.drawImage(images[4], 64, hintY, 17);
                }
                drawCursor(g);
                drawList(g, menuItems, menuItemCount);
                drawArrows(g, true);
                return;
            case 60:
            case 61:
            case 62:
                drawBackground(g, menuBg);
                if (showHint) {
                    g.drawImage(images[4], 64, hintY, 17);
                }
                drawCursor(g);
                if (optionsMenuItems != null) {
                    for (int i = rowCount - 1; i >= 0; --i) {
                        if (i == cursor) {
                            font.glyphImages = highlightFonts;
                            font.drawString(g, 128 - font.stringWidth(optionsMenuItems[i]) >> 1, listTop + i * rowHeight, optionsMenuItems[i]);
                        } else {
                            font.glyphImages = normalFonts;
                            font.drawString(g, 128 - font.stringWidth(optionsMenuItems[i]) >> 1, listTop + i * rowHeight, optionsMenuItems[i]);
                        }
                        // The highlighted row takes icon 9 or 7 and the other row 8 or 6; option
                        // value 1 picks 9 or 8. Rows 0 and 1 show options[0] and options[1].
                        int iconIdx = 0;
                        if (cursor == 0) {
                            iconIdx = GameMain.options[0] == 1 ? 9 : 7;
                        } else {
                            iconIdx = GameMain.options[0] == 1 ? 8 : 6;
                        }
                        g.drawImage(GameMain.globalImages[iconIdx], 103, listTop + rowInset, 0);
                        if (cursor == 1) {
                            iconIdx = GameMain.options[1] == 1 ? 9 : 7;
                        } else {
                            iconIdx = GameMain.options[1] == 1 ? 8 : 6;
                        }
                        g.drawImage(GameMain.globalImages[iconIdx], 103, listTop + rowHeight + rowInset, 0);
                    }
                    return;
                }
                break;
            case 70:
                drawBackground(g, menuBg);
                drawPanel(g);
                drawHelpText(g, false, false);
                drawArrows(g, false);
                font.glyphImages = normalFonts;
                // Right-aligns the back hint 2 px from the right edge, with its y taken from
                // font.spaceWidth above the bottom.
                font.drawString(g, 128 - font.stringWidth(GameMain.texts[GameMain.TEXT_BACK_HINT]) - 2, 160 - font.spaceWidth, GameMain.texts[GameMain.TEXT_BACK_HINT]);
                return;
            case 90:
            case 91:
            case 92:
                drawBackground(g, menuBg);
                if (showHint) {
                    g.drawImage(images[4], 64, hintY, 17);
                }
                drawCursor(g);
                drawList(g, levelMenuItems, listLength);
                drawArrows(g, true);
                break;
            case 100:
            case 101:
            case 102:
                drawBackground(g, menuBg);
                drawCursor(g);
                if (optionsMenuItems != null) {
                    for (int i = rowCount - 1; i >= 0; --i) {
                        if (i == cursor) {
                            font.glyphImages = highlightFonts;
                            font.drawString(g, 128 - font.stringWidth(optionsMenuItems[i]) >> 1, listTop + i * rowHeight, optionsMenuItems[i]);
                            // Marks the row whose index equals options[2], using icon 9 on the
                            // highlighted row and 8 otherwise.
                            if (GameMain.options[2] == i) {
                                g.drawImage(GameMain.globalImages[9], 103, listTop + rowInset + i * rowHeight, 0);
                            }
                        } else {
                            font.glyphImages = normalFonts;
                            font.drawString(g, 128 - font.stringWidth(optionsMenuItems[i]) >> 1, listTop + i * rowHeight, optionsMenuItems[i]);
                            if (GameMain.options[2] == i) {
                                g.drawImage(GameMain.globalImages[8], 103, listTop + rowInset + i * rowHeight, 0);
                            }
                        }
                    }
                    return;
                }
                break;
            case 110:
                drawBackground(g, menuBg);
                drawPanel(g);
                drawHelpText(g, true, true);
                font.glyphImages = normalFonts;
                font.drawString(g, 128 - font.stringWidth(GameMain.texts[GameMain.TEXT_BACK_HINT]) - 2, 160 - font.spaceWidth, GameMain.texts[GameMain.TEXT_BACK_HINT]);
                return;
            case 111:
            case 112:
            case 113:
                drawBackground(g, menuBg);
                drawCursor(g);
                if (Brat2.languageNames != null) {
                    // Draws exactly seven rows, so Brat2.languageNames must hold at least indices
                    // 0 to 6.
                    for (int i = 6; i >= 0; --i) {
                        if (i == cursor) {
                            font.glyphImages = highlightFonts;
                            font.drawString(g, 128 - font.stringWidth(Brat2.languageNames[i]) >> 1, startTextY + i * rowHeight, Brat2.languageNames[i]);
                        } else {
                            font.glyphImages = normalFonts;
                            font.drawString(g, 128 - font.stringWidth(Brat2.languageNames[i]) >> 1, startTextY + i * rowHeight, Brat2.languageNames[i]);
                        }
                    }
                    return;
                }
                break;
        }
    }

    // Draw the black text panel and the decorative header and footer images
    private static void drawPanel(Graphics g) {
        // Fills a black band from y 15 to 145 behind the text, then draws two global images at its
        // top and bottom.
        g.setColor(0);
        g.fillRect(0, panelTop, 128, panelHeight);
        g.drawImage(GameMain.globalImages[1], 0, logoY, 0);
        g.drawImage(GameMain.globalImages[0], 0, footerY, 0);
    }

    // Draw the scrolling vertical list of labels
    private void drawList(Graphics g, String[] labels, byte count) {
        if (labels == null) {
            return;
        }
        // The clip is saved and restored so the list's clip window does not cut off later drawing
        // in the same frame.
        int saveClipX = g.getClipX();
        int saveClipY = g.getClipY();
        int saveClipW = g.getClipWidth();
        int saveClipH = g.getClipHeight();
        g.setClip(0, clipY, 128, clipHeight);
        for (int i = 0; i < visibleCount; ++i) {
            // Wraps through the labels: with count 6 and scrollStart 4 the rows show 4, 5, 0, 1,
            // 2, ..., and centre row 2 shows label 0. A count of 0 would divide by zero.
            int idx = (scrollStart + i) % count;
            if (i == highlightIndex) {
                font.glyphImages = highlightFonts;
                font.drawString(g, 128 - font.stringWidth(labels[idx]) >> 1, textTop + i * rowHeight + scrollOffset, labels[idx]);
            } else {
                font.glyphImages = normalFonts;
                font.drawString(g, 128 - font.stringWidth(labels[idx]) >> 1, textTop + i * rowHeight + scrollOffset, labels[idx]);
            }
        }
        g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
    }

    // Draw the visible lines of the loaded text page, optionally centred vertically and horizontally
    private void drawHelpText(Graphics g, boolean centerY, boolean centerX) {
        // Centring uses (footerY - logoY - lines * lineHeight) >> 1 from logoY: 5 lines give (143
        // - 16 - 55) >> 1 = 36, so text starts at 52; otherwise it starts at menuTop.
        int startY = centerY ? logoY + (footerY - logoY - helpText.length * lineHeight >> 1) : (int) menuTop;
        for (int i = visibleCount - 1; i >= 0; --i) {
            font.glyphImages = highlightFonts;
            try {
                // Lines past the end of helpText throw and are caught, so a page shorter than the
                // window just draws fewer lines. X is centred or fixed at 6.
                font.drawString(g, centerX ? 128 - font.stringWidth(helpText[helpScroll + i]) >> 1 : 6, startY + i * lineHeight, helpText[helpScroll + i]);
            } catch (Exception ex) {
            }
        }
    }

    // Draw up/down arrow indicators
    private void drawArrows(Graphics g, boolean menuMode) {
        // Frames 3 and 5 are the pressed arrows and 2 and 4 the idle ones.
        int upFrame = arrowUp ? 3 : 2;
        int downFrame = arrowDown ? 5 : 4;
        g.drawImage(GameMain.globalImages[upFrame], 61, menuMode ? iconYTop : slotYTop, 0);
        g.drawImage(GameMain.globalImages[downFrame], 61, menuMode ? iconYBottom : slotYBottom, 0);
        // The press resets animStep to 0, so the pressed frames last until this call sees 3, i.e.
        // four renders when nothing else advances the counter.
        if (animStep++ == 3) {
            arrowDown = false;
            arrowUp = false;
        }
    }

    // Draw the cursor bar; while confirming it turns red and arms the pending action after a few frames
    private void drawCursor(Graphics g) {
        // The bar colour depends on whether a confirmation is running; the bar is 114 px wide with
        // corner arcs of 3.
        g.setColor(animating ? 14090240 : 4011817);
        g.fillRoundRect(cursorX, cursorY, 114, barHeight, 3, 3);
        if (!animating) {
            return;
        }
        // In fixed lists this arms on the third render after the press. In the scrolling lists
        // drawArrows also advances animStep in the same render (0 to 2 in the first), so it arms
        // on the second.
        if (animStep++ == 2) {
            pendingConfirm = true;
        }
    }


    // Fill the screen with a solid colour or draw the given image, then add eight random sparkles
    private static void drawBackground(Graphics g, Image img) {
        // With no image the whole screen is filled, white when inverted is set and black
        // otherwise; a given image is drawn at the origin.
        if (img == null) {
            if (inverted) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }
            g.fillRect(0, 0, 128, 160);
        } else {
            g.drawImage(img, 0, 0, 0);
        }
        // Eight streaks at random spots, each drawn pixel by pixel down and to the left for 2 to
        // 11 pixels with a colour value raised by a fixed step per pixel, then a short tail line
        // in the last colour.
        for (int i = 8; i > 0; --i) {
            int startX = Utils.randomInt(128);
            int startY = Utils.randomInt(160);
            int colShift = 1052688;
            int len = 2 + Utils.randomInt(10);
            int extra = 0;
            for (extra = 0; extra < len; ++extra) {
                g.setColor(colShift);
                g.drawLine(startX - extra, startY + extra, startX - extra, startY + extra);
                colShift += 1052688;
            }
            g.setColor(colShift);
            g.drawLine(startX - extra, startY + extra, startX - 2 - extra, startY + 2 + extra);
        }
    }

    /**
     * State 15 holds for 40 updates and then opens language selection.
     */
    private void beginFadeIn() {
        displayState = 15;
        ticker = 40;
    }

    /**
     * Rebuilds the main menu from enabledItems, sets the cursor bar on the centre row and enters
     * state 50.
     */
    private void prepareMenu() {
        showHint = false;
        // Enable/disable menu items based on game state
        // Item 0 needs a stored level index >= 0
        enabledItems[0] = GameMain.options[3] >= 0;
        // Item 1 (level select) needs options[4] > 0
        enabledItems[1] = GameMain.options[4] > 0;
        // Item 5 needs the MIDlet's extra content
        enabledItems[5] = Brat2.instance.friendSms != null;
        // Item 7 needs a link URL
        enabledItems[7] = Brat2.instance.wapLink != null;
        // Build the enabled items list
        byte count = 0;
        // Walks all ten flags in order, so visibleItems and menuEnabledIndices stay parallel and
        // keep the texts order.
        for (byte i = 0; i < 10; ++i) {
            if (!enabledItems[i]) {
                continue;
            }
            visibleItems[count] = GameMain.texts[i];
            menuEnabledIndices[count] = i;
            count = (byte) (count + 1);
        }
        menuItemCount = count;
        displayState = 50;
        cursorX = 7;
        cursorY = panelY;
        menuItems = visibleItems;
        // Puts the first enabled item in the centre row: with 6 items scrollStart is 4, and (4 +
        // 2) % 6 = 0.
        scrollStart = (byte) (menuItemCount - 2);
        highlightIndex = 2;
    }

    /**
     * First acts on a confirmed choice for the current state, then handles input or animation for
     * whatever state that left, so a confirm can change state and take input in the same update.
     */
    public final void update(GameView v) {
        if (pendingConfirm) {
            pendingConfirm = false;
            animating = false;
            if (displayState == 50) {
                // This is the menu state
                // Get the actual state based on position in menu
                int idx = (scrollStart + 2) % menuItemCount;
                switch (menuEnabledIndices[idx]) {
                    case 0: // Start at the stored level
                        GameMain.instance.selectLevel(GameMain.options[3]);
                        break;
                    case 2: // Start/New game
                        GameMain.instance.selectLevel((byte) 0);
                        break;
                    case 1: // Level select
                        // Example: options[4] = 3 gives 5 rows, texts at the level-name base plus
                        // 0 to 4, after which row 4 is replaced by the back label, leaving levels
                        // 0 to 3.
                        listLength = (byte)(GameMain.options[4] + 2);
                        levelMenuItems = new String[listLength];
                        for (int i = 0; i < listLength; i++) {
                            levelMenuItems[i] = GameMain.texts[GameMain.TEXT_LEVEL_NAME_BASE + i];
                        }
                        levelMenuItems[listLength - 1] = GameMain.texts[GameMain.TEXT_BACK_HINT];
                        displayState = 90;
                        cursorX = 7;
                        cursorY = panelY;
                        // Centres row 0, the first level, as prepareMenu does for the main menu.
                        scrollStart = (byte)(listLength - 2);
                        highlightIndex = 2;
                        scrollOffset = 0;
                        break;
                    case 3: // Options
                        openOptions();
                        break;
                    case 4: // Help
                        try {
                            // The page is read from a folder named by the current language code; a
                            // failed read leaves helpText as it was.
                            helpText = Utils.loadText("/" + Brat2.languageCodes[GameMain.options[5]] + "/help.txt", font);
                        } catch (java.io.IOException e) { }
                        displayState = 70;
                        helpScroll = 0;
                        break;
                    case 5:
                        GameMain.stopSound();
                        GameMain.instance.setState(null, new byte[]{8}, (byte) 8);
                        helpScroll = 0;
                        break;
                    case 7: // Open the link, then exit
                        GameMain.stopSound();
                        try {
                            // Hands the stored link to the platform, then quits whether or not the
                            // request succeeded.
                            Brat2.instance.platformRequest(Brat2.instance.wapLink);
                        } catch (ConnectionNotFoundException e) {
                        }
                        Brat2.instance.quit();
                        helpScroll = 0;
                        break;
                    case 8:
                        GameMain.instance.setState(null, new byte[]{6}, (byte) 6);
                        helpScroll = 0;
                        break;
                    case 9: // Exit
                        Brat2.instance.quit();
                        break;
                }
            } else if (displayState == 60) {
                // This is the options state
                switch (cursor) {
                    case 0: // Sound toggle
                        // Turning sound on restarts music track 0; turning it off stops all sound.
                        GameMain.options[0] = (byte) (GameMain.options[0] == 1 ? 0 : 1);
                        if (GameMain.options[0] == 1) {
                            GameMain.playMusic((byte) 0, (byte) -1);
                            break;
                        }
                        GameMain.stopSound();
                        break;
                    case 1: // Vibration toggle
                        // 1 - value swaps 0 and 1, then a vibration is triggered.
                        GameMain.options[1] = (byte) (1 - GameMain.options[1]);
                        GameMain.vibrate();
                        break;
                    case 2: // Graphics settings
                        openGraphics();
                        break;
                    default: // Return to menu
                        try {
                            // The menu is left whether or not saving the options succeeds.
                            GameMain.saveOptions();
                        } catch (Exception e) {
                        }
                        returnToMenu();
                        break;
                }
            } else if (displayState == 90) {
                // This is the level select state
                int idx = (scrollStart + 2) % listLength;
                // The last row is the back label; every earlier row is the level with that index.
                if (idx < listLength - 1) {
                    GameMain.instance.selectLevel((byte) idx);
                } else {
                    returnToMenu();
                    // Places the second enabled main-menu item in the centre: (menuItemCount - 1 +
                    // 2) % menuItemCount = 1.
                    scrollStart = (byte) (menuItemCount - 1);
                }
            } else if (displayState == 40) {
                // Row 1 of the prompt turns sound on and plays music; row 2 leaves it off. Both
                // lead to the main menu.
                if (cursor == 1) {
                    GameMain.options[0] = 1;
                    GameMain.playMusic((byte) 0, (byte) -1);
                } else {
                    GameMain.options[0] = 0;
                }
                prepareMenu();
            } else if (displayState == 111) {
                // The chosen row becomes the language index, and its tutorial and string tables
                // are loaded before any label below is read, so the sound prompt appears in that
                // language.
                GameMain.options[5] = cursor;
                try {
                    GameMain.tutorialTexts = Utils.readLines("/" + Brat2.languageCodes[GameMain.options[5]] + "/tutorial.txt", 0);
                    GameMain.texts = Utils.readLines("/" + Brat2.languageCodes[GameMain.options[5]] + "/strings.txt", 0);
                } catch (java.io.IOException e) {
                }

                rowCount = 3;
                optionsMenuItems = new String[rowCount];
                optionsMenuItems[0] = GameMain.texts[GameMain.soundPromptText];
                optionsMenuItems[1] = GameMain.texts[GameMain.TEXT_YES];
                optionsMenuItems[2] = GameMain.texts[GameMain.TEXT_NO];
                cursor = 1;
                cursorX = 7;
                // Puts the bar on row 1, matching cursor = 1.
                cursorY = panelY - rowHeight;
                displayState = 40;
                scheduleBlink();
            } else if (displayState == 100) {
                switch (cursor) {
                    case 3: // Return to options
                        openOptions();
                        break;
                    default:
                        // Rows 0 to 2 store the chosen graphics setting in options[2] and keep the
                        // list open.
                        if (cursor <= 2) {
                            GameMain.options[2] = cursor;
                            break;
                        }
                        GameMain.options[2] = 2;
                        try {
                            helpText = Utils.loadText("/" + Brat2.languageCodes[GameMain.options[5]] + "/nograph.txt", font);
                        } catch (java.io.IOException e) {
                        }
                        lastMenu = 100;
                        displayState = 110;
                        helpScroll = 0;
                        break;
                }
            } else if (displayState <= 14) {
                beginFadeIn();
            }
        }
        switch (displayState) {

            // Each intro state waits 10 updates, then sets ticker to 1 so every later update takes
            // a step.
            case 11:
                if (isConfirmPressed(v)) {
                    pendingConfirm = true;
                    return;
                }
                if (--ticker == 0) {
                    showHint = true;
                    ticker = 1;
                    // From -230 the step is 4 up to -150, then 10: -230 reaches -150 after 20
                    // steps, goes to -146, then 15 steps of 10 end at 4, where the plain image is
                    // shown.
                    hdeg += hdeg > -150 ? 10 : 4;

                    // On reaching 0 the plain image is held for 10 updates with transitionPending
                    // set; the next step after the hold moves on.
                    if (hdeg >= 0 && !transitionPending) {
                        bgImage = images[3];
                        ticker = 10;
                        transitionPending = true;
                        return;
                    } else if (transitionPending) {
                        transitionPending = false;
                        displayState = 12;
                        ticker = 10;
                        animStep = -1;
                    } else {
                        bgImage = Utils.transformImage(images[3], hdeg);
                    }
                    return;
                } else {
                    return;
                }

            case 12:
                if (isConfirmPressed(v)) {
                    pendingConfirm = true;
                    return;
                }
                if (--ticker == 0) {
                    ticker = 1;
                    // Going down the step is 4 while above -80 and 20 after that, until -230 or
                    // below starts the hold before state 13.
                    hdeg -= hdeg > -80 ? 4 : 20;

                    if (hdeg <= -230 && !transitionPending) {
                        ticker = 10;
                        transitionPending = true;
                        return;
                    } else if (transitionPending) {
                        transitionPending = false;
                        displayState = 13;
                        ticker = 10;
                        showHint = false;
                        // Resets the value so state 13 plays the same rise with images[5].
                        hdeg = -230;
                    } else {
                        bgImage = Utils.transformImage(images[3], hdeg);
                    }
                    return;
                } else {
                    return;
                }

            case 13:
                if (isConfirmPressed(v)) {
                    pendingConfirm = true;
                    return;
                }
                if (--ticker == 0) {
                    showHint = true;
                    ticker = 1;
                    hdeg += hdeg > -150 ? 10 : 4;

                    if (hdeg >= 0 && !transitionPending) {
                        bgImage = images[5];
                        ticker = 10;
                        transitionPending = true;
                        return;
                    } else if (transitionPending) {
                        transitionPending = false;
                        ticker = 10;
                        animStep = -1;
                        displayState = 14;
                    } else {
                        bgImage = Utils.transformImage(images[5], hdeg);
                    }
                    return;
                } else {
                    return;
                }

            case 14:
                if (isConfirmPressed(v)) {
                    pendingConfirm = true;
                    return;
                }
                if (--ticker == 0) {
                    ticker = 1;
                    // Like state 12 with images[5]; after its hold it goes to the pause in state
                    // 15.
                    hdeg -= hdeg > -80 ? 4 : 20;

                    if (hdeg <= -230 && !transitionPending) {
                        showHint = false;
                        ticker = 10;
                        transitionPending = true;
                        return;
                    } else if (transitionPending) {
                        transitionPending = false;
                        beginFadeIn();
                    } else {
                        bgImage = Utils.transformImage(images[5], hdeg);
                    }
                    return;
                } else {
                    return;
                }

            // After the pause the menu backdrop is set, language selection opens and the timer
            // gets a BlinkTask.
            case 15:
                if (--ticker == 0) {
                    transitionPending = false;
                    menuBg = images[0];
                    openLanguages();
                    scheduleBlink();
                    return;
                } else {
                    return;
                }

            case 16:
                if (isConfirmPressed(v)) {
                    pendingConfirm = true;
                    return;
                }
                // Same lowering steps as state 14, but frames come from images[6] and the end
                // opens language selection directly.
                if (--ticker == 0) {
                    ticker = 1;
                    hdeg -= hdeg > -80 ? 4 : 20;

                    if (hdeg <= -230 && !transitionPending) {
                        showHint = false;
                        ticker = 10;
                        transitionPending = true;
                        return;
                    } else if (transitionPending) {
                        transitionPending = false;
                        menuBg = images[0];
                        openLanguages();
                        scheduleBlink();
                    } else {
                        bgImage = Utils.transformImage(images[6], hdeg);
                    }
                    return;
                } else {
                    return;
                }

            // Movement needs the key held with a hold time of 0, so a key that stays held with a
            // growing hold time moves the cursor only once.
            case 40:
                if (animating) {
                    return;
                }
                if (v.isUpHeld() && v.getUpHoldTime() == 0) {
                    // The cursor never goes above row 1, since row 0 is the prompt; a move that
                    // would pass the limit is undone without any slide.
                    if (--cursor < 1) {
                        cursor = 1;
                        return;
                    } else {
                        setSlideState((byte) 41);
                        return;
                    }
                } else if (v.isDownHeld() && v.getDownHoldTime() == 0) {
                    if (++cursor > 2) {
                        cursor = 2;
                        return;
                    } else {
                        setSlideState((byte) 42);
                        return;
                    }
                }
                // Called only for its side effect of starting the confirm animation.
                isConfirmPressed(v);
                return;

            case 41:
                slideBack((byte) 40);
                return;

            case 42:
                slideForward((byte) 40);
                return;

            case 50:
                if (animating) {
                    return;
                }
                // The highlight moves to the neighbouring row while the list spins, so that label
                // is lit as it slides into the centre.
                if (v.isUpHeld() && v.getUpHoldTime() == 0) {
                    arrowUp = true;
                    setUpwardState((byte) 52);
                    return;
                } else if (v.isDownHeld() && v.getDownHoldTime() == 0) {
                    arrowDown = true;
                    setDownwardState((byte) 51);
                    return;
                }
                isConfirmPressed(v);
                return;

            case 51:
                // 2 px per update: with rowHeight 16 the scroll ends after 8 updates, moves the
                // ring by one label and re-highlights the centre.
                scrollOffset -= 2;
                if (scrollOffset <= -rowHeight) {
                    displayState = 50;
                    scrollStart = (byte) ((scrollStart + 1) % menuItemCount);
                    scrollOffset = 0;
                    highlightIndex = 2;
                }
                return;

            case 52:
                scrollOffset += 2;
                if (scrollOffset >= rowHeight) {
                    displayState = 50;
                    // Adding menuItemCount keeps the result non-negative: scrollStart 0 with 6
                    // items becomes 5.
                    scrollStart = (byte) ((scrollStart + menuItemCount - 1) % menuItemCount);
                    scrollOffset = 0;
                    highlightIndex = 2;
                }
                return;

            case 60:
                if (animating) {
                    return;
                }
                if (v.isUpHeld() && v.getUpHoldTime() == 0) {
                    if (--cursor < 0) {
                        cursor = 0;
                        return;
                    } else {
                        setSlideState((byte) 61);
                        return;
                    }
                } else if (v.isDownHeld() && v.getDownHoldTime() == 0) {
                    if (++cursor > 3) {
                        cursor = 3;
                        return;
                    } else {
                        setSlideState((byte) 62);
                        return;
                    }
                }
                isConfirmPressed(v);
                return;

            case 61:
                slideBack((byte) 60);
                return;

            case 62:
                slideForward((byte) 60);
                return;

            // The help page scrolls one line per press, between 0 and helpText.length -
            // visibleCount; 20 lines allow 0 to 11, and a page of nine or fewer lines stays at 0.
            case 70:
                if (v.isUpHeld() && v.getUpHoldTime() == 0) {
                    arrowDown = false;
                    arrowUp = true;
                    animStep = 0;
                    helpScroll -= helpScroll <= 0 ? 0 : 1;
                    return;
                } else if (v.isDownHeld() && v.getDownHoldTime() == 0) {
                    arrowUp = false;
                    arrowDown = true;
                    animStep = 0;
                    helpScroll += helpScroll >= helpText.length - visibleCount ? 0 : 1;
                    return;
                } else if ((v.isFireHeld() && v.getFireHoldTime() == 0) || (v.isKey1Held() && v.getKey1HoldTime() == 0) || (v.isKey2Held() && v.getKey2HoldTime() == 0)) {
                    returnToMenu();
                    return;
                } else {
                    return;
                }

            case 90:
                if (animating) {
                    return;
                }
                if (v.isUpHeld() && v.getUpHoldTime() == 0) {
                    arrowUp = true;
                    setUpwardState((byte) 92);
                    return;
                } else if (v.isDownHeld() && v.getDownHoldTime() == 0) {
                    arrowDown = true;
                    setDownwardState((byte) 91);
                    return;
                }
                isConfirmPressed(v);
                return;

            case 91:
                scrollOffset -= 2;
                if (scrollOffset <= -rowHeight) {
                    displayState = 90;
                    scrollStart = (byte) ((scrollStart + 1) % listLength);
                    scrollOffset = 0;
                    highlightIndex = 2;
                }
                return;

            case 92:
                scrollOffset += 2;
                if (scrollOffset >= rowHeight) {
                    displayState = 90;
                    scrollStart = (byte) ((scrollStart + listLength - 1) % listLength);
                    scrollOffset = 0;
                    highlightIndex = 2;
                }
                return;

            case 100:
                if (animating) {
                    return;
                }
                if (v.isUpHeld() && v.getUpHoldTime() == 0) {
                    if (--cursor < 0) {
                        cursor = 0;
                        return;
                    } else {
                        setSlideState((byte) 101);
                        return;
                    }
                } else if (v.isDownHeld() && v.getDownHoldTime() == 0) {
                    if (++cursor > 3) {
                        cursor = 3;
                        return;
                    } else {
                        setSlideState((byte) 102);
                        return;
                    }
                }
                isConfirmPressed(v);
                return;

            case 101:
                slideBack((byte) 100);
                return;

            case 102:
                slideForward((byte) 100);
                return;

            // The text page returns on a confirm key; animating is cleared at once because this
            // state draws no cursor to arm pendingConfirm.
            case 110:
                if (isConfirmPressed(v)) {
                    animating = false;
                    if (lastMenu == 100) {
                        openGraphics();
                    } else {
                        openOptions();
                    }
                    return;
                }
                return;

            case 111:
                if (animating) {
                    return;
                }
                if (v.isUpHeld() && v.getUpHoldTime() == 0) {
                    if (--cursor < 0) {
                        cursor = 0;
                        return;
                    } else {
                        setSlideState((byte) 112);
                        return;
                    }
                } else if (v.isDownHeld() && v.getDownHoldTime() == 0) {
                    // Seven rows, 0 to 6, matching the seven names drawn.
                    if (++cursor > 6) {
                        cursor = 6;
                        return;
                    } else {
                        setSlideState((byte) 113);
                        return;
                    }
                }
                isConfirmPressed(v);
                return;

            case 112:
                slideBack((byte) 111);
                return;

            case 113:
                slideForward((byte) 111);
                return;

            default:
                return;
        }
    }

    // Linearly move the animated cursor slot downward (one row)
    private void slideForward(byte nextState) {
        // Moves the bar from slideBaseY by scrollOffset, then snaps it exactly one row lower: from
        // 102 it goes 104, 106, ... and stops at 118.
        scrollOffset += 2;
        if (scrollOffset >= rowHeight) {
            displayState = nextState;
            scrollOffset = 0;
            cursorY = (short) (slideBaseY + rowHeight);
        } else {
            cursorY = (short) (slideBaseY + scrollOffset);
        }
    }

    // Linearly move the animated cursor slot upward (one row)
    private void slideBack(byte nextState) {
        // Mirror of slideForward: the bar ends exactly one row above slideBaseY, and scrollOffset
        // goes back to 0 for the next animation.
        scrollOffset -= 2;
        if (scrollOffset <= -rowHeight) {
            displayState = nextState;
            scrollOffset = 0;
            cursorY = (short) (slideBaseY - rowHeight);
        } else {
            cursorY = (short) (slideBaseY + scrollOffset);
        }
    }

    // Return true and start the confirmation animation if a confirm key was just pressed
    private boolean isConfirmPressed(GameView v) {
        // Fire, key 1 and key 2 all confirm; each needs a hold time of 0, like the arrow keys.
        if ((v.isFireHeld() && v.getFireHoldTime() == 0) || (v.isKey1Held() && v.getKey1HoldTime() == 0) || (v.isKey2Held() && v.getKey2HoldTime() == 0)) {
            animating = true;
            animStep = 0;
            return true;
        }
        return false;
    }

    private void openLanguages() {
        // Starts on the current language, so options[5] must be within 0 to 6.
        cursor = GameMain.options[5];  // Current language
        // Centre the seven language rows vertically
        startTextY = (160 - (7 * font.spaceWidth + 6 * (rowHeight - font.spaceWidth))) / 2;
        cursorX = 7;
        // Centres the 13 px bar on the row: with spaceWidth 8, 28 - (13 - 8) / 2 = 26 for row 0,
        // plus 16 per row.
        cursorY = (short) (startTextY - (barHeight - font.spaceWidth) / 2 + cursor * rowHeight);
        displayState = 111;
    }

    private void openGraphics() {
        // Three settings plus a back row; the cursor starts on row 1, and the bar at panelY -
        // rowHeight matches it.
        rowCount = 4;
        optionsMenuItems = new String[rowCount];
        optionsMenuItems[0] = GameMain.texts[GameMain.graphicsOption0Text];
        optionsMenuItems[1] = GameMain.texts[GameMain.graphicsOption1Text];
        optionsMenuItems[2] = GameMain.texts[GameMain.graphicsOption2Text];
        optionsMenuItems[3] = GameMain.texts[GameMain.TEXT_BACK_HINT];
        cursor = 1;
        cursorX = 7;
        cursorY = panelY - rowHeight;
        displayState = 100;
    }

    /**
     * Stores the start y so the slide helpers move the bar relative to it.
     */
    private void setSlideState(byte nextState) {
        displayState = nextState;
        scrollOffset = 0;
        slideBaseY = cursorY;
    }

    // Scroll the list toward the next item (down), highlight row 3
    private void setDownwardState(byte nextState) {
        // Highlights row 3 during the scroll in state 51, whose label moves up into the centre.
        displayState = nextState;
        highlightIndex = 3;
        animStep = 0;
    }

    // Scroll the list toward the previous item (up), highlight row 1
    private void setUpwardState(byte nextState) {
        // Highlights row 1 during the scroll in state 52, whose label moves down into the centre.
        displayState = nextState;
        highlightIndex = 1;
        animStep = 0;
    }


    // Open the options list
    private void openOptions() {
        // The cursor starts on the back row 3, and panelY + rowHeight puts the bar on that row.
        rowCount = 4;
        optionsMenuItems = new String[rowCount];
        optionsMenuItems[0] = GameMain.texts[GameMain.soundText];
        optionsMenuItems[1] = GameMain.texts[GameMain.vibrationText];
        optionsMenuItems[2] = GameMain.texts[GameMain.graphicsText];
        optionsMenuItems[3] = GameMain.texts[GameMain.TEXT_BACK_HINT];
        cursor = 3;
        cursorY = panelY + rowHeight;
        displayState = 60;
    }

    // Return to the main menu state and release per-section temporaries
    private void returnToMenu() {
        // scrollStart is left as it was, so the main menu reopens on the item last shown in its
        // centre.
        optionsMenuItems = null;
        animating = false;
        helpText = null;
        cursorY = panelY;
        displayState = 50;
    }

    // Schedule the next BlinkTask after a random delay
    private void scheduleBlink() {
        // Each call queues one BlinkTask for this canvas after a delay of Utils.randomInt(1, 10)
        // times 500 ms.
        timer.schedule(new BlinkTask(this), Utils.randomInt(1, 10) * 500);
    }

    // Package-private accessors used by BlinkTask
    static Image setBackdrop(MenuCanvas c, Image i) {
        // Swaps the backdrop used by all menu states from the next render on.
        return c.menuBg = i;
    }

    static Image[] getImages(MenuCanvas c) {
        return c.images;
    }

    /**
     * Static, so the change reaches every canvas's null-image background fills.
     */
    static boolean setInverted(boolean b) {
        return inverted = b;
    }

    /**
     * Lets other classes in the package queue the next BlinkTask on this canvas's timer.
     */
    static void scheduleTick(MenuCanvas c) {
        c.scheduleBlink();
    }
}
