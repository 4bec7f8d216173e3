/*
 * Reads and writes a Smack extension element named x in the jabber:x:norlevan:command namespace
 * that carries one integer add_contact value. The provider walks parser events until the closing x
 * tag and stores the number in an AddContactElement.
 */
package app.ar;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommandExtensionProvider extends ExtensionElementProvider {

	public static class AddContactElement implements ExtensionElement {

		/**
		 * Stays -1 when no add_contact child is parsed or set.
		 */
		private int addContactId = -1;

		public int getAddContactId() {
			return addContactId;
		}

		public void setAddContactId(int addContactId) {
			this.addContactId = addContactId;
		}

		@Override
		public String getElementName() {
			return "x";
		}

		@Override
		public String getNamespace() {
			return "jabber:x:norlevan:command";
		}

		@Override
		public CharSequence toXML() {
			// Example: id 1 gives <x
			// xmlns="jabber:x:norlevan:command"><add_contact>1</add_contact></x>.
			String ret = "<" + getElementName() + " xmlns=\"" + getNamespace()
					+ "\"><add_contact>" + getAddContactId() + "</add_contact></"
					+ getElementName() + ">";
			return ret;
		}

	}

	public CommandExtensionProvider() {
	}

	@Override
	public ExtensionElement parse(XmlPullParser parser, int i)
			throws IOException, XmlPullParserException {
		boolean done = false;
		AddContactElement command = new AddContactElement();
		while (!done) {
			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("add_contact")) {
					// Integer.parseInt throws NumberFormatException when the text is not an
					// integer, and that ends parsing.
					int add_contact = Integer.parseInt(parser.nextText());
					command.setAddContactId(add_contact);
				}
				break;

			case XmlPullParser.END_TAG:
				if (parser.getName().equals("x")) {
					done = true;
				}
				break;
			}
		}
		return command;
	}

}
