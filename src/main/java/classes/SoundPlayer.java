/*
 * Plays audio resources as an endless loop: play starts the first track, and when the current
 * player reports end of media the listener closes it and starts the next, wrapping around. Tracks
 * must be added before play is called.
 */
package classes;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Plays its tracks one after the other, round and round, at its volume. */
final class SoundPlayer implements PlayerListener {
    /**
     * Read only when a track starts, so a change takes effect from the next track.
     */
    public int volume;
    public Player player;

    // path and content type of each track
    private final Vector tracks = new Vector();
    private int current;

    public final void addTrack(String path, String mime) {
        tracks.addElement(new String[] {path, mime});
    }

    public final void play() {
        start(0);
    }

    private void start(int index) {
        current = index;
        String[] track = (String[]) tracks.elementAt(index);
        try {
            // If any step fails, player is left null and no listener is attached, so playback
            // stops for good.
            player = Manager.createPlayer(getClass().getResourceAsStream(track[0]), track[1]);
            player.addPlayerListener(this);
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
            // no sound on this device
            player = null;
        }
    }

    public final void playerUpdate(Player source, String event, Object data) {
        // Comparing with player ignores events from a player that has already been replaced.
        if (END_OF_MEDIA.equals(event) && source == player) {
            source.close();
            // Wraps around: with three tracks, index 2 is followed by 0.
            start((current + 1) % tracks.size());
        }
    }
}
