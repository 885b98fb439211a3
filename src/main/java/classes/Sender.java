package classes;

import brat2.Brat2;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the friend SMS through the messaging API in a thread of its own, while GameMain shows the progress
 * screen (state 9); then GameMain shows whether it was sent (state 10) or not (state 11).
 */
final class Sender implements Runnable {
    // the progress screen stays at least this long
    private static final int PROGRESS_MILLIS = 600;

    private final FriendNumberForm form;
    private String number;
    private String text;

    Sender(FriendNumberForm form) {
        this.form = form;
    }

    // latin tells that the text is already in Latin letters; the message is sent as text either way
    final void send(String number, String text, boolean latin) {
        this.number = number;
        this.text = text;
        // The state moves to 9 under the GameMain lock, the same lock run takes from the sending
        // thread.
        synchronized (GameMain.instance) {
            GameMain.instance.setState(new byte[] {8}, new byte[] {9}, (byte) 9);
        }
        Display.getDisplay(Brat2.instance).setCurrent(GameMain.view);
        GameMain.view.setScene(GameMain.instance);
        // Sending runs on a thread of its own, so this method returns while the progress screen is
        // showing.
        new Thread(this).start();
    }

    public final void run() {
        long start = System.currentTimeMillis();
        // The result is 10 (sent) unless opening, building or sending throws, which gives 11.
        byte result = 10;
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(text);
                connection.send(message);
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            result = 11;
        }
        try {
            // The sleep tops the send time up to 600 ms. A 200 ms send sleeps 400 ms; a 900 ms
            // send sleeps 0, since max keeps a negative time from reaching Thread.sleep.
            Thread.sleep(Math.max(0, PROGRESS_MILLIS - (System.currentTimeMillis() - start)));
        } catch (InterruptedException e) {
        }
        synchronized (GameMain.instance) {
            GameMain.instance.setState(new byte[] {9}, new byte[] {result}, result);
        }
        // submitting is cleared only after the result state has been set.
        form.submitting = false;
    }
}
