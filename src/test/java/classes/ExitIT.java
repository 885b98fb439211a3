/*
 * Takes the game to its main menu with sound declined and checks that option 0 is zero and no
 * sound object exists. It then picks menu entry 9, waits up to 5 s for the end, and expects the
 * first int of the saved options record to be zero.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Silence, then exit from the main menu. */
public class ExitIT {
    @Test
    public void noToTheSoundPromptIsSilenceAndExitSavesTheOptionsAndEnds() throws Exception {
        Phone.start();
        Phone.toMainMenu(0, false);
        assertEquals(0, GameMain.options[0]);
        assertNull(Phone.field(GameMain.class, "sound"));
        Phone.choose(9);
        Phone.waitFor("the end", new Phone.Condition() {
            public boolean holds() {
                return Phone.ended();
            }
        }, 5000);
        // The record is opened only after the end, so it holds what exiting wrote.
        RecordStore store = RecordStore.openRecordStore("RMS.Brat2.options", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(0, saved.readInt());
    }
}
