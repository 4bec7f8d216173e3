/*
 * Builds a set-type sf:group query that deletes bookmarks. Each addConference call queues one room
 * address, and serialization wraps all queued rooms in a single storage element marked
 * action='delete'.
 */
package app.dorvoria;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class RemoveBookmarksIQ extends IQ {
    List items;
    private class ConferenceItem {
        public String jid;

        public ConferenceItem(String jid) {
            this.jid = jid;
        }
        
        public String toXml() {
            return "<conference jid='" + StringUtils.escapeForXml(jid) + "'></conference>";
        }

    }
    
    public RemoveBookmarksIQ() {
        super("query", "sf:group");
        setType(Type.set);
        items = new LinkedList(); 
    }

    public void addConference(String jid) {
        ConferenceItem item = new ConferenceItem(jid);
        items.add(item);
    }
    
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // With nothing queued, this writes an empty delete storage element. For rooms a and b it
        // writes <storage action='delete'><conference jid='a'></conference><conference
        // jid='b'></conference></storage>.
        xml.rightAngleBracket();
        String itemsXml = "<storage action='delete'>";
        for (Iterator i=items.iterator(); i.hasNext();) {
            ConferenceItem item = (ConferenceItem)i.next();
            itemsXml += item.toXml();
        }
        itemsXml += "</storage>";
        xml.append(itemsXml);
        return xml;
    }

}
