/*
 * Builds a set-type IQ whose sf:group query child carries one conference bookmark inside a storage
 * element. The caller supplies the room address and nickname through setConference. On
 * serialization the bookmark is written with autojoin fixed to true and the name copied from the
 * room address.
 */
package app.dorvoria;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class AddBookmarkIQ extends IQ {
    ConferenceBookmark conference;
    /**
     * Holds the single bookmark this IQ sends. Each attribute and the nick element are written
     * only when their value is non-null, and their text is escaped for XML.
     */
    private class ConferenceBookmark {
        private boolean autoJoin = true;
        public String jid;
        public String name;
        public String nick;
        
        /**
         * For jid "room@host" and nick "bob" this yields <storage><conference name='room@host'
         * autojoin='true' jid='room@host'><nick>bob</nick></conference></storage>.
         */
        public String toXml() {
            StringBuilder sb = new StringBuilder();
            sb.append("<storage>");
            sb.append("<conference");
            if (name != null) {
                sb.append(" name='");
                sb.append(StringUtils.escapeForXml(name));
                sb.append("'");
            }
            sb.append(" autojoin='");
            sb.append(String.valueOf(autoJoin));
            sb.append("'");
            if (jid != null) {
                sb.append(" jid='");
                sb.append(StringUtils.escapeForXml(jid));
                sb.append("'");
            }
            sb.append(">");
            
            if (nick != null) {
                sb.append("<nick>");
                sb.append(StringUtils.escapeForXml(nick));
                sb.append("</nick>");
            }
            sb.append("</conference>");
            sb.append("</storage>");
            return sb.toString();
        }
        
        private ConferenceBookmark(String jid, String nick) {
            this.jid = jid;
            this.nick = nick;
            this.name = jid;
        }
        
    }
    
    public AddBookmarkIQ() {
        super("query", "sf:group");
        setType(Type.set);
    }
    
    public void setConference(String jid, String nick) {
        conference = new ConferenceBookmark(jid, nick);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // setConference must be called before this IQ is serialized, because the conference body
        // is appended without a null check right after the query start tag is closed.
        xml.rightAngleBracket();
        xml.append(conference.toXml());
        return xml;
    }

}
