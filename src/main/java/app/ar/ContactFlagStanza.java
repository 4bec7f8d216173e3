/*
 * Serializes a plain message to the target and inserts the command extension before the closing
 * message tag, as ContactCommandStanza does. Here the add_contact value is the flag: 1 when adding
 * a contact, 0 otherwise.
 */
package app.ar;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ContactFlagStanza extends Stanza {
	int flag = 0;
	private String target;

	public int getFlag() {
		return flag;
	}

	public ContactFlagStanza(boolean addContact) {
		this.flag = addContact ? 1 : 0;
	}

	/**
	 * The target gets the default domain suffix; the one-argument constructor leaves it null.
	 */
	public ContactFlagStanza(String to, boolean addContact) {
		this(addContact);
		target = ChatUtils.withDefaultSuffix(to);
	}

	public String toString() {
		return toXML().toString();
	}

	@Override
	public XmlStringBuilder toXML() {

		XmlStringBuilder xml = new XmlStringBuilder();
		Message message = null;
		String messageStr = null;
		int index = 0;
		try {
			message = new Message(JidCreate.from(target));
			XmlStringBuilder toXML = message.toXML();
			messageStr = toXML.toString();
			// This index marks where the extension is inserted.
			index = messageStr.indexOf("</message>");
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
		CommandExtensionProvider.AddContactElement element = new CommandExtensionProvider.AddContactElement();
		element.setAddContactId(getFlag());
		String eleStr = new StringBuilder()
				.append(messageStr.substring(0, index))
				.append(element.toXML())
				.append(messageStr.substring(index)).toString();
		xml.append(eleStr);
		return xml;
	}

}
