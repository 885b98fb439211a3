/*
 * The contract GameView drives: update then render each frame, resume when the view is shown, and
 * stop when it is hidden.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public interface Scene {
	public void update(final GameView input);

	public void render(final Graphics graphics);

	public void resume();

	public void stop();
}
