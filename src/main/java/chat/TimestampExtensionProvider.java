package chat;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The server's send time on a message, {@code <timestamp>microseconds</timestamp>}; kept in the
 * message so IMService can read it back as the message time.
 */
public class TimestampExtensionProvider extends ExtensionElementProvider<TimestampExtensionProvider.TimestampElement> {

    public static class TimestampElement implements ExtensionElement {
        private final String time;

        public TimestampElement(String time) {
            this.time = time;
        }

        public String getTime() {
            return time;
        }

        @Override
        public String getElementName() {
            return "timestamp";
        }

        @Override
        public String getNamespace() {
            return "jabber:client";
        }

        @Override
        public CharSequence toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.element("timestamp", time);
            return xml;
        }
    }

    @Override
    public TimestampElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        return new TimestampElement(parser.nextText());
    }
}
