package app.ar;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The user's own status (a code and an optional JSON payload, such as the current location) under a
 * topic, sent to the chat server as a headline message for the app's remote control.
 */
public class StatusMessage extends Stanza {

	private final String topic;
	private final String status;
	public String payload;

	public StatusMessage(String topic, String status) {
		this.topic = topic;
		this.status = status;
	}

	public String toString() {
		return toXML().toString();
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement("message");
		addCommonAttributes(xml);
		xml.attribute("type", "headline");
		xml.rightAngleBracket();
		xml.halfOpenElement("x").xmlnsAttribute("jabber:x:norlevan:status").rightAngleBracket();
		xml.optElement("topic", topic);
		xml.optElement("status", status);
		xml.optElement("payload", payload);
		xml.closeElement("x");
		xml.closeElement("message");
		return xml;
	}
}
