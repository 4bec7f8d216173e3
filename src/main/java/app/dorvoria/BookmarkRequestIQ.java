/*
 * Builds the get-type sf:group query that asks for stored bookmarks; its only child is an empty
 * storage:bookmarks element.
 */
package app.dorvoria;

import org.jivesoftware.smack.packet.IQ;

public class BookmarkRequestIQ extends IQ {
    public BookmarkRequestIQ() {
        super("query", "sf:group");
    }
    
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.append("<storage xmlns='storage:bookmarks'/>");
        return xml;
    }
}
