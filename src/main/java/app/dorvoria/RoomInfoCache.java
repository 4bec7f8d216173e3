/*
 * Caches, per room JID, the subject and notice taken from a room's service-discovery info, plus a
 * boolean flag per room. fetchRoomInfo asks the server through the IMService connection and fills
 * the subject and notice maps. getNoticeOrFetch reads the cache and can trigger that fetch, while
 * the flags are set and read only through putFlag and isFlagged.
 */
package app.dorvoria;

import android.text.TextUtils;

import com.pelnerio.norlevan.im.IMService;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.PacketUtil;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.utils.AppLog;

public class RoomInfoCache {
    private static RoomInfoCache instance;
    private static final Object LOCK = new Object();
    /**
     * Maps are keyed by the room JID string. fetchRoomInfo fills subjects and notices, putNotice
     * and putFlag write directly, and isFlagged inserts false on its first lookup.
     */
    private Map enabledFlags = new HashMap();
    private Map notices = new HashMap();
    private Map subjects = new HashMap();

    private RoomInfoCache() {
    }

    public static RoomInfoCache getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new RoomInfoCache();
                }
            }
        }
        return instance;
    }

    /**
     * Always returns a map with "subject" and "notice", which are empty strings if there is no
     * connection, no authentication or a failed query. The cache is updated only after a discovery
     * request completes without an exception.
     */
    public Map fetchRoomInfo(Jid jid) {
        Map result = new HashMap();
        result.put("subject", "");
        result.put("notice", "");
        if (IMService.getInstance().getConnection() == null) {
            AppLog.warn("RIM @getNoticeAndSubject connection is NULL when get room info");
            return result;
        } else if (!IMService.getInstance().getConnection().isAuthenticated()) {
            return result;
        } else {
            ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(IMService.getInstance().getConnection());
            try {
                DiscoverInfo discoverInfo = sdm.discoverInfo(jid);
                // Of the conference/text identities, the last one with a non-empty name supplies
                // the subject.
                for (DiscoverInfo.Identity id : discoverInfo.getIdentities("conference", "text")) {
                    if (!TextUtils.isEmpty(id.getName())) {
                        result.put("subject", id.getName());
                    }
                }
                DataForm dataForm = (DataForm) PacketUtil.extensionElementFrom(discoverInfo.getExtensions(), "x", "jabber:x:data");
                if (dataForm != null) {
                    FormField field = dataForm.getField("muc#roominfo_description");
                    if (field != null) {
                        // Of the room description values, the last non-empty one becomes the
                        // notice.
                        for (String desc : field.getValues()) {
                            if (!TextUtils.isEmpty(desc)) {
                                result.put("notice", desc);
                            }
                        }
                    }
                }
                this.subjects.put(jid.toString(), (String) result.get("subject"));
                this.notices.put(jid.toString(), (String) result.get("notice"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public String getNotice(String roomJid) {
        return getNoticeOrFetch(roomJid, false);
    }

    /**
     * A null or empty cached notice with autoFetch set triggers a fetchRoomInfo call on the
     * caller's thread, and the cache is then read again. The result can still be null if the room
     * was never cached.
     */
    public String getNoticeOrFetch(String roomJid, boolean autoFetch) {
        String notice = (String) this.notices.get(roomJid);
        if (autoFetch && TextUtils.isEmpty(notice)) {
            try {
                fetchRoomInfo(JidCreate.from(roomJid));
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
        }
        return (String) this.notices.get(roomJid);
    }

    public boolean isFlagged(String roomJid) {
        if (this.enabledFlags.get(roomJid) == null) {
            this.enabledFlags.put(roomJid, Boolean.FALSE);
        }
        return ((Boolean) this.enabledFlags.get(roomJid)).booleanValue();
    }

    public void putNotice(String roomJid, String message) {
        this.notices.put(roomJid, message);
    }

    public void putFlag(String roomJid, boolean flag) {
        this.enabledFlags.put(roomJid, Boolean.valueOf(flag));
    }
}
