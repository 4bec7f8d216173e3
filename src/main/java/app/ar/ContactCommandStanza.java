/*
 * Builds an outgoing message stanza to one user that carries the command extension with
 * add_contact -1; the recipient gets the default domain suffix if it lacks it.
 */
package app.ar;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ContactCommandStanza extends Stanza {

	private String to;

	public ContactCommandStanza(String username) {
		to = ChatUtils.withDefaultSuffix(username);
	}

	public String toString() {
		return toXML().toString();
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		Message message = new Message();
		message.setTo(to);
		XmlStringBuilder toXML = message.toXML();
		String messageStr = toXML.toString();
		// The extension is spliced in just before the closing message tag of the serialized plain
		// message, so it becomes a child of the message element.
		int index = messageStr.indexOf("</message>");
		CommandExtensionProvider.AddContactElement element = new CommandExtensionProvider.AddContactElement();
		element.setAddContactId(-1);
		String xStr = new StringBuilder()
				.append(messageStr.substring(0, index))
				.append(element.toXML())
				.append(messageStr.substring(index)).toString();
		xml.append(xStr);
		return xml;
	}

}
