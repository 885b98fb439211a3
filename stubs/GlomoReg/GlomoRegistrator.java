/*
 * Stand-in for GlomoRegistrator, the publisher's registration library, which can't be had.
 * It checks the MIDlet's MIDlet-1 descriptor for real and counts the unregistered starts in a record store;
 * its registration server refuses every key, so the game always runs unregistered.
 */
package GlomoReg;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GlomoRegistrator {
    private static final String STARTS_STORE = "GlomoReg.starts";

    private int starts;

    // A start of the MIDlet, counted while it is unregistered
    public GlomoRegistrator(MIDlet midlet) {
        try {
            RecordStore store = RecordStore.openRecordStore(STARTS_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[1], 0, 1);
            }
            starts = store.getRecord(1)[0] + 1;
            store.setRecord(1, new byte[] {(byte) starts}, 0, 1);
            store.closeRecordStore();
        } catch (Exception e) {
            starts = 1;
        }
    }

    // "" when the MIDlet's MIDlet-1 descriptor is one of the given ones, otherwise why it is not
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] descriptors) {
        String own = midlet.getAppProperty("MIDlet-1");
        if (own == null) {
            return "the MIDlet has no MIDlet-1 descriptor";
        }
        for (int i = 0; i < descriptors.length; i++) {
            if (own.trim().equals(descriptors[i].trim())) {
                return "";
            }
        }
        return "unknown MIDlet-1 descriptor: " + own;
    }

    // The registration server refuses every key
    public boolean isRegistered() {
        return false;
    }

    // The unregistered starts so far, this one included
    public int getDemoModeElapsed() {
        return starts;
    }
}
