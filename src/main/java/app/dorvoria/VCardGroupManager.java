/*
 * Keeps one process-wide manager that reads and writes group vCards over XMPP. getInstance builds
 * it from the first connection it is given, and reset drops it so that the next getInstance binds
 * a new connection. getDorvoRia turns a bookmark's jid into a bare JID, loads its vCard with
 * limited retries and converts it through MeetingGroups. storeVCard converts a group back, merges
 * extra fields, sends the result as a GroupVCardIQ and waits for the server's reply. Both return
 * null or false while the manager is not marked connected.
 */
package app.dorvoria;

import com.pelnerio.norlevan.im.IMService;

import app.ar.ChatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.model.NgnDorvoRia;

public class VCardGroupManager {
    VCardManager vCardManager;
    /**
     * Becomes true only when the constructor obtained the VCardManager without an exception; reset
     * sets it back to false.
     */
    private boolean connected = false;
    private List cache;
    private static VCardGroupManager instance;
    private static final Object LOCK = new Object();

    private VCardGroupManager(XMPPConnection connection) {
        try {
            vCardManager = VCardManager.getInstanceFor(connection);
            cache = new ArrayList();
            connected = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses double-checked locking on LOCK; once an instance exists, the connection argument is
     * ignored until reset clears it.
     */
    public static VCardGroupManager getInstance(XMPPConnection connection) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null)
                    instance = new VCardGroupManager(connection);
            }
        }
        return instance;
    }

    /**
     * A string that fails JID preparation yields null here, and no network request is made.
     */
    private VCard fetchVCard(String jidc) {
        Jid jid = null;

        try {
            jid = JidCreate.entityBareFrom(jidc);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

        return jid != null ? loadVCard(jid.asEntityBareJidIfPossible()) : null;
    }

    private VCard loadVCard(EntityBareJid jid) {
        VCard ret = null;
        // Up to three attempts; an error response from the server ends the retries.
        for (int i = 0; i < 3; i++) {
            boolean fetched = false;
            try {
                if (vCardManager != null) {
                    // Locking on the shared VCardManager lets only one load run at a time through
                    // this manager.
                    synchronized (vCardManager) {
                        ret = vCardManager.loadVCard(jid);
                    }
                }
            } catch (XMPPException.XMPPErrorException e) {
                // An error reply means the server did answer, so retrying stops; timeouts and
                // other exceptions fall through to another attempt.
                fetched = true;
                ChatUtils.logDebug("XMPPErrorException when load vCard = " +e.getMessage());
            } catch (Exception e) {
                ChatUtils.logDebug("Exception when load vCard = " +e.getMessage());
                e.printStackTrace();
            }
            if (ret != null) {
                break;
            }

            if (fetched)
                break;
        }
        return ret;
    }

    /**
     * Does nothing unless the manager is currently connected; after it clears the instance, the
     * next getInstance call creates a fresh manager.
     */
    public void reset() {
        if (connected && instance != null) {
            connected = false;
            instance = null;
        }
    }


    public NgnDorvoRia getDorvoRia(BookmarkEntry entry) {
        if (!connected) {
            return null;
        }

        String formattedJid = ChatUtils.withAltSuffix(entry.getJid());

        VCard vCard = fetchVCard(formattedJid);
        ChatUtils.logDebug("GET VCARD: " + formattedJid + ", " + (vCard != null ? vCard.toXML().toString() : "null"));
        return vCard != null ? MeetingGroups.fromVCard(vCard) : null;
    }

    /**
     * Keys in additionalFields overwrite any field of the same name set by toVCard; the map must
     * be non-null because its entries are iterated directly.
     */
    public boolean storeVCard(NgnDorvoRia group, Map<String, String> additionalFields) {
        if (!connected) {
            return false;
        }

        final VCard vCard = MeetingGroups.toVCard(group);

        for (Map.Entry<String, String> e : additionalFields.entrySet()) {
            vCard.setField(e.getKey(), e.getValue());
        }
        boolean success = false;
        try {
            // Sends over the IMService connection, not over the connection given to getInstance.
            if (IMService.getInstance().getConnection() != null) {
                IQ response = IMService.getInstance()
                        .getConnection()
                        .createStanzaCollectorAndSend(new GroupVCardIQ(vCard)).nextResultOrThrow();
                if (response != null) {
                    ChatUtils.logDebug("MGBOOKMARK @storeActionVcardToServer: " + response.toString() + ", result = true");
                    success = true;
                }
            }
        } catch (SmackException.NoResponseException e) {
            // Each of the four caught failures is logged and leaves success false, so the caller
            // sees only the boolean.
            ChatUtils.logDebug("FAIL WHEN storeActionVcardToServer ON SERVER " + e.getMessage());
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            ChatUtils.logDebug("FAIL WHEN storeActionVcardToServer ON SERVER " + e.getMessage());
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            ChatUtils.logDebug("FAIL WHEN storeActionVcardToServer ON SERVER " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            ChatUtils.logDebug("FAIL WHEN storeActionVcardToServer ON SERVER " + e.getMessage());
            e.printStackTrace();
        }
        return success;
    }
}
