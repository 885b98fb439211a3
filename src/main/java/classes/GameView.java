/*
 * A full-screen GameCanvas that runs the current Scene on its own thread. Each frame, under the
 * scene's lock, it calls update then render, then advances per-key hold counters and sleeps so
 * that frames start about 50 ms apart, and it flushes after releasing the lock. Key events are
 * mapped to 20 slots and recorded under the same lock. The loop stops when thread no longer refers
 * to it: setScene starts a new loop, hideNotify stops the loop and calls scene.stop(), and
 * showNotify restarts it, calls resume() and clears every key.
 */
package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
	private Thread thread;
	private Scene scene;
	
	/**
	 * Frames each key slot has been down. The count is still 0 during the first update after a
	 * press, which callers test to act once per press.
	 */
	private short[] holdTimes = new short[20];
	private boolean[] keyDown = new boolean[20];

	private final Graphics graphics;
	private static byte STATE_ACTIVE = 1;
	private static byte STATE_PAUSED = 2;
	/**
	 * Starts at 0, so the first showNotify always activates the view.
	 */
	private int state = 0;

	public GameView() {
		super(false);

		setFullScreenMode(true);

		graphics = getGraphics();
	}

	/**
	 * Clearing thread makes any running loop exit after its current frame. A null scene leaves the
	 * view with no loop.
	 */
	public final void setScene(Scene scene) {
		if (thread != null) {
			thread = null;
		}

		if (scene != null) {
			this.scene = scene;

			startThread();
		}
	}

	private void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		long lastMillis;

		while (thread == Thread.currentThread()) {
			synchronized (scene) {
				lastMillis = System.currentTimeMillis();

				scene.update(this);
				scene.render(graphics);

				// Counts advance after update, so the frame that first sees a press reads a hold
				// time of 0.
				byte i = 0;
				while (i < 20) {
					if (keyDown[i]) {
						holdTimes[i]++;
					}
					else {
						holdTimes[i] = 0;
					}
					i++;
				}

				try {
					// A frame that took 30 ms sleeps 20 ms, and one that took 50 ms or more sleeps
					// 1 ms. The lock is held through the sleep, so key events wait until it ends.
					final long sleepTime = lastMillis + 50 - System.currentTimeMillis();

					Thread.sleep(sleepTime > 0 ? sleepTime : 1);
				} catch (InterruptedException e) {
				}
			}
			// outside the lock: painting waits for the key events' thread, which takes the lock
			flushGraphics();
		}
	}

	protected final void sizeChanged(int width, int height) {
	}

	public final void showNotify() {
		if (state != STATE_ACTIVE) {
			if (scene != null) {
				if (this.thread == null) {
					startThread();
				}
				this.scene.resume();
			}

			// Key state from before the hide is discarded, so no key seems stuck after a resume.
			for (byte i = 0; i < 20; i++) {
				this.keyDown[i] = false;
				this.holdTimes[i] = 0;
			}

			this.state = STATE_ACTIVE;
		}
	}

	public final void hideNotify() {
		if (state != STATE_PAUSED) {
			if (thread != null) {
				thread = null;
			}

			scene.stop();

			state = STATE_PAUSED;
		}
	}

	// Soft keys and directional keys arrive as device-specific negative key codes
	private static byte keyCodeToIndex(final int keyCode) {
		// Fire (-5) maps to slot 0. Up, down, left and right (-1 to -4) map to slots 4 to 7,
		// digits 0 to 9 to slots 10 to 19, star to 8 and pound to 9. -6 maps to 1, -7 or -1000 to
		// 2, and -8 to 3. Any other code gives -1 and is ignored.
		byte moduleID = -1;
		switch (keyCode) {
		case -5:
			moduleID = 0;
			break;
		case -3:
			moduleID = 6;
			break;
		case -4:
			moduleID = 7;
			break;
		case -1:
			moduleID = 4;
			break;
		case -2:
			moduleID = 5;
			break;
		case KEY_NUM0:
			moduleID = 10;
			break;
		case KEY_NUM1:
			moduleID = 11;
			break;
		case KEY_NUM2:
			moduleID = 12;
			break;
		case KEY_NUM3:
			moduleID = 13;
			break;
		case KEY_NUM4:
			moduleID = 14;
			break;
		case KEY_NUM5:
			moduleID = 15;
			break;
		case KEY_NUM6:
			moduleID = 16;
			break;
		case KEY_NUM7:
			moduleID = 17;
			break;
		case KEY_NUM8:
			moduleID = 18;
			break;
		case KEY_NUM9:
			moduleID = 19;
			break;
		case KEY_STAR:
			moduleID = 8;
			break;
		case KEY_POUND:
			moduleID = 9;
			break;
		case -1000:
		case -7:
			moduleID = 2;
			break;
		case -6:
			moduleID = 1;
			break;
		case -8:
			moduleID = 3;
			break;
		}
		return moduleID;
	}

	protected final void keyPressed(int keyCode) {
		byte moduleID;
		if ((moduleID = keyCodeToIndex(keyCode)) >= 0) {
			// Taking the scene lock keeps a slot from changing in the middle of a frame.
			synchronized (this.scene) {
				this.keyDown[moduleID] = true;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		byte moduleID;
		if ((moduleID = keyCodeToIndex(keyCode)) >= 0) {
			this.releaseKey(moduleID);
		}
	}

	public final void releaseKey(int index) {
		synchronized (this.scene) {
			this.keyDown[index] = false;
		}
	}

	public final void resetHoldTime(int index, short holdTime) {
		synchronized (this.scene) {
			this.holdTimes[index] = 0;
		}
	}

	public final void resetKeys() {
		synchronized (this.scene) {
			// New arrays replace the old ones under the lock, which releases every key and clears
			// every count together.
			this.keyDown = new boolean[20];
			this.holdTimes = new short[20];
		}
	}

	/**
	 * Each direction also answers to a numeric key (4 left, 6 right, 2 up, 8 down, 5 fire). The
	 * hold time is the larger of the two slots' counts.
	 */
	public final boolean isLeftHeld() {
		return this.keyDown[6] || this.keyDown[14];
	}

	public final int getLeftHoldTime() {
		return Math.max(this.holdTimes[6], this.holdTimes[14]);
	}

	public final boolean isRightHeld() {
		return this.keyDown[7] || this.keyDown[16];
	}

	public final int getRightHoldTime() {
		return Math.max(this.holdTimes[7], this.holdTimes[16]);
	}

	public final boolean isUpHeld() {
		return this.keyDown[4] || this.keyDown[12];
	}

	public final int getUpHoldTime() {
		return Math.max(this.holdTimes[4], this.holdTimes[12]);
	}

	public final boolean isDownHeld() {
		return this.keyDown[5] || this.keyDown[18];
	}

	public final int getDownHoldTime() {
		return Math.max(this.holdTimes[5], this.holdTimes[18]);
	}

	public final boolean isFireHeld() {
		return this.keyDown[0] || this.keyDown[15];
	}

	public final int getFireHoldTime() {
		return Math.max(this.holdTimes[0], this.holdTimes[15]);
	}

	public final boolean isKey1Held() {
		return this.keyDown[1];
	}

	public final int getKey1HoldTime() {
		return this.holdTimes[1];
	}

	public final boolean isKey2Held() {
		return this.keyDown[2];
	}

	public final int getKey2HoldTime() {
		return this.holdTimes[2];
	}

	public final boolean isStarHeld() {
		return this.keyDown[8];
	}

	public final int getStarHoldTime() {
		return this.holdTimes[8];
	}
}
