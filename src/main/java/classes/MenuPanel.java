/*
 * An Entity drawn on the level screen as a black panel that slides open to 107 pixels, lists menu
 * items with a highlight bar, and slides shut. update runs a state machine: 0 opening, 1 waiting
 * for a key, 2 flashing the chosen item, 3 and 4 animating a move up or down, 5 closing, 6
 * carrying out the chosen action and resetting to 0. Lists with more than three items use layout
 * 0, a wrap-around carousel of five rows with the selection fixed in the middle. Shorter lists use
 * layout 1, fixed rows with a cursor that moves and stops at the ends. draw reads the same state
 * and layout fields that update changes.
 */
package classes;

import brat2.Brat2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuPanel extends Entity {
	/**
	 * Y positions here are relative to the panel's top edge. Text is clipped to the band from
	 * CLIP_TOP down CLIP_HEIGHT pixels, that is 46 to 90.
	 */
	private static short ITEM_CENTER_IMAGE_Y = 9;
	private static short UP_ARROW_Y = 39;
	private static short DOWN_ARROW_Y = 91;
	private static short CENTER_Y = 61;
	private static short DEFAULT_SCROLL = 60;
	private static short CLIP_TOP = 46;
	private static short ITEM_GAP = 2;
	private static short SCROLL_STEP = 2;
	private static short SELECTED_OFFSET = -2;
	private static short HIGHLIGHT_HEIGHT = 13;
	private static short CLIP_HEIGHT = 44;

	private short slideOffset;

	/**
	 * 0 for the carousel and 1 for the fixed list.
	 */
	private byte layoutMode;
	private short cursorY;

	private byte state;

	private String[] labels;
	private short[] itemY;
	private String[] visibleLabels;

	/**
	 * Action codes used by update: 0 resume, 1 restart, 3 main menu, 8 next level, 9 quit, 10
	 * stay. Code 2 switches to the options list and 4 to the yes/no quit list.
	 */
	private byte[] itemActions;
	private byte selectedIndex;

	private boolean actionPending;
	private byte selectFlash;
	private byte upFlash;
	private byte downFlash;
	
	private BitmapFont font;
	private Image[] selectedImages;
	private Image[] normalImages;
	private short itemSpacing;
	
	private String[] clearedLabels = new String[] {GameMain.texts[GameMain.TEXT_NEXT_LEVEL], GameMain.texts[GameMain.TEXT_RESTART], GameMain.texts[GameMain.TEXT_MAIN_MENU], GameMain.texts[GameMain.TEXT_QUIT]};
	private byte[] clearedActions = new byte[] {8, 1, 3, 4};
	
	private String[] pauseLabels = new String[] {GameMain.texts[0], GameMain.texts[GameMain.TEXT_RESTART], GameMain.texts[GameMain.TEXT_MAIN_MENU], GameMain.texts[GameMain.TEXT_QUIT]};
	private byte[] pauseActions = new byte[] {0, 1, 3, 4};
	
	private String[] lostLabels = new String[] {GameMain.texts[0], GameMain.texts[GameMain.TEXT_RESTART], GameMain.texts[GameMain.TEXT_MAIN_MENU], GameMain.texts[GameMain.TEXT_QUIT]};
	private byte[] lostActions = new byte[] {0, 1, 3, 4};
	
	private String[] optionLabels = new String[] {GameMain.texts[GameMain.soundText], GameMain.texts[GameMain.vibrationText], GameMain.texts[GameMain.TEXT_BACK_HINT]};
	private byte[] optionActions = new byte[] {5, 6, 7};
	
	private String[] quitLabels = new String[] {GameMain.texts[GameMain.TEXT_YES], GameMain.texts[GameMain.TEXT_NO]};
	private byte[] quitActions = new byte[] {9, 10};

	protected MenuPanel(final Image[] selectedImages, final Image[] normalImages) {
		super(GameMain.instance.levelScreen, (short) -1, (short) 0, (short) 0, (byte) 0, (byte) 0, (byte) 0);

		font = new BitmapFont("/fonts/font.ffp", false);
		
		this.selectedImages = selectedImages;
		this.normalImages = normalImages;

		this.font.glyphImages = normalImages;

		// The font's space width serves as the row height. Example: a spaceWidth of 9 gives rows
		// 11 pixels apart.
		itemSpacing = (short) (this.font.spaceWidth + ITEM_GAP);

		state = 0;
		
		slideOffset = 0;

		loadMenu((byte) 0);

		selectFlash = 0;
		upFlash = 0;
		downFlash = 0;
	}

	/**
	 * layoutItems reads state, so callers must call this while state is not 3 or 4, or the
	 * selection would move. The callers in update call it from state 2 and set state 1 afterwards.
	 */
	private void setItems(String[] labels, byte[] itemActions, byte selectedIndex) {
		this.labels = labels;
		this.itemActions = itemActions;
		this.selectedIndex = selectedIndex;

		if (labels.length <= 3) {
			layoutMode = 1;

			itemY = new short[labels.length];
			visibleLabels = labels;

			layoutItems();

			// The cursor starts 2 pixels above the selected row. In carousel mode it stays at a
			// fixed 60 because the rows move instead.
			cursorY = (short) (itemY[selectedIndex] + SELECTED_OFFSET);
		} else {
			layoutMode = 0;

			itemY = new short[5];
			visibleLabels = new String[5];

			layoutItems();

			cursorY = DEFAULT_SCROLL;
		}

		actionPending = false;
	}

	private void loadMenu(byte selectedIndex) {
		// Modes 3 and 4 both show the lost list. Any other mode leaves the current items
		// unchanged.
		switch (GameMain.menuMode) {
		case 0:
			setItems(pauseLabels, pauseActions, selectedIndex);
			break;
		case 1:
			setItems(clearedLabels, clearedActions, selectedIndex);
			break;
		case 3:
			setItems(lostLabels, lostActions, selectedIndex);
			break;
		case 4:
			setItems(lostLabels, lostActions, selectedIndex);
			break;
		}
	}

	private void layoutItems() {
		byte index;
		int i;
		switch (layoutMode) {
		case 0:
			index = 0;

			// The default start of -2 rows puts slot 2 exactly on CENTER_Y.
			i = -itemSpacing << 1;

            switch (state) {
            case 3:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = (byte) (labels.length - 1);
                }
                
                // A move up starts the rows one row higher, so slot 2 sits above centre and state
                // 3 slides them down. A move down starts them one row lower so state 4 slides them
                // up. Example with a spacing of 11: slot 2 starts at 50 and reaches 62 after six
                // 2-pixel steps, and the next frame snaps it to 61.
                i = -itemSpacing * 3;
                break;
            case 4:
                selectedIndex++;
                if (selectedIndex >= labels.length) {
                	selectedIndex = 0;
                }
                
                i = -itemSpacing;
                break;
            default:
            	break;
            }
			
            for (index = 0; index < itemY.length; index++) {
            	itemY[index] = (short) (CENTER_Y + i);
            	
            	i += itemSpacing;
            }
            
            // Slot 2 is the selection, slots 1 and 0 are the two items before it and slots 3 and 4
            // the two after, wrapping at both ends. Example with four items and item 0 selected:
            // slots show items 2, 3, 0, 1, 2.
            visibleLabels[2] = labels[selectedIndex];
            
            index = (byte) (selectedIndex - 1);
            for (i = 1; i >= 0; i--) {
            	if (index < 0) {
            		index = (byte) (labels.length - 1);
            	}
            	
            	visibleLabels[i] = labels[index];
            	
            	index--;
            }
            
            index = (byte) (selectedIndex + 1);
            for (i = 3; i < visibleLabels.length; i++) {
            	if (index > labels.length - 1) {
            		index = 0;
            	}
            	
            	visibleLabels[i] = labels[index];
            	
            	index++;
            }
            
			break;
		case 1:
            switch (state) {
            case 3:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                break;
            case 4:
                selectedIndex++;
                if (selectedIndex >= labels.length) {
                    selectedIndex = (byte) (labels.length - 1);
                }
                break;
            }
			
			// Centres the block of rows in the clip band. Example with a spaceWidth of 9 and two
			// items: 46 + ((44 - 2 - 18) >> 1) = 58, so the second row sits at 69.
			itemY[0] = (short) (CLIP_TOP + ((CLIP_HEIGHT - (ITEM_GAP * (labels.length - 1)) - (font.spaceWidth * labels.length)) >> 1));
			for (i = 1; i < labels.length; i++) {
				itemY[i] = (short) (itemY[0] + (itemSpacing * i));
			}

			break;
		}
	}

	protected final void update() {
		switch (state) {
        case 0:
            // Grows by at most 17 a frame: 17, 34 and so on to 102, then 5 more to reach 107.
            if (this.slideOffset < 107) {
                final int slideStep = 107 - this.slideOffset;
                
                this.slideOffset += slideStep >= 17 ? 17 : slideStep;
            } else {
            	// Reopening always reloads the list for the current GameMain.menuMode with its
            	// first item selected.
            	loadMenu((byte) 0);
                
                this.state = 1;
            }
        	
        	break;
        case 1:
            final GameView view = GameMain.view;

            // A hold time of 0 means the press is new, so holding a key does not repeat the move.
            // Down is checked first, then up, then fire, then the two soft keys. The soft keys
            // close the panel with no action pending.
            if (view.isDownHeld() && view.getDownHoldTime() == 0) {
                if (this.layoutMode == 0) {
                    downFlash = 5;
                }
                
                state = 4;
                layoutItems();
            } else if (view.isUpHeld() && view.getUpHoldTime() == 0) {
                if (this.layoutMode == 0) {
                    upFlash = 5;
                }
                
                state = 3;
                layoutItems();
            } else if (view.isFireHeld() && view.getFireHoldTime() == 0) {
            	// The highlight is drawn red for 7 frames before the action runs.
            	selectFlash = 7;
            	
            	state = 2;
            } else if ((view.isKey1Held() && view.getKey1HoldTime() == 0) || (view.isKey2Held() && view.getKey2HoldTime() == 0)) {
                state = 5;
            }
        	
        	break;
        case 2:
        	if (selectFlash > 0) {
        		selectFlash--;
        		
        		return;
        	}

            switch (itemActions[selectedIndex]) {
            case 3:
            case 8:
            case 9:
            case 0:
            case 1:
            	actionPending = true;
                
                this.state = 5;
                break;
            case 10:
            	// Choosing 10 (stay) goes back to the main list with item 3 selected.
            	loadMenu((byte) 3);

                this.state = 1;
                break;
            case 2:
                this.setItems(optionLabels, optionActions, (byte) 2);

                this.state = 1;
                break;
            case 4:
                // The quit confirmation opens with item 1 (No) selected.
                this.setItems(quitLabels, quitActions, (byte) 1);

                this.state = 1;
                break;
            }
        	
        	break;
        case 3:
            switch (this.layoutMode) {
            case 0:
                if (upFlash > 0) {
                	upFlash--;
                }
                
                if (itemY[2] < CENTER_Y) {
                    for (int i = 0; i < itemY.length; i++) {
                    	itemY[i] += SCROLL_STEP;
                    }
                    
                    break;
                }

                // Snaps the rows to their exact resting places, since 2-pixel steps can overshoot
                // CENTER_Y by 1.
                this.itemY[0] = (short) (CENTER_Y - (itemSpacing << 1));
                this.itemY[1] = (short) (CENTER_Y - itemSpacing);
                this.itemY[2] = CENTER_Y;
                this.itemY[3] = (short) (CENTER_Y + itemSpacing);
                this.itemY[4] = (short) (CENTER_Y + (itemSpacing << 1));

                this.state = 1;
                break;
            case 1:
                if (this.cursorY > this.itemY[this.selectedIndex] + SELECTED_OFFSET) {
                    this.cursorY -= SCROLL_STEP;
                    
                    break;
                }

                this.cursorY = (short) (this.itemY[this.selectedIndex] + SELECTED_OFFSET);

                this.state = 1;
                break;
            }
        	
        	break;
        case 4:
            switch (this.layoutMode) {
            case 0:
                if (downFlash > 0) {
                	downFlash--;
                }
                
                if (itemY[2] > CENTER_Y) {
                    for (int i = 0; i < itemY.length; i++) {
                    	itemY[i] -= SCROLL_STEP;
                    }
                    
                    break;
                }

                this.itemY[0] = (short) (CENTER_Y - (itemSpacing << 1));
                this.itemY[1] = (short) (CENTER_Y - itemSpacing);
                this.itemY[2] = CENTER_Y;
                this.itemY[3] = (short) (CENTER_Y + itemSpacing);
                this.itemY[4] = (short) (CENTER_Y + (itemSpacing << 1));

                this.state = 1;
                break;
            case 1:
                if (this.cursorY < this.itemY[this.selectedIndex] + SELECTED_OFFSET) {
                    this.cursorY += SCROLL_STEP;
                    
                    break;
                }
                
                this.cursorY = (short) (this.itemY[this.selectedIndex] + SELECTED_OFFSET);

                this.state = 1;
                break;
            }
        	
        	break;
        case 5:
            // Shrinks by at most 17 a frame until the panel is gone.
            if (this.slideOffset > 0) {
                this.slideOffset -= this.slideOffset >= 17 ? 17 : this.slideOffset;
            } else {
                this.state = 6;
            }
        	
        	break;
        case 6:
            // Main menu and next level return before the reset below, so those paths leave state
            // at 6 and pauseMenuShown unchanged. Every other path closes the panel: state 0 and
            // pauseMenuShown false.
            if (actionPending) {
                switch (itemActions[selectedIndex]) {
                case 3:
                	GameMain.statusText = GameMain.texts[GameMain.textMenu];
                	
                	GameMain.instance.setState(new byte[] {4}, new byte[] {3}, (byte) 3);

                    Fighter.kills = 0;
                    return;
                case 8:
                	GameMain.nextLevel();
                    return;
                case 9:
                	Brat2.instance.quit();
                	break;
                case 0:
                	GameMain.instance.resumeLevel();
                	break;
                case 1:
                	GameMain.instance.restartLevel();
                	break;
                }
            }
            
            this.actionPending = false;
            this.state = 0;
            
            GameMain.instance.levelScreen.pauseMenuShown = false;
        }
    }

	protected final void draw(final Graphics graphics) {
		final short scrollX = GameMain.instance.levelScreen.scrollX;
		final short scrollY = GameMain.instance.levelScreen.scrollY;
		final short viewWidth = GameMain.instance.levelScreen.viewWidth;
		final short viewHeight = GameMain.instance.levelScreen.viewHeight;
		short offsetY = 0;
		switch (state) {
		case 1:
		case 2:
		case 3:
		case 4:
			// The panel is centred vertically in the view and is a fixed 128 pixels wide. Example:
			// a view height of 160 and a slideOffset of 107 place its top at scrollY + 26.
			offsetY = (short) (scrollY + ((viewHeight - slideOffset) >> 1));
			graphics.setColor(0x000000);
			graphics.fillRect(scrollX, offsetY, 128, slideOffset);
			graphics.drawRect(scrollX, offsetY, 128, slideOffset - 1);
			graphics.drawImage(GameMain.globalImages[1], scrollX, offsetY + 1, 0);
			graphics.drawImage(GameMain.globalImages[0], scrollX, offsetY + slideOffset - GameMain.globalImages[0].getHeight() - 1, 0);
			graphics.drawImage(GameMain.interfaceImages[2], scrollX + ((128 - GameMain.interfaceImages[2].getWidth()) >> 1), offsetY + ITEM_CENTER_IMAGE_Y, 0);
			
			if (layoutMode == 0) {
				// Up and down arrows show only in carousel mode. Their alternate images are used
				// while a move is animating.
				graphics.drawImage(upFlash > 0 ? GameMain.globalImages[3] : GameMain.globalImages[2], scrollX + ((128 - GameMain.globalImages[2].getWidth()) >> 1), offsetY + UP_ARROW_Y, 0);
				graphics.drawImage(downFlash > 0 ? GameMain.globalImages[5] : GameMain.globalImages[4], scrollX + ((128 - GameMain.globalImages[4].getWidth()) >> 1), offsetY + DOWN_ARROW_Y, 0);
			}
			
            graphics.setColor(selectFlash > 0 ? 0xd70000 : 0x3d3729);
			
            // Text and highlight are clipped to the list band, and the clip is set back to the
            // full view after the text is drawn.
            graphics.setClip(scrollX, offsetY + CLIP_TOP, 128, CLIP_HEIGHT);

            switch (layoutMode) {
            case 0:
                graphics.fillRoundRect(scrollX + 7, offsetY + cursorY, 114, HIGHLIGHT_HEIGHT, 3, 3);

                // Each label is centred horizontally: x = scrollX + (128 - width) / 2.
                this.font.drawString(graphics, scrollX + ((128 - this.font.stringWidth(visibleLabels[0])) >> 1), offsetY + this.itemY[0], visibleLabels[0]);
                this.font.drawString(graphics, scrollX + ((128 - this.font.stringWidth(visibleLabels[1])) >> 1), offsetY + this.itemY[1], visibleLabels[1]);
                
                // The font's glyph images are swapped so the centre row uses the selected glyphs,
                // then swapped back to the normal ones for the other rows.
                this.font.glyphImages = this.selectedImages;
                this.font.drawString(graphics, scrollX + ((128 - this.font.stringWidth(visibleLabels[2])) >> 1), offsetY + this.itemY[2], visibleLabels[2]);
                
                this.font.glyphImages = this.normalImages;
                this.font.drawString(graphics, scrollX + ((128 - this.font.stringWidth(visibleLabels[3])) >> 1), offsetY + this.itemY[3], visibleLabels[3]);
                this.font.drawString(graphics, scrollX + ((128 - this.font.stringWidth(visibleLabels[4])) >> 1), offsetY + this.itemY[4], visibleLabels[4]);
                
                break;
            case 1:
                graphics.fillRoundRect(scrollX + 7, offsetY + cursorY, 114, HIGHLIGHT_HEIGHT, 3, 3);

                font.glyphImages = normalImages;
                
                if (selectedIndex == 0) {
                	font.glyphImages = selectedImages;
                }
                
                this.font.drawString(graphics, scrollX + ((128 - this.font.stringWidth(visibleLabels[0])) >> 1), offsetY + this.itemY[0], visibleLabels[0]);
                
                font.glyphImages = normalImages;
                
                if (selectedIndex == 1) {
                	font.glyphImages = selectedImages;
                }
                
                this.font.drawString(graphics, scrollX + ((128 - this.font.stringWidth(visibleLabels[1])) >> 1), offsetY + this.itemY[1], visibleLabels[1]);
                
                this.font.glyphImages = this.normalImages;
                break;
            }
			
			graphics.setClip(scrollX, scrollY, viewWidth, viewHeight);
			graphics.setColor(0x000000);
			
			break;
		case 5:
		// While opening or closing, only the frame and its border images are drawn, with no text.
		// In state 6 nothing is drawn.
		case 0:
			offsetY = (short) (scrollY + ((viewHeight - slideOffset) >> 1));
			graphics.setColor(0x000000);
			graphics.fillRect(scrollX, offsetY, 128, slideOffset);
			graphics.drawRect(scrollX, offsetY, 128, slideOffset - 1);
			graphics.drawImage(GameMain.globalImages[1], scrollX, offsetY + 1, 0);
			graphics.drawImage(GameMain.globalImages[0], scrollX, offsetY + slideOffset - GameMain.globalImages[0].getHeight() - 1, 0);
			
			break;
		}
	}

	public final void onMessage(byte message, Entity sender, Object param) {
	}

	protected final byte onCollide(Entity entity) {
		return 0;
	}

	protected final byte onContact(Entity entity) {
		return 0;
	}

	protected final byte getSpeedX(byte state) {
		return 0;
	}

	protected final byte getSpeedY(byte state) {
		return 0;
	}

	protected final void onRelease() {
	}
}
