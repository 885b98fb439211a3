/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves for MicroEmulator 2.0.4:
 * only what the game and the stand-in network call.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
