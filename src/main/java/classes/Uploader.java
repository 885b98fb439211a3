/*
 * Builds a Sender for the form and forwards each submit to Sender.send. submit is synchronized, so
 * concurrent calls run one at a time.
 */
package classes;

public final class Uploader {
	private final FriendNumberForm form;
	private Sender sender;

	public Uploader(final FriendNumberForm form) {
		this.form = form;
		this.sender = new Sender(this.form);
	}

	public final synchronized void submit(String number, String text, boolean latin) {
		this.sender.send(number, text, latin);
	}
}
