/*
 * Collects the entries of a bookmark reply through addBookmark. getBookmarks returns that same
 * list for BookmarkManager to iterate. Serialization writes no child content.
 */
package app.dorvoria;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class BookmarkResultIQ extends IQ {
    private final List bookmarks;
    
    public BookmarkResultIQ() {
        super("query", "sf:group");
        bookmarks = new ArrayList();
    }
    
    public void addBookmark(BookmarkEntry entry) {
        bookmarks.add(entry);
    }
    
    public List getBookmarks() {
        return bookmarks;
    }
    
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {  
    	return xml;
    }
}
