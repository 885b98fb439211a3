/*
 * A timer task that shows the owner's second image with the inverted flag set. It waits a random
 * delay from Utils.randomInt(150, 250) ms, puts back the first image, clears the flag and calls
 * MenuCanvas.scheduleTick.
 */
package classes;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {
    private final MenuCanvas owner;

    BlinkTask(final MenuCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
    	MenuCanvas.setBackdrop(this.owner, MenuCanvas.getImages(this.owner)[1]);
    	MenuCanvas.setInverted(true);

        try {
            Thread.sleep(Utils.randomInt(150, 250));
        } catch (InterruptedException e) {
        }

        MenuCanvas.setBackdrop(this.owner, MenuCanvas.getImages(this.owner)[0]);
        MenuCanvas.setInverted(false);
        MenuCanvas.scheduleTick(this.owner);
    }
}
