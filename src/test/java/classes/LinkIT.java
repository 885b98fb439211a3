/*
 * The listener on MicroEmulator's Message is registered before the MIDlet starts, so it collects
 * the text of every message the emulator shows. After main menu item 7 is chosen, the test waits
 * until the MIDlet has ended and a message has come in. The collected text must contain the
 * address from the JAD.
 */
package classes;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu's link: the device is asked to open the address the JAD names, and the MIDlet ends. */
public class LinkIT {
    @Test
    public void theLinkOpensTheJadsAddressThenTheMidletEnds() throws Exception {
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                messages.addElement(text);
            }
        });
        Phone.start();
        Phone.toMainMenu(0, false);
        Phone.choose(7);
        Phone.waitFor("the end", new Phone.Condition() {
            public boolean holds() {
                return Phone.ended() && !messages.isEmpty();
            }
        }, 5000);
        assertTrue(messages.toString(), messages.toString().indexOf("http://localhost/russian-mafia") >= 0);
    }
}
