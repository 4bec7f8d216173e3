/*
 * Keeps process-wide bookmark state. loadBookmarks fetches the stored bookmarks and sorts them
 * into lists of active group ids, meeting groups and inactive ids; the delete methods send a
 * RemoveBookmarksIQ through IMService, optionally leaving the room first. Every load clears and
 * refills the shared lists, and the getters return them directly.
 */
package app.dorvoria;

import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.IMService;

import app.ar.ChatUtils;
import app.util.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.norlevan.ngn.model.NgnDorvoRia;
import org.norlevan.ngn.utils.AppLog;

public class BookmarkManager {
    private List bookmarks;
    private List meetingGroups;
    private List groupIds;
    private List inactiveIds;
    private static BookmarkManager instance;  
    
    private static final Object lock = new Object(); 
    
    public BookmarkManager() {
        bookmarks = new ArrayList();
        meetingGroups = new ArrayList();
        groupIds = new ArrayList();
        inactiveIds = new ArrayList();
    } 
    
    /**
     * Creates the instance lazily under a private lock. The second null check stops two threads
     * that both passed the first check from each constructing one.
     */
    public static BookmarkManager getInstance() { 
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {  
                    instance = new BookmarkManager();
                }
                
                
            }
        }
        return instance;
    }    
    
    private boolean leaveRoom(String jid) {
        ChatSession session = new ChatSession(jid);
        return session.leaveChat();
    }

    /**
     * The room is left before the removal packet is sent. The leaveChat result is ignored, so the
     * bookmark is removed even if leaving fails.
     */
    public void deleteBookmark(String jid, boolean isLeaveGroupChat) {  
    	AppLog.log("BOOKMARKMANAGER @deleteBookmark jid = " + jid + ", isLeaveGroupChat = " + isLeaveGroupChat);
        if (isLeaveGroupChat) {
            leaveRoom(jid);
        }  
        RemoveBookmarksIQ remove = new RemoveBookmarksIQ();
        remove.addConference(jid);
        IMService.sendPacket(remove);
    }
    
    public void deleteAllBookmarks() {
        // Copying means that clearing or refilling inactiveIds during a reload does not affect
        // this loop. If there are no inactive ids, nothing is sent. Otherwise a single packet
        // carries every removal.
        List tempIds = new ArrayList(inactiveIds);
        int size = tempIds.size(); 
        AppLog.log("BOOKMARKMANAGER @deleteBookmark size = " + size);
        if (size > 0) {
            RemoveBookmarksIQ remove = new RemoveBookmarksIQ();
            String id;
            for (Iterator i=tempIds.iterator(); i.hasNext();) {
            	id = (String)i.next();
                leaveRoom(id);
                remove.addConference(id); 
            }
            IMService.sendPacket(remove);
        }
    }
    
    public List getBookmarks() {
        return bookmarks; 
    }
     
    /**
     * Returns true even when there is no connection or the reply is not a BookmarkResultIQ; in
     * those cases every list stays empty. It returns false only when sending or waiting throws,
     * for example on a timeout or an error reply.
     */
    public synchronized boolean loadBookmarks() {
        bookmarks.clear();   
        meetingGroups.clear();   
        AppLogger.logCrashMessage("MEETING GROUP list cleared at " + System.currentTimeMillis());
        groupIds.clear();
        inactiveIds.clear();
        try { 
            if (IMService.getInstance().getConnection() != null) {
                IQ packet = (IQ) IMService.getInstance().getConnection().createStanzaCollectorAndSend(new BookmarkRequestIQ()).nextResultOrThrow();
                if (packet instanceof BookmarkResultIQ) {
                    BookmarkResultIQ result = (BookmarkResultIQ)packet;
                    BookmarkEntry entry;
                    NgnDorvoRia group;
                    for (Iterator i=result.getBookmarks().iterator(); i.hasNext();) {
                        entry = (BookmarkEntry)i.next();
                        group = entry.getGroup();
                        if (group != null) {
                            // Discarded groups go only to inactiveIds, kept groups go to both
                            // groupIds and meetingGroups, and entries without a group add their
                            // jid to groupIds. Every entry gets a fresh jid-only copy in
                            // bookmarks.
                            if (MeetingGroups.shouldDiscard(group)) {
                            	 inactiveIds.add(group.getId());
                            } else {
                                groupIds.add(group.getId());
                                meetingGroups.add(group);
                                AppLogger.logCrashMessage("MEETING GROUP list add " + group.getInfo() + " at " + System.currentTimeMillis());
                            }  
                        } else {
                            groupIds.add(entry.getJid());
                        }
                        bookmarks.add(new BookmarkEntry(entry.getJid()));     
                         
                    } 
                } 
            }
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
        	ChatUtils.logDebug("Error when load bookmarks = " + e.getMessage());
            return false;
        }
    }
     
    public List getGroupIds() {
        return groupIds;
    }
    
    public List getMeetingGroups() {
        return meetingGroups;
    } 
}
