/*
 * Sends a message to a friend through the running MIDlet. Each test starts on the screen the one
 * before it left, so JUnit runs them in name order. The friend form is the object in GameMain's
 * messageForm field, and its commands are fired as the device would fire them. The messaging side
 * is pointed at a temp file through the sms.outbox property, and each send is checked against the
 * text read back from that file.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import brat2.Brat2;

/** Send to a friend: the number form, the SMS through the messaging API, and the result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendIT {
    private static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        // Only the unique path is wanted: the file is removed so that it exists only once a
        // message is written, and outbox() reads a missing file as no messages.
        outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        outbox.deleteOnExit();
        // Set before the MIDlet starts, so the path is in place from the first send.
        System.setProperty("sms.outbox", outbox.getPath());
        Phone.start();
        // First language, sound off.
        Phone.toMainMenu(0, false);
    }

    private static FriendNumberForm openForm() throws Exception {
        // The main menu item whose index in strings.txt is 5.
        Phone.choose(5);
        Phone.waitFor("the form", new Phone.Condition() {
            public boolean holds() {
                return Display.getDisplay(Brat2.instance).getCurrent() instanceof FriendNumberForm;
            }
        }, 5000);
        return (FriendNumberForm) Phone.field(GameMain.instance, "messageForm");
    }

    // The soft key of the form's command, as the device hands it to the form
    private static void command(FriendNumberForm form, String name) throws Exception {
        // Runs the form's handler on the test thread, with the private Command read from the form,
        // instead of going through a key.
        form.commandAction((Command) Phone.field(form, name), form);
    }

    private static String outbox() throws Exception {
        // A missing file gives "", the same as a file with nothing sent.
        return outbox.exists() ? new String(java.nio.file.Files.readAllBytes(outbox.toPath()), "UTF-8") : "";
    }

    // The result screen's key back to the menu
    private static void leaveTheResult() throws Exception {
        Thread.sleep(300);
        Phone.press(Phone.SOFT_LEFT);
        // State 50 is the main menu that the other tests also wait for.
        Phone.awaitMenu(50);
    }

    @Test
    public void a_theFormOpensAndAnEmptyNumberIsNotSent() throws Exception {
        FriendNumberForm form = openForm();
        assertEquals("", form.friendNumberField.getString());
        // The form's second item is a ChoiceGroup whose first choice carries the latin-letters
        // text.
        assertEquals(GameMain.texts[GameMain.TEXT_LATIN_LETTERS], ((ChoiceGroup) form.get(1)).getString(0));
        assertEquals(GameMain.texts[GameMain.TEXT_SEND], ((Command) Phone.field(form, "sendCommand")).getLabel());
        assertEquals(GameMain.texts[GameMain.TEXT_BACK_HINT], ((Command) Phone.field(form, "backCommand")).getLabel());
        command(form, "sendCommand");
        // Half a second is enough for a send to start; the form stays in game state 8, is not
        // submitting, and the outbox is still empty.
        Thread.sleep(500);
        assertFalse(form.submitting);
        assertEquals(8, Phone.gameState());
        assertEquals("", outbox());
    }

    @Test
    public void b_aNumberIsSentWithTheFriendSmsTextThenTheMenu() throws Exception {
        // The form is still the one opened by the test before, so it is not opened again.
        FriendNumberForm form = (FriendNumberForm) Phone.field(GameMain.instance, "messageForm");
        form.friendNumberField.setString("+79161234567");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        command(form, "sendCommand");
        // A good number takes the game through state 9 to state 10, with the game's canvas shown
        // again.
        Phone.awaitGame(9);
        Phone.awaitGame(10);
        assertSame(GameMain.view, Display.getDisplay(Brat2.instance).getCurrent());
        // One line per message: the number, a tab, the encoded friend text and a newline.
        assertEquals("+79161234567\t" + Utils.encode(Brat2.instance.friendSms) + "\n", outbox());
        leaveTheResult();
    }

    @Test
    public void c_theFormShowsTheLastNumberAndAnAddressThatIsNoNumberFails() throws Exception {
        FriendNumberForm form = openForm();
        // The number sent last time is kept in the field.
        assertEquals("+79161234567", form.friendNumberField.getString());
        // Two digits are no number, so the send ends in state 11 instead of 10.
        form.friendNumberField.setString("12");
        command(form, "sendCommand");
        Phone.awaitGame(11);
        assertEquals("+79161234567\t" + Brat2.instance.friendSms + "\n", outbox());
        leaveTheResult();
    }

    @Test
    public void d_backFromTheFormIsTheMenu() throws Exception {
        FriendNumberForm form = openForm();
        // The field keeps "12" even though that send failed.
        assertEquals("12", form.friendNumberField.getString());
        command(form, "backCommand");
        Phone.waitFor("the menu's canvas", new Phone.Condition() {
            public boolean holds() {
                return Display.getDisplay(Brat2.instance).getCurrent() == GameMain.view;
            }
        }, 3000);
        Phone.awaitMenu(50);
        // After Back the cursor is still on item 5; one step down skips item 6, which is not
        // enabled, and lands on 7.
        Phone.step(Phone.DOWN, 50);
        assertEquals(7, Phone.menuItem());
    }
}
