/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves for MicroEmulator 2.0.4:
 * only what the game calls.
 */
package javax.wireless.messaging;

public interface Message {
}
