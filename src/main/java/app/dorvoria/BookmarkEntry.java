/*
 * Holds one bookmark: the room address, a numeric mode that defaults to 0, an auto-join flag, and
 * an optional group object that BookmarkManager uses to sort entries into meeting groups.
 */
package app.dorvoria;

import org.norlevan.ngn.model.NgnDorvoRia;

public class BookmarkEntry {
    private String jid;
    private boolean autoJoin;
    private int mode;
    private NgnDorvoRia group;
    
    public BookmarkEntry(String jid) {
        this(jid, 0);
    }
    
    public BookmarkEntry(String jid, int mode) {
        this.jid = jid;
        this.mode = mode;
    }
    
    public String getJid() {
        return jid;
    }
    
    public NgnDorvoRia getGroup() {
    	return group;
    }
    
    public void setAutoJoin(boolean join) {
        this.autoJoin = join;
    }
    
    public void setGroup(NgnDorvoRia group) {
        this.group = group;
    }
}
