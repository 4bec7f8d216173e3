package chat;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The chat server's event on a message it accepted: {@code <x xmlns='jabber:x:sevent'><id>..</id><sent/></x>}.
 * IMService turns one that carries an event into the message's "sent" state.
 */
public class SeventExtensionProvider extends ExtensionElementProvider<SeventExtensionProvider.SeventElement> {

    public static class SeventElement implements ExtensionElement {
        private String messageId;
        private boolean request;

        public String getMessageId() {
            return messageId;
        }

        public boolean isRequest() {
            return request;
        }

        @Override
        public String getElementName() {
            return "x";
        }

        @Override
        public String getNamespace() {
            return "jabber:x:sevent";
        }

        @Override
        public CharSequence toXML() {
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.rightAngleBracket();
            xml.optElement("id", messageId);
            if (request) {
                xml.emptyElement("sent");
            }
            xml.closeElement(this);
            return xml;
        }
    }

    @Override
    public SeventElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        SeventElement element = new SeventElement();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if ("id".equals(parser.getName())) {
                    element.messageId = parser.nextText();
                } else {
                    element.request = true;
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return element;
            }
        }
    }
}
