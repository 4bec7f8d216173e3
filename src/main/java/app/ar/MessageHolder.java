/*
 * Holds one Message created with the holder, so getMessage, getStanzaId and
 * addNotificationRequests all work on the same instance.
 */
package app.ar;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.xevent.MessageEventManager;

public class MessageHolder {
	private Message message = new Message();

	public MessageHolder() {
	}

	public void addNotificationRequests() {
		// Adds message event notification requests to the held message, so it must be called
		// before the message is sent.
		MessageEventManager.addNotificationsRequests(message, true, true, false, false);
	}

	/**
	 * @return the message
	 */
	public Message getMessage() {
		return message;
	}

	public String getStanzaId()
	{
		Stanza stanza = message;
		String stanzaId = stanza != null ? stanza.getStanzaId(): null;
		return stanzaId;
	}
}
