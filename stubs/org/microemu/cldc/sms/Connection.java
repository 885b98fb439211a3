/*
 * Stand-in for the SMS network, which can't be had: MicroEmulator's Connector opens this class for sms:// addresses.
 * It refuses an address that is no phone number, and delivers each text message by appending a line with its
 * number and its text to the outbox file that the system property sms.outbox names (sms-outbox.txt by default).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private static final String SCHEME = "sms://";

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        number = name.substring(SCHEME.length());
        int digits = number.startsWith("+") ? number.length() - 1 : number.length();
        if (digits < 3 || digits > 15 || !allDigits(number.substring(number.length() - digits))) {
            throw new IOException("not a phone number: " + number);
        }
        return this;
    }

    private static boolean allDigits(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    public void send(Message message) throws IOException {
        Writer outbox = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
        try {
            outbox.write(number + "\t" + ((TextMessage) message).getPayloadText() + "\n");
        } finally {
            outbox.close();
        }
    }

    public void close() {
    }
}
