/*
 * Keeps one XMPP connection for the app and routes everything that arrives on it into local
 * history, the group chat directory and local broadcasts. connect() reads the stored server and
 * credentials, builds the connection, then logs in with a bounded retry loop. onLoggedIn then
 * registers the listeners, sends the first presence, starts pinging and rejoins bookmarked rooms
 * on a separate thread. Every incoming stanza is sorted by getPacketType into presence, chat,
 * push, PTT or IQ handling, and chat messages become history events through parseMessageEvent and
 * storeAndNotifyEvent. Outgoing stanzas from other classes go through the static pendingStanzas
 * queue, and callers that need a connection before one exists wait on connectionLock until
 * setConnection wakes them.
 */
package com.pelnerio.norlevan.im;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.Utils.ScheduleMessage;
import com.pelnerio.norlevan.im.mgroup.BookmarkStorageIQProvider;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUSettingsStore;
import com.pelnerio.norlevan.mcu.PTTConference;
import com.pelnerio.norlevan.push.PushServiceManager;
import com.pelnerio.norlevan.screen.ScreenExternalCameraCapturer;
import com.pelnerio.norlevan.service.ChatSettings;

import app.ar.ChatRoom;
import app.ar.ChatUtils;
import app.ar.CommandExtensionProvider;
import chat.SeventExtensionProvider;
import chat.TimestampExtensionProvider;
import app.conference.CallSessionHandler;
import api.GroupChatDirectory;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import app.dorvoria.AddBookmarkIQ;
import app.dorvoria.BookmarkManager;
import app.dorvoria.DorvoRiaManager;
import app.dorvoria.MeetingGroups;
import app.dorvoria.RoomInfoCache;
import app.dorvoria.SfCommandProvider;
import app.dorvoria.VCardGroupProvider;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import security.SslUtils;
import debug.DebugLog;
import app.engine.SessionManager;
import app.settings.ContactGroupManager;
import app.settings.ContactTask;
import app.sms.RosterManager;
import upload.Uploader;
import app.util.AppLogger;
import app.util.StringParts;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.UnparseableStanza;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.filter.MessageWithSubjectFilter;
import org.jivesoftware.smack.filter.MessageWithThreadFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.NamedElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketUtil;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smackx.caps.provider.CapsExtensionProvider;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.chatstates.provider.ChatStateExtensionProvider;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.model.NgnDorvoRia;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.NameFormatter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Process-wide singleton built in the static initializer below; the private constructor means
 * getInstance() is the only way to reach it.
 */
public class IMService {

    /**
     * Static and unsynchronized: connect() sets it true just before the socket connect and false
     * after login or failure, and a connect() call that comes while it is true is parked in
     * pendingTasks and returns false.
     */
    public static boolean connecting = false;

    /**
     * Intent action sent when a room rejoin pass ends or an invited room has been joined;
     * receivers read the extras "STATUS" (value "DONE") and "finish".
     */
    public static String REJOIN_FINISH_ACTION = "NOTIFY_REJOIN_FINISH";

    /**
     * Assigned after registerProviders() in the static block, so the extension parsers exist
     * before any connection can be created through this instance.
     */
    private static final IMService instance;
    /**
     * Replaced on each connect loop pass by setConnection; every listener add and remove in this
     * class acts on whatever connection is current at that moment.
     */
    private XMPPConnection connection;
    /**
     * Monitor used only for connection hand-over: getOrCreateChat waits on it while connection is
     * null, and setConnection calls notifyAll on it after installing a new connection.
     */
    private Object connectionLock = new Object();
    private MessageEventManager messageEventManager;
    private ReconnectionListener connectionListener;
    private StanzaListener sendingListener;
    private StanzaListener readReceiptListener;
    private StanzaListener eventListener;
    private StanzaListener commandListener;
    private StanzaListener subjectListener;
    private MessageEventNotificationListener messageEventListener;
    /**
     * Host and port of the last connect attempt; isDifferentUser compares them with new settings
     * to decide whether a logged-in session must be torn down.
     */
    private String server;
    private int port = 0;
    /**
     * Holds the room rejoin thread started at the end of onLoggedIn; signIn and signOut interrupt
     * it so a new login or a logout doesn't race a rejoin pass still running.
     */
    private Thread signInThread;
    private InvitationListener invitationListener;
    /**
     * Group chat count seen by the last rejoinRooms pass; the finish broadcast carries STATUS=DONE
     * only when the directory size differs from it, then the count is updated.
     */
    int rejoinCount = 0;
    /**
     * Paging state for the server message archive: hasMoreHistory is true while the last page was
     * not the final one, and historyPageToken holds that page's first result id; an empty token
     * makes loadMoreHistory return at once.
     */
    private boolean hasMoreHistory = false;
    private String historyPageToken = "";

    /**
     * Written by broadcastConnectionState: true only for the states "available" and
     * "state_connected", false for any other state string.
     */
    private static boolean connected = true;
    /**
     * Raw list of stanzas waiting to be sent; every access synchronizes on the list itself, so
     * sendPacket can be called from any thread.
     */
    private static List pendingStanzas;

    static {
        // Order matters: the parsers must be registered before the instance exists, because a
        // connection built later uses the ProviderManager tables to parse incoming extensions.
        SmackConfiguration.DEBUG = false;
        registerProviders();
        instance = new IMService();
        pendingStanzas = new ArrayList();
        connected = true;
    }

    private StanzaListener mainListener;
    /**
     * Only logs the failure; it is registered with the PingManager in onLoggedIn and unregistered
     * in logOut, and it does not reconnect by itself.
     */
    private PingFailedListener pingFailedListener = new PingFailedListener() {
        @Override
        public void pingFailed() {
            AppLog.debug("Ping failed, restart ping?");
        }
    };

    /**
     * While the flag is true (during invitation handling), onIq stores error IQs in pendingIqs
     * instead of acting on them; the invitation listener replays them when it clears the flag.
     */
    private boolean pendingIqMode = false;
    private ArrayList pendingIqs = new ArrayList();
    /**
     * Start time of the newest stored message at login. parseMessageEvent accepts only messages
     * strictly newer than this, and rejoinRoom uses it as the history-since date when a room has
     * no recorded rejoin time.
     */
    private long lastSyncTime = 0;

    /**
     * Base delay in seconds and the count of failed login attempts for the connect loop;
     * nextRetryDelay raises the count on each call, and connect resets it before and after the
     * loop.
     */
    private int retryBaseDelay = 1;
    private int retryAttempts = 0;

    /**
     * Single-thread executor made in the constructor and shut down in signOut; after shutdown it
     * takes no new tasks, and signIn does not create a new one.
     */
    private ExecutorService executor;

    /**
     * Small holder carrying a back reference to the service; one instance is made in the
     * constructor and kept in serviceRef.
     */
    public class ServiceRef {

        final IMService service;

        public ServiceRef(IMService service) {
            this.service = service;
        }
    }
    private ServiceRef serviceRef;

    /**
     * Result of getPacketType; decides which handler the main listener calls. None means the
     * stanza is ignored.
     */
    private enum PacketType {
        None,
        Iq,
        Message,
        Presence,
        Push,
        Ptt
    }

    /**
     * Connect requests that arrived while another connect was running, each stored as a Runnable
     * that calls connect() again.
     */
    List pendingTasks = new ArrayList();

    public static IMService getInstance() {
        return instance;
    }

    private IMService() {
        executor =
                Executors.newSingleThreadExecutor();
        serviceRef = new ServiceRef(this);
    }

    /** The set of rooms waiting for their first message changed. */
    static void onPendingChanged() {
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(new Intent(ChatEngine.SYNC_ACTION));
    }

    public static void logIm(String msg) {
        AppLog.debug("IMSERVICE: " + msg);
    }

    /**
     * Builds a one-to-one Chat for a string address. A stringprep failure is printed and leaves
     * jid null. An IllegalArgumentException is logged as a crash message with the address and then
     * rethrown to the caller.
     */
    public Chat generateNewChat(String to) {
        Jid jid;
        try {
            jid = JidCreate.from(to);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            jid = null;
        } catch (IllegalArgumentException e) {
            AppLogger.logCrashMessage("generateNewChat error: " + to);
            throw e;
        }
        Chat chat = getOrCreateChat(jid.asEntityJidIfPossible());
        return chat;
    }

    /**
     * Blocks the calling thread until a connection exists: the while loop rechecks after every
     * wake-up, so only setConnection's notifyAll with a non-null connection lets it leave. An
     * exception during the wait ends it early. The chat is created with no message listener of its
     * own; incoming messages reach the service through the sync stanza listeners.
     */
    public Chat getOrCreateChat(EntityJid to) {
        if (connection == null) {
            try {
                synchronized (connectionLock) {
                    while (connection == null) {
                        connectionLock.wait();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Chat chat = ChatManager.getInstanceFor(connection).createChat(to, null);
        return chat;
    }

    /**
     * Parses the room address and builds a room with listeners. A stringprep failure is printed
     * and leaves from null, and an IllegalArgumentException is logged and rethrown.
     */
    public MultiUserChat generateNewMuc(String to) {
        Jid from = null;
        try {
            from = JidCreate.from(to);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            AppLogger.logCrashMessage("generateNewMUC error: " + to);
            throw e;
        }
        return createMucWithListeners(from.asEntityBareJidIfPossible());
    }

    /**
     * Gets the room object from the connection's MultiUserChatManager, attaches the status relays,
     * then installs a listener for subject changes in this room. The subjectListener field holds
     * only the listener of the room set up most recently, and that one is the listener
     * removeMessageListeners takes off.
     */
    public MultiUserChat createMucWithListeners(EntityBareJid roomName) {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomName);
        registerRoomListeners(muc);

        // reports subject-only messages from the room as a room name change
        subjectListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                Message message = (Message) packet;
                // Subjects from the room itself come from a bare JID, so asEntityFullJidIfPossible
                // gives null and the full from string is used; a participant's full JID is cut
                // back to the bare room address.
                EntityFullJid from = message.getFrom().asEntityFullJidIfPossible();
                String roomName = message.getFrom().toString();
                if (from == null) {
                    AppLog.info("@subjectUpdated > processStanza " + roomName);
                } else {
                    roomName = from.asEntityBareJidString();
                }

                String subject = message.getSubject();
                String roomJid = roomName;
                // A subject-less message or a missing room address means there is nothing to
                // report.
                if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(roomJid)) {
                    return;
                }

                // Only rooms already in the group chat directory are reported, and only when the
                // subject differs from the stored name. The directory entry is not changed here;
                // receivers of roomChangeAction get the new name in "group" and the room in
                // "room".
                NgnGroupChat groupChat =  NotificationEngine.getInstance().getGroupChatDirectory().findGroupChat(roomJid);
                if (groupChat != null && !subject.equals(groupChat.getName())) {
                    Intent intent = new Intent(ChatStartingTask.roomChangeAction);
                    intent.putExtra("group", subject);
                    intent.putExtra("room", roomJid);
                    LocalBroadcastManager.getInstance(getAppContextStatic())
                            .sendBroadcast(intent);
                }
            }
        };
        // The filter passes only messages from this room that carry a subject and have no body, no
        // thread and no error type, so ordinary chat lines that also carry a subject never fire
        // the rename broadcast.
        connection.addSyncStanzaListener(subjectListener,
                new AndFilter(
                        FromMatchesFilter.create(roomName),
                        MessageWithSubjectFilter.INSTANCE,
                        new NotFilter(MessageTypeFilter.ERROR),
                        new NotFilter(MessageWithBodiesFilter.INSTANCE),
                        new NotFilter(MessageWithThreadFilter.INSTANCE)));

        return muc;
    }

    /**
     * Maps each element name and namespace pair to the parser Smack uses for it; a stanza part
     * with no entry here stays a generic element, and the casts in the listeners below rely on
     * these custom types. The file upload manager is kept from being set up automatically, and the
     * roster is not fetched at login.
     */
    private static void registerProviders() {
        ProviderManager.addExtensionProvider("received",
                "urn:xmpp:receipts",
                new DeliveryReceipt.Provider());
        ProviderManager.addExtensionProvider("request",
                "urn:xmpp:receipts",
                new DeliveryReceiptRequest.Provider());
        ProviderManager.addExtensionProvider("c",
                "http://jabber.org/protocol/caps",
                new CapsExtensionProvider());
        ProviderManager.addExtensionProvider("x",
                "http://jabber.org/protocol/chatstates",
                new ChatStateExtensionProvider());
        ProviderManager.addExtensionProvider("x",
                "http://jabber.org/protocol/muc#user",
                new MUCUserProvider());
        ProviderManager.addExtensionProvider("timestamp",
                "jabber:client",
                new TimestampExtensionProvider());
        ProviderManager.addExtensionProvider("x",
                "jabber:x:sevent",
                new SeventExtensionProvider());
        ProviderManager.addExtensionProvider("x",
                "jabber:x:norlevan:command",
                new CommandExtensionProvider());
        ProviderManager.addIQProvider("groups",
                "norlevan/rooms",
                new PrivateDataManager.PrivateDataIQProvider());
        ProviderManager.addIQProvider("query",
                "sf:group",
                new BookmarkStorageIQProvider());
        ProviderManager.addExtensionProvider("x",
                "http://jabber.org/protocol/muc#vcard",
                new VCardGroupProvider());
        ProviderManager.addExtensionProvider("x",
                "jabber:x:sf:command",
                new SfCommandProvider());
        SmackConfiguration.addDisabledSmackClass(HttpFileUploadManager.class);
        Roster.setRosterLoadedAtLoginDefault(false);
    }

    /**
     * Detaches the invitation and message listeners from the current connection. Any exception,
     * for example from a connection in a half-closed state, is swallowed so that
     * registerAllListeners can still add fresh ones.
     */
    private void removeListeners() {
        try {
            removeInvitationListener();
            removeMessageListeners();
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the previous ReconnectionListener before adding a new one, so a second login on the
     * same connection never leaves two reconnection handlers running.
     */
    private void registerConnectionListener() {
        logIm("addConnectionListener");
        if (connectionListener != null) {
            connection.removeConnectionListener(connectionListener);
            connectionListener = null;
        }
        connectionListener = new ReconnectionListener(this);
        connection.addConnectionListener(connectionListener);
    }

    private void registerInvitationListener() {
        logIm("addMUCInvitationListener");
        // Handles a room invitation. Known meeting groups are either dropped or updated and
        // rejoined. Unknown rooms are added to the directory, joined, bookmarked and announced.
        // Error IQs that arrive meanwhile are held back and processed only at the end.
        invitationListener = new InvitationListener() {
            @Override
            public void invitationReceived(XMPPConnection conn, final MultiUserChat room, EntityJid inviter, final String reason, String password, final Message message, MUCUser.Invite invitation) {
                EntityBareJid roomJid = room.getRoom();
                logIm("@invitationReceived jid = " + roomJid.asEntityBareJidString());
                // Turns on buffering so an item-not-found error caused by the join or bookmark
                // traffic is not handled while this room is still being set up.
                setPendingIqMode(IMService.this, true);
                NgnDorvoRia meeting = DorvoRiaManager.getInstance().getGroup(roomJid.asEntityBareJidString());
                if (meeting != null) {
                    // A meeting group flagged for discard loses its bookmark instead of being
                    // joined. Otherwise the members are synced as contacts, the group record is
                    // updated and the room is joined with the user's identity as nickname; join
                    // errors are ignored.
                    if (MeetingGroups.shouldDiscard(meeting)) {
                        BookmarkManager.getInstance().deleteBookmark(meeting.getId(), false);
                    } else {
                        addMemberContacts(IMService.this, meeting.getMembers());
                        DorvoRiaManager.getInstance().updateFromMessage(meeting);
                        try {
                            room.join(room.getEnterConfigurationBuilder(Resourcepart.from(NotificationEngine.getInstance().getUserIdentity())).build());
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    // Unknown room: joinRoomFor writes it into the group chat directory first and
                    // returns null when the owner or member lookup fails, in which case nothing
                    // more happens for this invitation.
                    MultiUserChat joined = joinRoomFor(IMService.this, roomJid.asEntityBareJidString(), false);
                    if (joined != null) {
                        Date since = null;
                        try {
                            if (!joined.isJoined()) {
                                // An empty invitation reason counts as a fresh invite and adds an
                                // invite event to history. A non-empty reason is parsed as JSON,
                                // and its "time" value, in epoch milliseconds, becomes the
                                // history-since date; for example "time":"5000" gives new
                                // Date(5000).
                                boolean isForToday = TextUtils.isEmpty(reason);
                                if (!isForToday) {
                                    BaseBundle extra = ChatUtils.parseJsonToBundle(reason);
                                    if (extra.containsKey("time")) {
                                        String t = extra.getString("time");
                                        if (!TextUtils.isEmpty(t)) {
                                            since = new Date(Long.parseLong(t));
                                        }
                                    }
                                } else {
                                    // The invite event is written only for rooms already in the
                                    // directory, which joinRoomFor has just ensured unless its
                                    // save failed.
                                    NgnGroupChat chat = NotificationEngine.getInstance().getGroupChatDirectory().findGroupChat(roomJid.asEntityBareJidString());
                                    if (chat != null) {
                                        // Builds an incoming event from the invitation message:
                                        // its time comes from the message's delay or timestamp,
                                        // its id is the stanza id or a random id, and the inviter
                                        // is the sender.
                                        NgnHistorySMSEvent newEvent = new NgnHistorySMSEvent(message.getFrom().toString(), NgnHistoryEvent.StatusType.Incoming);
                                        applyMessageTime(IMService.this, message, newEvent);
                                        newEvent.setUniqueId(TextUtils.isEmpty(message.getStanzaId()) ? ChatUtils.randomId() : message.getStanzaId());
                                        newEvent.setSender(inviter.asEntityBareJidString());
                                        newEvent.setImType(7);
                                        new ChatSession(room.getRoom().toString());
                                        // The content lists the room members after
                                        // ChatUtils.updateGroupMembers applies the inviter, then
                                        // appends the invitee (the message's recipient), with a
                                        // comma only when the list before it is not empty.
                                        StringBuilder invite = new StringBuilder().append(ChatUtils.updateGroupMembers(chat.getMembers(), inviter.asEntityBareJidString(), true));
                                        invite.append(TextUtils.isEmpty(invite.toString()) ? "" : ",").append(message.getTo().toString());
                                        newEvent.setContent(ChatUtils.buildInviteMoreUri(inviter.asEntityBareJidString(), invite.toString()));
                                        saveAndBroadcastEvent(IMService.this, newEvent);
                                    }
                                }
                                // Joins with the user's identity as the room nickname and, when a
                                // time came with the invitation, asks for history since then. The
                                // bookmark IQ goes through sendPacket so it stays queued if the
                                // connection is missing.
                                MucEnterConfiguration.Builder builder = joined.getEnterConfigurationBuilder(Resourcepart.from(NotificationEngine.getInstance().getUserIdentity()));
                                if (since != null) {
                                    builder.requestHistorySince(since);
                                }
                                joined.join(builder.build());
                                AddBookmarkIQ bookmark = new AddBookmarkIQ();
                                bookmark.setConference(roomJid.asEntityBareJidString(), NotificationEngine.getInstance().getUserIdentity());
                                sendPacket(bookmark);
                                Intent intent = new Intent(REJOIN_FINISH_ACTION);
                                intent.putExtra("STATUS", "DONE");
                                LocalBroadcastManager.getInstance(IMService.getAppContextStatic())
                                        .sendBroadcast(intent);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                // Buffering is turned off before the replay, so each held IQ is handled for real.
                // The list is copied and cleared first, and the loop then walks only the copy.
                setPendingIqMode(IMService.this, false);
                ArrayList<IQ> pending = new ArrayList<IQ>(getPendingIqs(IMService.this));
                getPendingIqs(IMService.this).clear();
                for (IQ iq : pending) {
                    onIq(iq);
                }

            }
        };
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(invitationListener);
    }

    /**
     * Static accessors used by the anonymous listeners to reach the service's private state
     * through IMService.this.
     */
    static void setPendingIqMode(IMService service, boolean on) {
        service.pendingIqMode = on;
    }

    static ArrayList getPendingIqs(IMService service) {
        return service.pendingIqs;
    }

    private void removeInvitationListener() {
        logIm("removeMUCInvitationListener");
        if (invitationListener != null) {
            MultiUserChatManager.getInstanceFor(connection).removeInvitationListener(invitationListener);
            invitationListener = null;
        }
    }

    /**
     * Installs the message listeners on the current connection: XEP-0022 event notifications
     * become message-state broadcasts, event requests get delivery replies, sevent and command
     * extensions have their own listeners, and all other stanzas go to mainListener. It must run
     * after a connection exists, and registerAllListeners calls removeListeners first so listeners
     * are never added twice.
     */
    private void registerMessageListeners() {
        messageEventManager = MessageEventManager.getInstanceFor(connection);
        // Each XEP-0022 notification becomes a broadcastMessageState call with a matching
        // ChatEngine action; the sender's full JID and the original message id are passed through
        // unchanged.
        messageEventListener = new MessageEventNotificationListener() {
            @Override
            public void cancelledNotification(Jid from, String messageID) {
                IMService.broadcastNotification(from, messageID, ChatEngine.ACTION_CANCELLED);
            }

            @Override
            public void composingNotification(Jid from, String messageID) {
                IMService.broadcastNotification(from, messageID, ChatEngine.ACTION_COMPOSING);
            }

            @Override
            public void deliveredNotification(Jid from, String messageID) {
                IMService.broadcastNotification(from, messageID, ChatEngine.ACTION_DELIVERED);
            }

            @Override
            public void displayedNotification(Jid from, String messageID) {
                IMService.broadcastNotification(from, messageID, ChatEngine.ACTION_DISPLAYED);
            }

            @Override
            public void offlineNotification(Jid from, String messageID) {
                IMService.broadcastNotification(from, messageID, ChatEngine.ACTION_OFFLINE);

            }
        };
        messageEventManager
                .addMessageEventNotificationListener(messageEventListener);
        // The cast to MessageEvent is backed by the filter below, which passes only stanzas that
        // carry the jabber:x:event extension, and by the event provider Smack registers for that
        // namespace.
        readReceiptListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza packet)
                    throws InterruptedException,
                    SmackException.NotConnectedException {

                Message message = (Message) packet;
                MessageEvent messageEvent = (MessageEvent) message.getExtension("jabber:x:event");

                // Only messages that request events are handled here; a plain notification has
                // already been turned into a broadcast by the listener above.
                if (messageEvent.isMessageEventRequest()) {
                    if (message.getType() != Message.Type.error) {
                        //ignore push message
                        PacketType type = IMService.getPacketType(packet);
                        if (type == PacketType.Push || type == PacketType.Ptt) {
                            // no delivery receipt for push and ptt messages
                        } else {
                            getMessageEventManager(IMService.this).sendDeliveredNotification(
                                    message.getFrom(), message.getStanzaId());
                        }
                    }else{
                        // An error bounce of a message that requested events is reported as
                        // ACTION_ERROR only for modify/not-acceptable and
                        // cancel/service-unavailable; other error conditions are silent.
                        XMPPError xmppError = message.getError();
                        XMPPError.Type errorType = xmppError.getType();
                        if(errorType != null){
                            if(errorType == XMPPError.Type.MODIFY){
                                if(xmppError.getCondition() == XMPPError.Condition.not_acceptable){
                                    broadcastNotification(message.getFrom(), message.getStanzaId(), ChatEngine.ACTION_ERROR);
                                }
                            }else if(errorType == XMPPError.Type.CANCEL){
                                if(xmppError.getCondition() == XMPPError.Condition.service_unavailable){
                                    broadcastNotification(message.getFrom(), message.getStanzaId(), ChatEngine.ACTION_ERROR);
                                }
                            }
                        }

                    }
                }
            }
        };
        connection.addSyncStanzaListener(readReceiptListener,
                new StanzaExtensionFilter("x", "jabber:x:event"));

        // The jabber:x:sevent extension is parsed by SeventExtensionProvider, which makes the cast
        // safe. Only request events are broadcast, as ACTION_SEVENT with the message id the event
        // carries.
        eventListener = new StanzaListener() {

            @Override
            public void processStanza(Stanza packet) {
                SeventExtensionProvider.SeventElement event = (SeventExtensionProvider.SeventElement) packet.getExtension("jabber:x:sevent");

                if (event.isRequest()) {
                    IMService.broadcastNotification(packet.getFrom(), event.getMessageId(), ChatEngine.ACTION_SEVENT);
                }
            }

        };
        connection.addSyncStanzaListener(eventListener,
                new StanzaExtensionFilter("x",
                "jabber:x:sevent"));


        // Stanzas with the product command extension broadcast the add-contact id as a status code
        // from the sender, through broadcastJidCode.
        commandListener = new StanzaListener() {

            @Override
            public void processStanza(Stanza packet) {
                CommandExtensionProvider.AddContactElement command = (CommandExtensionProvider.AddContactElement) packet.getExtension("jabber:x:norlevan:command");
                IMService.broadcastJidCode(packet.getFrom(), command.getAddContactId());
            }

        };
        connection.addSyncStanzaListener(commandListener,
                new StanzaExtensionFilter("x",
                "jabber:x:norlevan:command"));


        // Central dispatcher for everything the filter below lets through. Chat messages whose
        // sender's bare address is on the blocked list are dropped before any parsing. Stanzas
        // classed as None are ignored.
        mainListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                PacketType type = IMService.getPacketType(packet);
                if (type == PacketType.Presence) {
                    onPresence((Presence) packet);
                } else if (type == PacketType.Message) {
                    Message message = (Message) packet;
                    String from = StringParts.getPrefixBeforeSlash(message.getFrom().toString());
                    if (!ChatSettings.getInstance().isBlocked(from)) {
                        onChatMessage(message);
                    }
                } else if (type == PacketType.Push) {
                    onPushMessage((Message) packet);
                } else if (type == PacketType.Ptt) {
                    onPttMessage((Message) packet);
                } else if (type == PacketType.Iq) {
                    onIq((IQ) packet);
                }
            }
        };


        // Keeps sevent and command stanzas away from the main dispatcher, because their own
        // listeners already handle them. Stanzas with jabber:x:event still reach it, so a chat
        // message is both acknowledged above and stored here.
        StanzaFilter filter = new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                for (ExtensionElement extension : stanza.getExtensions()) {
                    String nameSpace = extension.getNamespace();
                    if (nameSpace.equals("jabber:x:sevent")
                            || nameSpace.equals("jabber:x:norlevan:command")) {
                        return false;
                    }
                }
                return true;
            }
        };
        connection.addSyncStanzaListener(mainListener, filter);
        // The listener does nothing, so whatever the filter below accepts is seen without effect.
        // The filter lets through IQs not addressed to "sip", presences, and messages, except
        // messages carrying a delivered event that is not offline.
        sendingListener = new StanzaListener() {

            @Override
            public void processStanza(Stanza packet) {
            }
        };
        connection.addPacketSendingListener(
                sendingListener,
                new StanzaFilter() {

                    @Override
                    public boolean accept(Stanza stanza) {

                        if (stanza instanceof Message || stanza instanceof Presence
                                || stanza instanceof IQ) {

                            if (stanza instanceof IQ) {
                                if (stanza.getTo() != null && stanza.getTo().equals("sip")) {
                                    return false;
                                }
                                return true;
                            }

                            if (stanza instanceof Message) {
                                ExtensionElement msgEventExtension = stanza.getExtension("jabber:x:event");
                                if (msgEventExtension != null) {
                                    MessageEvent messageEvent = (MessageEvent) msgEventExtension;
                                    if (messageEvent.isDelivered() && !messageEvent.isOffline()) {
                                        return false;
                                    }
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });


    }

    /**
     * Static so the room listeners hold no reference to the service. Every participant change and
     * every change to the user's own role in the room becomes a string action passed on to the
     * relay methods.
     */
    private static void registerRoomListeners(MultiUserChat room) {
        DefaultParticipantStatusListener participantListener = new DefaultParticipantStatusListener() {
            @Override
            public void adminGranted(EntityFullJid participant) {
                IMService.relayParticipantStatus(participant, "adminGranted");
            }

            @Override
            public void adminRevoked(EntityFullJid participant) {
                IMService.relayParticipantStatus(participant, "adminRevoked");
            }

            @Override
            public void banned(EntityFullJid participant, Jid actor, String reason) {
                IMService.relayParticipantStatus(participant, "banned");
            }

            @Override
            public void joined(EntityFullJid participant) {
                IMService.relayParticipantStatus(participant, "joined");
            }

            @Override
            public void kicked(EntityFullJid participant, Jid actor, String reason) {
                IMService.relayParticipantStatus(participant, "kicked");
            }

            @Override
            public void left(EntityFullJid participant) {
                IMService.relayParticipantStatus(participant, "left");
            }

            @Override
            public void membershipGranted(EntityFullJid participant) {
                IMService.relayParticipantStatus(participant, "membershipGranted");
            }

            @Override
            public void membershipRevoked(EntityFullJid participant) {
                IMService.relayParticipantStatus(participant, "membershipRevoked");
            }

            @Override
            public void voiceGranted(EntityFullJid participant) {
                IMService.relayParticipantStatus(participant, "voiceGranted");
            }

            @Override
            public void voiceRevoked(EntityFullJid participant) {
                IMService.relayParticipantStatus(participant, "voiceRevoked");
            }
        };
        // Events about this user's own membership are reported with the room's bare address;
        // broadcastRoomAction also marks the local room when the user was banned or kicked.
        room.addUserStatusListener(new DefaultUserStatusListener() {
            @Override
            public void adminGranted() {
                IMService.relayRoomStatus(room.getRoom(), "adminGranted");
            }

            @Override
            public void adminRevoked() {
                IMService.relayRoomStatus(room.getRoom(), "adminRevoked");
            }

            @Override
            public void banned(Jid actor, String reason) {
                IMService.relayRoomStatus(room.getRoom(), "banned");
            }

            @Override
            public void kicked(Jid actor, String reason) {
                IMService.relayRoomStatus(room.getRoom(), "kicked");
            }

            @Override
            public void membershipGranted() {
                IMService.relayRoomStatus(room.getRoom(), "membershipGranted");
            }

            @Override
            public void membershipRevoked() {
                IMService.relayRoomStatus(room.getRoom(), "membershipRevoked");
            }

            @Override
            public void voiceGranted() {
                IMService.relayRoomStatus(room.getRoom(), "voiceGranted");
            }

            @Override
            public void voiceRevoked() {
                IMService.relayRoomStatus(room.getRoom(), "voiceRevoked");
            }
        });

        room.addParticipantStatusListener(participantListener);
    }

    /**
     * mainListener being set stands for the whole group of sync listeners, because
     * registerMessageListeners adds them all together; the subject listener is checked on its own
     * since it is created per room.
     */
    private void removeMessageListeners() {
        logIm("removeMessageReceiver ok1 = " + (messageEventManager != null) + ", ok2 = " + (mainListener != null));
        if (messageEventManager != null) {
            messageEventManager.removeMessageEventNotificationListener(messageEventListener);
        }
        if (mainListener != null) {
            connection.removeSyncStanzaListener(mainListener);
            connection.removePacketSendingListener(sendingListener);
            connection.removeSyncStanzaListener(readReceiptListener);
            connection.removeSyncStanzaListener(eventListener);
            connection.removeSyncStanzaListener(commandListener);
        }
        if(subjectListener != null){
            connection.removeSyncStanzaListener(subjectListener);
        }
    }

    /**
     * On non-default builds a room entry for the push account is registered with ChatEngine,
     * backed by a one-to-one chat, so messages to and from that account have a room.
     */
    public void createSelfChat() {
        ChatEngine ngn = ChatEngine.getInstance();
        if (!NgnProject.isDefaultBuild()) {
            String id = PushConstants.getPushAccount();
            ngn.putRoom(id, new ChatRoom(generateNewChat(id),id));
        }
    }

    /**
     * Sends a chat message to service.sip with an empty body and a raw register element holding
     * the app id, token, token type and supported services. The anonymous extension returns the
     * prebuilt XML as it is, so only that element goes on the wire. logOut calls it with an empty
     * token and type.
     */
    public void sendPushRegisterMessage(String package_, String Token, String TokenType) {
        // registers the push token with the server
        PushServiceManager.logPush("IM-SERVICE @sendPushRegisterMessage package=" + package_ + ", Token=" + Token + ", TokenType=" + TokenType);
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo("service.sip");
        message.setBody("");
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.openElement("register");
        xml.optElement("app-id", package_);
        xml.optElement("token", Token);
        xml.optElement("type", TokenType);
        // The services list always starts with "xmpp", followed by the token type, or by the type
        // with its first six characters cut off when it starts with the norlevan prefix.
        xml.optElement("supported_services", "xmpp," + (TokenType.startsWith("norlevan") ? TokenType.substring(6) : TokenType));
        xml.closeElement("register");
        message.addExtension(new ExtensionElement() {
            @Override
            public CharSequence toXML() {
                return xml;
            }

            @Override
            public String getElementName() {
                return "";
            }

            @Override
            public String getNamespace() {
                return "";
            }

        });

        try {
            connection.sendStanza(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Fetches the ten archived messages that come before the stored token, from the "sip" archive,
     * and feeds each one to onMessage with its archive delay. Synchronized so two page requests
     * never reuse the same token. The callback's onConnected and onDisconnected calls wrap the
     * query, and onDisconnected runs even when the query throws.
     */
    public synchronized void loadMoreHistory(final ConnectionCallback callback) {
        if (TextUtils.isEmpty(historyPageToken)) {
            return;
        }
        String token = historyPageToken;
        if (callback != null) {
            callback.onConnected();
        }
        try {
            MamManager.MamQueryResult resultSet = MamManager.getInstanceFor(getConnection()).pageBefore(JidCreate.from("sip"), token, 10);
            hasMoreHistory = !resultSet.mamFin.isComplete();
            // The new token is the first id of the page just read, so the next call pages further
            // back; hasMoreHistory turns false once the server marks the result complete.
            historyPageToken = resultSet.mamFin.getRSMSet().getFirst();
            for (Forwarded forwarded : resultSet.forwardedMessages) {
                DelayInformation delay = forwarded.getDelayInformation();
                onMessage((Message) forwarded.getForwardedStanza(), delay);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (callback != null) {
            callback.onDisconnected();
        }
    }

    /**
     * Does nothing before the first registerConnectionListener. Otherwise it asks the reconnection
     * listener to log in again when the network returns, or to stop retrying while it is down.
     */
    public void onNetworkStateChanged(boolean connected) {
        logIm("IMSERVICE onNetworkStateChanged > " + connected + ", mConnectionListener ok ? " + (connectionListener != null));
        if (connectionListener == null) {
            return;
        }
        if (connected) {
            connectionListener.reloginWhenNetworkConnected();
        } else {
            connectionListener.stopReconnect();
        }
    }

    /**
     * Interrupts any rejoin thread still running, then connects on a new thread because connect()
     * blocks on the network and sleeps between retries. The new thread is not stored in
     * signInThread.
     */
    public void signIn() {
        AppLog.info("IM signIn() ....");
        if (signInThread != null) {

            signInThread.interrupt();
            signInThread = null;
        }
        new Thread() {
            @Override
            public void run() {
                setName("Connect to XMPP server");
                connect();
            }
        }.start();
    }

    /**
     * Shuts the executor down, stops the rejoin thread and logs out on a background thread, since
     * logOut sends stanzas and disconnects.
     */
    public void signOut() {
        AppLog.info("IM signOut() ....");
        executor.shutdown();
        if (signInThread != null) {
            signInThread.interrupt();
            signInThread = null;
        }

        new Thread() {
            @Override
            public void run() {
                setName("Log out of XMPP server");
                logOut();
            }
        }.start();
    }

    public boolean isLoggedIn() {
        return this.isConnected() && connection.isAuthenticated();
    }


    /**
     * Returns the local part of the logged-in user's JID, for example "u1" from
     * "u1@sip/android_x", or "" when not logged in.
     */
    public String getSelfUsername() {
        if (isLoggedIn()) {
            return StringParts.getPartBeforeAt(connection.getUser().toString());
        }
        return "";
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    public boolean isConnecting() {
        return connecting;
    }

    static void addMemberContacts(IMService service, String list) {
        service.syncContacts(list);
    }

    public boolean hasMoreHistory() {
        return hasMoreHistory;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    /**
     * Tears the session down on the connection's own monitor. The order is: reset the roster, send
     * an empty push registration (skipped in debug builds), drop the ping listener, clear
     * notifications and group state, wipe the stored credentials and server, detach the listeners,
     * stop reconnection, then disconnect. The connection object stays in the field, so
     * isConnected() becomes false while getConnection() still returns it.
     */
    public synchronized void logOut() {
        logIm("IMSERVICE logOut now");
        if (connection != null) {
            synchronized (connection) {
                RosterManager.resetInstance();
                if (isLoggedIn() && connectionListener != null) {
                    if (!DebugLog.isEnabled()) {
                        sendPushRegisterMessage(NgnApplication.getContext().getPackageName(), "", "");
                    }
                }
                try {
                    PingManager.getInstanceFor(connection).unregisterPingFailedListener(pingFailedListener);
                } catch (Exception ex) {

                }
                NotificationEngine.getInstance().clearAllNotifications();
                DorvoRiaManager.getInstance().release();
                saveCredentials("", "");
                saveServer("");
                connecting = false;
                removeListeners();
                if (connectionListener != null) {
                    ReconnectionManager.getInstance().setConnected(false);
                    connectionListener.stopReconnect();
                    connection.removeConnectionListener(connectionListener);
                }
                try {
                    ((XMPPTCPConnection) connection).disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                logIm("IMSERVICE logOut successfully");
            }
        } else {
            logIm("IMSERVICE logOut not started yet!");
        }
    }

    /**
     * Returns "" for an empty or null body. Otherwise it replaces &quot;, &lt;, &gt; and &apos; in
     * that order, and every other entity is left as it is.
     */
    private static String getBodyText(Message message) {
        if(TextUtils.isEmpty(message.getBody())) return "";
        return message.getBody().replace("&quot;", "\"")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&apos;", "\"");
    }

    public static String getCurrentUser() {
        return NotificationEngine.getInstance().getUserIdentity();
    }

    /**
     * Only error IQs are handled; any other IQ type that reaches here is ignored. While an
     * invitation is being handled, errors are parked in pendingIqs and replayed later.
     */
    void onIq(IQ iq) {
        if (iq.getType() == IQ.Type.error) {
            if (pendingIqMode) {
                AppLog.info("IMSERVICE @onReceiveIqPacket ERROR - added to pending, packet = " + iq.toString());
                pendingIqs.add(iq);
                return;
            }
            AppLog.info("IMSERVICE @onReceiveIqPacket ERROR, packet = " + stanzaToString(iq));
            XMPPError error = iq.getError();
            // A cancel/item-not-found error from a room removes that room's bookmark, directory
            // entry and stored conversation. The one exception is a known group chat whose error
            // text mentions vcard, which is left alone.
            if (error.getType() == XMPPError.Type.CANCEL && error.getCondition() == XMPPError.Condition.item_not_found) {
                // remove group
                String roomId = iq.getFrom().toString();
                NgnGroupChat chat = NotificationEngine.getInstance().getGroupChatDirectory().findGroupChat(roomId);
                if (chat != null && iq.toString().toLowerCase().contains("vcard")) {
                    AppLog.info("IMSERVICE @onReceiveIqPacket ERROR, ignore meeting group event");
                    return;
                }
                BookmarkManager.getInstance().deleteBookmark(roomId, false);
                NotificationEngine.getInstance().getGroupChatDirectory().deleteGroupChat(roomId);
                ImHistoryManager.getInstance().clearConversation(roomId);
            }
            return;
        }
    }

    /**
     * Handles JSON commands sent as normal-type messages. Replies go to the group address itself
     * or to the sender's bare JID. A body that is not JSON, or JSON without "command", raises
     * JSONException; it is printed and nothing else happens.
     */
    void onNormalMessage(Jid from, String body) {
        String to;
        if (ChatEngine.isGroupAddress(from.toString())) {
            to = from.toString();
        } else {
            to = org.jxmpp.util.XmppStringUtils.parseBareJid(from.toString());
        }
        try {
            if (body != null && !body.isEmpty()) {
                JSONObject json = new JSONObject(body);
                String command = json.getString("command");
                AvCallSession session = CallSessionHandler.getActiveSession();
                boolean inCall = session != null;
                // Capturing counts only when ScreenExternalCameraCapturer is in the foreground
                // component list and its isCapturing flag is set.
                boolean capturing = NotificationEngine.getForegroundComponents().contains("ScreenExternalCameraCapturer")
                        && ScreenExternalCameraCapturer.isCapturing;
                boolean ready = !inCall;
                AppLog.info("@onReceivedNormalMessage, ready ? " + ready + ", " + inCall + ", " + capturing);
                // 100: in a call, 101: capturing, 199: other busy state
                int code = 101;
                // Being in a call always gets a code 100 reply, whatever the command. For example,
                // a call in progress plus any command sends code 100 and still passes the command
                // on below.
                if (!ready) {
                    if (inCall) {
                        code = 100;
                    } else if (!capturing) {
                        code = 199;
                    }
                    sendReply(to, body, code);
                } else if ("check_ready".equals(command)) {
                    if (!inCall && !capturing) {
                        sendReplyWithPrefix(to, body, 0, ScreenExternalCameraCapturer.capturePrefix);
                    } else {
                        if (inCall) {
                            code = 100;
                        } else if (!capturing) {
                            code = 199;
                        }
                        sendReplyWithPrefix(to, body, code, ScreenExternalCameraCapturer.capturePrefix);
                    }
                }
                // Every parsed command is passed to NotificationEngine after any reply has been
                // sent, including commands that just got a busy reply.
                NotificationEngine.getInstance().handleNormalCommand(to, json);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles presence. Presences from the user's own address are ignored. For room presence
     * marking that another participant became unavailable with affiliation none and role none, it
     * treats them as having left: it removes them from the stored member list, adds a leave event
     * to history and broadcasts ACTION_PRESENCE with "isLeave". Any other presence builds the
     * intent but does not send it.
     */
    void onPresence(Presence presence) {
        String from = presence.getFrom().toString();
        AppLog.info("New PRESENCE packet: " + stanzaToString(presence) + ", TYPE =" + presence.getType());
        Intent i = new Intent(ChatEngine.ACTION_PRESENCE);
        i.putExtra("from", from);
        i.putExtra("type", presence.getType().name());
        ExtensionElement packetExtension;
        if (ChatUtils.isSelf(from)) {
            return;
        }

        packetExtension = presence.getExtension("http://jabber.org/protocol/muc#user");

        if (packetExtension != null) {
            // for group chat
            MUCUser user = (MUCUser) packetExtension;
            boolean isLeaveGroupChat = false;
            if (presence.getType().equals(Presence.Type.unavailable)) {
                MUCItem mucUser = user.getItem();
                if (mucUser != null) {
                    String id = StringParts.getPartAfterSlash(from);
                    // The user's own unavailable presence in a room is skipped; only other
                    // participants' departures change the member list.
                    if (!id.equals(NotificationEngine.getInstance().getUserIdentity())) {
                        isLeaveGroupChat = mucUser.getAffiliation().compareTo(MUCAffiliation.none) == 0
                                && mucUser.getRole().compareTo(MUCRole.none) == 0;
                        i.putExtra("isLeave", isLeaveGroupChat);
                        AppLog.info("IMSERVICE @onReceivedPresenceMessage with isLeaveGroupChat = " + isLeaveGroupChat);
                        if (isLeaveGroupChat) {
                            GroupChatDirectory directory = NotificationEngine.getInstance().getGroupChatDirectory();
                            String groupChatId = ChatUtils.formatAddress(from);
                            NgnGroupChat chatGroup = directory.findGroupChat(groupChatId);
                            AppLog.info("IMSERVICE @onReceivedPresenceMessage with groupChatId = " + groupChatId + ",chatGroup not null?" + (chatGroup != null));
                            if (chatGroup != null) {
                                // On non-default builds, rooms tied to an MCU meeting keep their
                                // member list, and the method returns before the broadcast.
                                if (!NgnProject.isDefaultBuild() && isMeetingChat(ChatUtils.normalizeAddress(groupChatId))) {
                                    AppLog.info("IMSERVICE @onReceivedPresenceMessage this is meeting chat -> not update left member");
                                    return;
                                }
                                String members = chatGroup.getMembers();
                                members = ChatUtils.updateGroupMembers(members, ChatUtils.withDefaultSuffix(id), true);
                                // The history event and directory update happen only when
                                // updateGroupMembers actually changed the list, so a repeated
                                // leave presence for the same member adds no second leave event.
                                if (!members.equals(chatGroup.getMembers())) {
                                    chatGroup.setMembers(members);
                                    directory.updateGroupChat(chatGroup);
                                    NgnHistorySMSEvent event = new NgnHistorySMSEvent(groupChatId, NgnHistoryEvent.StatusType.Incoming);
                                    event.setContent(ChatUtils.buildLeaveChatUri(id));
                                    event.setImType(7);
                                    event.setSender(id);
                                    event.setUniqueId(ChatUtils.randomId());
                                    event.setSeen(true);
                                    ImHistoryManager.getInstance().addMessage(event);
                                    // On the default build, when the leaver is the chairman of the
                                    // meeting linked to this room, the local chat is left too and
                                    // the broadcast carries "finish" = true.
                                    if (NgnProject.isDefaultBuild()) {
                                        MCUMeeting meeting = NotificationEngine.getInstance().getMeetingManager().findMeeting(ChatUtils.normalizeAddress(groupChatId));
                                        if (meeting != null) {
                                            if (meeting.getChairmanId().equals(id)) {
                                                ChatSession chat = new ChatSession(groupChatId);
                                                chat.leaveChat();
                                                i.putExtra("finish", true);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            AppLog.info("IMSERVICE @onReceivedPresenceMessage " + id + " notLeaveGroupChat due to affilation ="
                                    + mucUser.getAffiliation().name() + ", and role =" + mucUser.getRole().name() + ", packet = " + stanzaToString(presence));
                        }
                        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(i);
                    }
                }
            }

            for (MUCUser.Status status : user.getStatus()) {
                if (status != null) {
                    int code = status.getCode();
                }
                return;
            }
        }
    }

    /**
     * Live messages have no archive delay; archive pages call onMessage directly with theirs.
     */
    void onChatMessage(Message message) {
        onMessage(message, null);
    }

    /**
     * Entry point for every message, live or archived. Normal-type messages go to the command
     * handler. Error messages may raise ACTION_ERROR and other non-chat types stop here. For chat,
     * groupchat and headline, chat states and group vCards are handled first, then messages from
     * the service address are treated as schedule replies, and everything else is parsed into a
     * history event, stored and announced.
     */
    void onMessage(Message message, DelayInformation delay) {
        NamedElement chatState = null;
        if (message.getType() == Message.Type.normal) {
            AppLog.info("New normal MESSAGE packet: " + stanzaToString(message));
            onNormalMessage(message.getFrom(), getBodyText(message));
            return;
        } else if (!(message.getType() == Message.Type.chat
                || message.getType() == Message.Type.groupchat
                || message.getType() == Message.Type.headline)) {
            // Only modify/not-acceptable errors are broadcast as ACTION_ERROR; every other error
            // type or condition is just logged.
            if (message.getType() == Message.Type.error) {
                IMService.logIm("MESSAGE packet, but ERROR: " + stanzaToString(message));
                XMPPError xmppError = message.getError();
                XMPPError.Type errorType = xmppError.getType();
                if (errorType != null) {
                    if (errorType == XMPPError.Type.MODIFY) {
                        if (xmppError.getCondition() == XMPPError.Condition.not_acceptable) {
                            broadcastNotification(message.getFrom(), message.getStanzaId(), ChatEngine.ACTION_ERROR);
                        }
                    }
                }
            }else if(message.getType() == Message.Type.normal){
                ExtensionElement extension = message.getExtension("http://jabber.org/protocol/muc#user");
                if(extension != null && extension instanceof MUCUser){
                    MUCUser mucUser = (MUCUser) extension;

                    if(mucUser.getItem() != null){
                        String deviceJid = mucUser.getItem().getJid().toString();
                        MUCAffiliation affiliation = mucUser.getItem().getAffiliation();
                        if(affiliation == MUCAffiliation.owner || affiliation == MUCAffiliation.admin){
                            //new added member
                            GroupChatDirectory chatDirectory = NotificationEngine.getInstance().getGroupChatDirectory();
                            String groupId = ChatUtils.formatAddress(message.getFrom().toString());
                            String fromId = ChatUtils.normalizeAddress(deviceJid);
                            syncContacts(fromId);
                            NgnGroupChat chatGroup = chatDirectory.findGroupChat(groupId);
                            if(chatGroup != null){
                                if (!NgnProject.isDefaultBuild() && isMeetingChat(ChatUtils.normalizeAddress(groupId))) {
                                    AppLog.info("IMSERVICE @onReceivedPresenceMessage this is meeting chat -> not update left member");
                                    return;
                                }
                                String members = chatGroup.getMembers();
                                members = ChatUtils.updateGroupMembers(members, ChatUtils.withDefaultSuffix(fromId),false);
                                if(!(TextUtils.isEmpty(members)) && !members.equals(chatGroup.getMembers())){
                                    chatGroup.setMembers(members);
                                    chatDirectory.updateGroupChat(chatGroup);

                                    Intent extra = new Intent(ChatEngine.ACTION_PARTICIPANT);
                                    extra.putExtra("from", groupId);
                                    extra.putExtra("action", "join");
                                    extra.putExtra("id", fromId);
                                    AppLog.info("IMSERVICE @onReceivedChatMessage sendBroadcast with (from,action,id)=" + groupId + ",join," + fromId );
                                    LocalBroadcastManager.getInstance(getAppContext())
                                            .sendBroadcast(extra);
                                }
                            }
                        }
                    }
                }
            }
                // Every message type other than normal, chat, groupchat or headline ends here.
                return;
        } else {
            AppLog.info("New MESSAGE packet: " + stanzaToString(message));
            // A composing state goes through the same listener path as an XEP-0022 composing
            // event, so the UI sees one kind of broadcast for both; paused has no XEP-0022
            // counterpart and is broadcast directly.
            chatState = (NamedElement) message
                    .getExtension("http://jabber.org/protocol/chatstates");
            if (chatState != null) {
                ChatState state = ((ChatStateExtension) chatState)
                        .getChatState();
                if (state == ChatState.composing) {
                    messageEventListener.composingNotification(message.getFrom(),
                            message.getStanzaId());
                } else if (state == ChatState.paused) {
                    broadcastNotification(message.getFrom(),
                            message.getStanzaId(), ChatEngine.ACTION_PAUSED);

                }
            }

            ExtensionElement vCardExtension = message.getExtension("http://jabber.org/protocol/muc#vcard");
            // A body-less groupchat message with the group vCard extension updates the group's
            // members and data; it still goes through the parsing below, which returns null for it
            // unless it has a subject.
            if(vCardExtension != null && message.getType() == Message.Type.groupchat && TextUtils.isEmpty(message.getBody())){
                NgnDorvoRia dorvoRia = ((VCardGroupProvider.GroupElement)vCardExtension).getGroup();
                // sync members contact list
                syncContacts(dorvoRia.getMembers());
                DorvoRiaManager.getInstance().updateFromMessage(dorvoRia);
            }
            ExtensionElement eventExtension = message.getExtension("jabber:x:event");
            if (eventExtension != null) {
                MessageEvent event = (MessageEvent) eventExtension;
                // An offline event alone causes the message to be dropped; an offline event that
                // is also delivered goes on to normal processing.
                if (event.isOffline() && event.isDelivered()) {
                    // offline and delivered: handled below
                } else if (event.isOffline()) {
                    // offline but not delivered: ignored
                    return;
                }
            }
        }


        if (message.getFrom() == null) {
            return;
        }

        // Headlines are accepted only from the bare "sip" domain; parseMessageEvent later files
        // those under a system notification address.
        if (message.getType() == Message.Type.headline && !"sip".equals(message.getFrom().toString())) {
            return;
        }

        // Messages from the service address answer schedule requests. Delayed ones (by either
        // delay namespace) are stale and dropped, as are ones without the schedule_event
        // extension. None of them reaches history.
        if (message.getFrom().equals("service.sip")) {
            // skip delayed messages from the service
            try {
                DelayInformation delayInfo = (DelayInformation) message.getExtension("x", "jabber:x:delay");
                if (delayInfo == null) {
                    delayInfo = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
                }
                if (delayInfo != null) {
                    return;
                }
            } catch (Exception ex) {
            }
            if (message.getExtension("jabber:x:schedule_event") == null) {
                return;
            }
            ScheduleMessage.ScheduleRequest request = null;
            String body = getBodyText(message);
            // Without a stanza id the body is a status report: code 2 means a scheduled message
            // went out, so it is marked delivered, a notification names the recipient, and
            // ACTION_SCHEDULE is broadcast with the message id.
            if (TextUtils.isEmpty(message.getStanzaId())) {
                JSONObject json = null;
                try {
                    json = new JSONObject(body);
                    if (json.has("code") && json.getInt("code") == 2) {
                        // sent
                        String id = json.getString("id");
                        ImHistoryManager.getInstance().markDelivered(id);
                        // notification
                        String to = ChatUtils.toBareJid(json.getString("to"));
                        String displayName = NotificationEngine.getInstance().getContactManager().getContact(to).getDisplayName();
                        NotificationEngine.getInstance().showChatNotification(String.format(NgnApplication.getContext().getString(R.string.schedule_message_sent_successfully), displayName), json.getString("to"));
                        Intent schedule = new Intent(ChatEngine.ACTION_SCHEDULE);
                        schedule.putExtra("code", 2);
                        schedule.putExtra("message_id", id);
                        LocalBroadcastManager.getInstance(getAppContext())
                                .sendBroadcast(schedule);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                // With a stanza id, the reply belongs to a request thread waiting on a
                // ScheduleMessage request object. The result is set before notify on that object's
                // monitor, so the woken thread finds it.
                ChatUtils.onScheduledMessageSent(message);
                JSONObject json = null;
                try {
                    json = new JSONObject(body);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                if (json == null) {
                    // xml format
                    message.setBody(body);
                    request = ScheduleMessage.getRequest();
                    // A body of "NONE" is an empty list; any other non-JSON body is passed on as
                    // the list text of a Get result.
                    String sender = body.equals("NONE") ? "" : body;
                    Bundle bundle = new Bundle();
                    bundle.putString("type", ScheduleMessage.ActionType.Get.name());
                    bundle.putString("list", sender);
                    request.setResult(bundle);
                    synchronized (request) {
                        request.notify();
                    }
                } else {
                    Bundle bundle = ScheduleMessage.parseResponse(body);
                    if (bundle == null) {
                        return;
                    }
                    // valueOf throws when the "type" in the parsed bundle matches no ActionType,
                    // and request stays null for an ActionType other than Set, Get or Delete. A
                    // Set request is looked up by stanza id and removed only after its waiter has
                    // been notified.
                    ScheduleMessage.ActionType type = ScheduleMessage.ActionType.valueOf(bundle.getString("type"));
                    if (type == ScheduleMessage.ActionType.Set) {
                        request = ScheduleMessage.getSetRequest(message.getStanzaId());
                    } else if (type == ScheduleMessage.ActionType.Get) {
                        request = ScheduleMessage.getRequest();
                    } else if (type == ScheduleMessage.ActionType.Delete) {
                        request = ScheduleMessage.deleteRequest();
                    }
                    request.setResult(bundle);
                    synchronized (request) {
                        request.notify();
                    }
                    if (type == ScheduleMessage.ActionType.Set) {
                        ScheduleMessage.removeSetRequest(message.getStanzaId());
                    }
                }
            }
            return;
        }

        // Null means the message produces no history entry, for example a chat state, a duplicate,
        // an old message or a subject change.
        NgnHistorySMSEvent event = parseMessageEvent(message, delay);
        if (event != null) {

            ChatSession.writeBurnLog("PARSE done, message= " + event.getMessageInDetails());

            // Group messages record their time for the room, and invite and notice commands
            // rewrite the event content. An invite turns into an invite-more entry; a notice
            // element updates the room's cached notice and broadcasts it to open room screens.
            if (message.getType() == Message.Type.groupchat) {
                ChatEngine.recordLastTime(event.getRemoteParty(), String.valueOf(event.getStartTime()));
                new ChatSession(message.getFrom().toString());
                SfCommandProvider.NotificationCommand command = SfCommandProvider.NotificationCommand.fromMessage(message);
                if (command instanceof SfCommandProvider.GroupInviteCommand) {
                    SfCommandProvider.GroupInviteCommand invite = (SfCommandProvider.GroupInviteCommand) command;
                    syncContacts(invite.getInvitee());
                    event.setContent(ChatUtils.buildInviteMoreUri(invite.getInviter(), invite.getInvitee()));
                    event.setImType(7);
                }
                StandardExtensionElement extension = (StandardExtensionElement) PacketUtil.extensionElementFrom(
                        message.getExtensions(), "notice", "jabber:client");
                if (extension != null) {
                    String notice = extension.getText();
                    String roomId = message.getFrom().asBareJid().toString();
                    RoomInfoCache.getInstance().putNotice(roomId, notice);
                    // The cached flag is true only when someone other than the user changed the
                    // notice.
                    RoomInfoCache.getInstance().putFlag(roomId, !event.getSender().equals(NotificationEngine.getInstance().getUserIdentity()));
                    event.setContent(ChatUtils.buildChangeNoticeUri(message.getFrom().getResourceOrEmpty().toString(), notice));
                    event.setImType(7);
                    Intent intent = new Intent(ChatStartingTask.roomNoticeChangeAction);
                    intent.putExtra("room", StringParts.getPrefixBeforeSlash(message.getFrom().toString()));
                    intent.putExtra("notice", notice);
                    LocalBroadcastManager.getInstance(getAppContext())
                            .sendBroadcast(intent);
                }


            } else if (message.getType() == Message.Type.chat) {
                // A missed-call command in a one-to-one chat becomes a missed call history entry
                // with the message's times, and no chat event is stored for it.
                SfCommandProvider.MissedCallCommand missedCall = SfCommandProvider.MissedCallCommand.fromMessage(message);
                if (missedCall != null) {
                    String remoteParty = ChatUtils.normalizeAddress(event.getRemoteParty());
                    syncContacts(remoteParty);
                    String remotePartyName = NameFormatter.formatName(remoteParty);
                    NgnHistoryEvent missedCallEvent = new NgnHistoryEvent(missedCall.getMediaType(), remotePartyName);
                    missedCallEvent.setStartTime(event.getStartTime());
                    missedCallEvent.setEndTime(event.getEndTime());
                    missedCallEvent.setStatus(NgnHistoryEvent.StatusType.Missed);
                    missedCallEvent.setCallCode(missedCall.getCallCode());
                    NotificationEngine.getInstance().getGroupChatDirectory().addMissedCall(missedCallEvent);
                    return;
                } else {
                    SfCommandProvider.BurnCommand burn = SfCommandProvider.BurnCommand.fromMessage(message);
                    ChatSession.writeBurnLog("PARSE BurnMessage return ok ? " + (burn != null));
                    // A burn command sets the burning delay to 0 on the event before it is stored.
                    if (burn != null) {
                        event.setBurningDelay(0);
                    }
                }
            }


            // Incoming events also open the floating chat and start a contact task of type 11 for
            // the sender without a progress dialog; outgoing copies, such as the user's own
            // messages coming back, skip both.
            storeAndNotifyEvent(event);
            if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                IMBroadcastReceiver.showFloatingChat(event);
                ContactTask task = new ContactTask(AppContext.getContext(), 11);
                Bundle args = new Bundle();
                args.putString("contact_id", event.getSender());
                task.setArgs(args);
                task.setShowProgress(false);
                task.start();
            }
        }
    }

    /**
     * Handles a PTT message: the first part of the body, split by the PTT delimiter, is the verb.
     * INVITE maps the room's bare address to the sender's normalized id in the MCU settings store,
     * and DISCARD removes that entry. The raw body is broadcast as ACTION_PTT in every case, with
     * "offline" true when a jabber:x:delay extension is present.
     */
    void onPttMessage(Message message) {
        Intent i;
        i = new Intent(ChatEngine.ACTION_PTT);
        String from = message.getFrom().toString();
        String body = message.getBody();
        i.putExtra("from", from);
        i.putExtra("body", body);
        // offline
        i.putExtra("offline", message.getExtension("x", "jabber:x:delay") != null);
        String[] args = body.split(PTTConference.getDelimiter());
        String verb = args[0];
        String userId = ChatUtils.normalizeAddress(from);
        MCUSettingsStore store = MCUSettingsStore.getInstance();
        if (verb.equals(PTTConference.PTTCommand.INVITE.name())) {
            store.put(StringParts.getPrefixBeforeSlash(from), userId);
        } else if (verb.equals(PTTConference.PTTCommand.DISCARD.name())) {
            store.remove(StringParts.getPrefixBeforeSlash(from));

        }
        LocalBroadcastManager.getInstance(getAppContext())
                .sendBroadcast(i);
    }

    /**
     * Push bodies come with &quot; escaped; they are unescaped and handed to NotificationEngine,
     * with source code 3 and the app context.
     */
    void onPushMessage(Message message) {
        String commandStr = message.getBody().replaceAll("&quot;", "\"");
        NotificationEngine.getInstance().forwardPushReceivedText(3,
                getAppContext(), commandStr, true);
    }

    private static PacketType getPacketType(Stanza packet) {
        PacketType type = PacketType.None;
        if (packet instanceof Presence) {
            type = PacketType.Presence;
        } else if (packet instanceof IQ) {
            type = PacketType.Iq;
        } else if (packet.getFrom() != null
                && (((packet.getFrom().toString().endsWith("@" + "push")) || (packet
                .getFrom().toString().equalsIgnoreCase("push@sip"))))) {
            type = PacketType.Push;
        } else if (packet instanceof Message) {
            type = PacketType.Message;
        }

        if (type == PacketType.Message) {
            // extract extension
            String xml = packet.toXML().toString();
            String content = null;
            // Only an XML form with a closing extension tag is parsed, so a self-closing extension
            // element is never inspected. A later extension's type text overwrites an earlier one,
            // since only the inner loop breaks.
            if (xml.toLowerCase().contains("</extension>")) {
                XmlParser parser = new XmlParser();
                Document doc = parser.parse(xml);
                Element messageE = (Element) doc.getElementsByTagName("message").item(0);
                NodeList extension = messageE.getElementsByTagName("extension");
                for (int i = 0; i < extension.getLength(); i++) {
                    Element elem = (Element) extension.item(i);
                    if (elem.getNodeName().equals("extension")) {
                        for (int j = 0; j < elem.getChildNodes().getLength(); j++) {
                            Node n = elem.getChildNodes().item(j);
                            if (n.getNodeName().equals("type")) {
                                content = n.getTextContent();
                                break;
                            }
                        }
                    }
                }
            }
            // For example, <extension><type>ptt</type></extension> gives Ptt and a type of "push"
            // gives Push; any other type text leaves the stanza as a plain Message.
            if (content != null) {
                if (content.equals(PacketType.Ptt.name().toLowerCase())) {
                    return PacketType.Ptt;
                } else if (content.equals(PacketType.Push.name().toLowerCase())) {
                    return PacketType.Push;
                }
            }
        }
        return type;
    }

    /**
     * Runs once per login, after connect succeeds. Synchronized so a reconnection path and
     * connect() can't interleave listener setup.
     */
    public synchronized void onLoggedIn(boolean isSync) {
        // Login itself uses a 30 s reply timeout set in connect(); after login, replies are waited
        // for 10 s.
        SmackConfiguration.setDefaultPacketReplyTimeout(10000);
        registerAllListeners();
        // the initial presence, on which the server hands over what it kept for this user, goes once the listeners are
        // there and the newest message before it is known (what comes is new if it is newer)
        List recentMessages = ImHistoryManager.getInstance().getRecentMessages();
        // Index 0 of getRecentMessages is taken as the newest message; with no history the mark is
        // 0, so every message counts as new.
        lastSyncTime = recentMessages.size() > 0 ? ((NgnHistoryEvent) recentMessages.get(0)).getStartTime() : 0;
        try {
            connection.sendStanza(new Presence(Presence.Type.available));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Rooms the manager still lists as joined from an earlier session are left, so the rejoin
        // pass below enters them again with a history request.
        leaveJoinedRooms();
        DorvoRiaManager.getInstance().attachConnection(connection);

        // The token report runs on its own thread because reportToken may read stored push data
        // and sends a stanza.
        new Thread() {
            @Override
            public void run() {
                reportTokenFor(IMService.this, null, null);
            }
        }.start();
        PingManager pingManager = PingManager.getInstanceFor(connection);
        // Pings the server every 10 seconds and right away once; a failed ping only reaches the
        // logging listener.
        pingManager.setPingInterval(10);    // seconds
        pingManager.registerPingFailedListener(pingFailedListener);
        try {
            pingManager.pingMyServer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AppLog.info("IMSERVICE @onXMPPClientLoggedIn isSync?" + isSync);
        // With isSync, groups are rebuilt from server bookmarks. On a background thread it rejoins
        // each room, restores ChatEngine rooms and then deletes all bookmarks. The thread is kept
        // in signInThread so signIn and signOut can interrupt it.
        if (isSync) {

            boolean isLoad = BookmarkManager.getInstance().loadBookmarks();
            AppLog.info("IMSERVICE @onXMPPClientLoggedIn bookmark loaded ?" + isLoad);
            if (isLoad) {
                saveGroupsFromBookmarks();
                signInThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        rejoinRooms();
                        ChatEngine.getInstance().restoreRooms();
                        BookmarkManager.getInstance().deleteAllBookmarks();
                    }
                };
                signInThread.start();
            }
        }
    }

    /**
     * Writes the new subject into the live room object when it differs, and into the directory
     * entry when its name differs. Returns true only when the directory name actually changed; a
     * room unknown to the directory returns false.
     */
    private boolean updateSubject(String to, String subject) {
        NgnGroupChat chat = NotificationEngine.getInstance().getGroupChatDirectory().findGroupChat(to);
        ChatRoom room = ChatEngine.getInstance().getRoom(to);
        if (room != null) {
            String oldSubject = room.getSubject();
            if (TextUtils.isEmpty(oldSubject) || !oldSubject.equals(subject)) {
                room.setSubject(subject);
            }
        }
        if (chat != null) {
            boolean updated = !chat.getName().equals(subject);
            if (updated) {
                chat.setName(subject);
                NotificationEngine.getInstance().getGroupChatDirectory().updateGroupChat(chat);
            }
            return updated;
        }
        return false;
    }

    /**
     * Copies the meeting groups found in the loaded bookmarks into DorvoRiaManager's group list.
     */
    private void saveGroupsFromBookmarks() {
        List list = new ArrayList();
        list.addAll(BookmarkManager.getInstance().getMeetingGroups());
        DorvoRiaManager.getInstance().syncGroups(list);
    }

    /**
     * Reads the server from CHAT_SERVER, for example "chat.host:5222" gives host chat.host and
     * port 5222. A value without a colon uses port 80, and an empty value uses NETWORK_REALM with
     * port 80. It returns false without connecting when host, user or password is missing, or when
     * another connect is running. Otherwise it returns true whether or not login succeeded, so
     * callers must check isLoggedIn.
     */
    public boolean connect() {
        SmackConfiguration.setDefaultPacketReplyTimeout(30000);
        String host = "";
        int port = 80;
        String server = ConfigurationStore.getInstance().getString("CHAT_SERVER", "");

        if (!TextUtils.isEmpty(server)) {
            if (server.contains(":")) {
                host = server.split(":")[0];
                port = Integer.valueOf(server.split(":")[1]);
            } else {
                host = server;
            }
        } else {
            host = NotificationEngine.getInstance().getPreferences().getString("NETWORK_REALM", "");
        }

        String username = NotificationEngine.getInstance().getUserIdentity();
        String password = NotificationEngine.getInstance().getPassword();
        logIm("IMSERVICE @connect with info: server=" + host + ", port=" + port + ", username=" + username + ", chatServer = " + server);
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(username)
                || TextUtils.isEmpty(password) || port <= 0) {
            logIm("CONNECT stop now because "+host+", "+port+", "+username+", "+(TextUtils.isEmpty(password) ? "" : "***"));
            return false;
        } else if (connecting) {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            });
            logIm("WARNING > is connecting right now, so wait for connected and run it again!");
            return false;
        }
        retryAttempts = 0;
        // State 1 is no connection, 2 not logged in, 3 logged in with other settings. State 0,
        // already logged in with the same settings, skips the loop but still runs the post-login
        // steps below.
        int state = 0;
        if (connection == null) {
            state = 1;
        } else if (!isLoggedIn()) {
            state = 2;
        } else if (isDifferentUser(username, password, host, port)) {
            state = 3;
        }
        logIm("IMSERVICE @connect, state code = " + state);
        if (state != 0) {
            while (true) {
                logIm("IMSERVICE @connect...");
                // Before each attempt the old reconnection listener is stopped and removed, and a
                // live old connection is closed, so it cannot reconnect behind the new one.
                if (connectionListener != null) {
                    logIm("Should stop mConnectionListener now");
                    ReconnectionManager.getInstance().setConnected(false);
                    connectionListener.stopReconnect();
                    if (connection != null) {
                        connection.removeConnectionListener(connectionListener);
                    }
                }
                if (connection != null && connection.isConnected()) {
                    logIm("Should disconnect old connection now");
                    ((XMPPTCPConnection) connection).disconnect();
                }
                this.server = host;
                this.port = port;
                // A new connection object is built every pass, and setConnection wakes any thread
                // waiting in getOrCreateChat.
                setConnection(createConnection(host, port, username, password));
                try {
                    long t = System.currentTimeMillis();
                    connecting = true;
                    logIm("Connecting to server now...");
                    ((XMPPTCPConnection) connection).connect();
                    logIm("Connected, time= " + ((System.currentTimeMillis() - t) / 1000.0f));
                    ((XMPPTCPConnection) connection).login();
                    logIm("Authenticated, total time= " + ((System.currentTimeMillis() - t) / 1000.0f));
                    connecting = false;
                    saveServer(host);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppLog.debug("Login failed by Exception: " + ex.toString());
                }
                connecting = false;
                // Failures are counted by nextRetryDelay, so the twelfth failed attempt gives up
                // and broadcasts state_login_failed. Before that it waits 1 s after each of the
                // first seven failures and 6 s after each of the next four, 31 s in total.
                if (retryAttempts > 10) {
                    broadcastConnectionState("state_login_failed");
                    break;
                }
                try {
                    Thread.sleep(nextRetryDelay() * 1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        retryAttempts = 0;
        // After a successful login: mark the reconnection manager connected, store the
        // credentials, create the self chat, run onLoggedIn, then read the newest page of archived
        // history.
        if (this.isLoggedIn()) {
            ReconnectionManager.getInstance().setConnected(true);
            ChatEngine.setStarted(true);
            saveCredentials(username, password);

            createSelfChat();
            onLoggedIn(true);
            loadMamHistory();
        }
        return true;
    }

    /**
     * Returns early when already logged in. Otherwise it asks ReconnectionManager to reconnect
     * when it still counts as connected, and runs a full signIn when it doesn't.
     */
    public void reconnectIfDisconnected() {
        logIm("IMSERVICE reconnectIfDisconnected authenticated = " + isLoggedIn() + ", isUseReconnect = " + ReconnectionManager.getInstance().isConnected());
        new Thread() {
            @Override
            public void run() {
                setName("FPXMPP Reconnection");
                if (IMService.this.isLoggedIn()) {
                    return;
                }
                if (ReconnectionManager.getInstance().isConnected()) {
                    ReconnectionManager.getInstance().reconnect();
                } else {
                    IMService.this.signIn();
                }
            }

        }.start();
    }

    /**
     * Rejoins every bookmarked room, those with more history first. It stops as soon as the
     * session is no longer logged in, then always broadcasts REJOIN_FINISH_ACTION with finish =
     * true.
     */
    public void rejoinRooms() {
        AppLog.info("IMSERVICE @rejoinRooms");
        long start = System.currentTimeMillis();
        List rooms = new ArrayList(BookmarkManager.getInstance().getGroupIds());
        List orderedRooms = new ArrayList();
        orderedRooms.addAll(orderRoomsByHistory(rooms));
        AppLog.info("IMSERVICE @rejoinRooms rooms size = " + rooms.size());
        for (String roomId : (List<String>) orderedRooms) {
            AppLog.info("IMSERVICE @rejoinRoom , isLogged = " + isLoggedIn());
            if (!isLoggedIn()) {
                AppLog.info("IMSERVICE @rejoinRoom stop rejoin room");
                break;
            }
            // Bookmark ids are stored in one address form, and withAltSuffix converts each to the
            // form used for joining.
            rejoinRoom(ChatUtils.withAltSuffix(roomId));
        }
        List groupChats = NotificationEngine.getInstance().getGroupChatDirectory().getGroupChats();
        AppLog.info("IMSERVICE @rejoinRoom notify rejoin finish");
        Intent intent = new Intent(REJOIN_FINISH_ACTION);
        if (groupChats.size() != rejoinCount) {
            rejoinCount = groupChats.size();
            intent.putExtra("STATUS", "DONE");
        }
        intent.putExtra("finish", true);
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
        AppLog.info("IMSERVICE @rejoinRooms end TIME ="
                + (System.currentTimeMillis() - start));
    }

    // rooms with several messages first, then rooms with one, then empty rooms
    private List orderRoomsByHistory(List rooms) {
        // For example rooms A (3 stored messages), B (0) and C (1) come out as A, C, B; order
        // within each bucket follows the input list.
        List several = new ArrayList();
        List empty = new ArrayList();
        List single = new ArrayList();
        ImHistoryManager history = ImHistoryManager.getInstance();
        for (String roomId : (List<String>) rooms) {
            int size = history.getMessagesByParty(roomId).size();
            if (size == 1) {
                single.add(roomId);
                continue;
            }
            if (size == 0) {
                empty.add(roomId);
                continue;
            }
            if (size > 1) {
                several.add(roomId);
            }
        }
        several.addAll(single);
        several.addAll(empty);
        return several;
    }

    /**
     * Reads the newest ten archived messages from "sip" (empty token) and sets up the paging state
     * that loadMoreHistory continues from; any failure is only printed.
     */
    private void loadMamHistory() {
        try {
            MamManager.MamQueryResult resultSet = MamManager.getInstanceFor(getConnection()).pageBefore(JidCreate.from("sip"), "", 10);
            hasMoreHistory = !resultSet.mamFin.isComplete();
            historyPageToken = resultSet.mamFin.getRSMSet().getFirst();
            for (Forwarded forwarded : resultSet.forwardedMessages) {
                DelayInformation delay = forwarded.getDelayInformation();
                onMessage((Message) forwarded.getForwardedStanza(), delay);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static MessageEventManager getMessageEventManager(IMService service) {
        return service.messageEventManager;
    }

    static boolean applyMessageTime(IMService service, Message message, NgnHistorySMSEvent newEvent) {
        return service.parseDelayInfo(message, newEvent);
    }

    private boolean isMeetingChat(String groupId) {
        if (NotificationEngine.getInstance().getMeetingManager().findMeeting(groupId) != null) {
            return true;
        }
        return false;
    }

    static void saveAndBroadcastEvent(IMService service, NgnHistorySMSEvent event) {
        service.storeAndNotifyEvent(event);
    }

    static void reportTokenFor(IMService service, String token, String tokenType) {
        service.reportToken(token, tokenType);
    }

    static MultiUserChat joinRoomFor(IMService service, String roomJid, boolean isRejoinRoom) {
        return service.joinRoom(roomJid, isRejoinRoom);
    }

    /**
     * A null token or type means the values stored by the push helper are used, and nothing is
     * sent when the stored token is empty. The registration goes out only after login and
     * registerConnectionListener, and always names the same fixed package rather than the running
     * app's.
     */
    private void reportToken(String token, String tokenType) {

        PushServiceManager.logPush("IM-SERVICE @reportToken with tokenType=" + tokenType + ", token=" + token);
        if (token == null || tokenType == null) {
            token = NotificationEngine.getInstance().getPushHelper().getToken();
            tokenType = NotificationEngine.getInstance().getPushHelper().getTokenType();

            if (TextUtils.isEmpty(token)) {
                PushServiceManager.logPush("IMSERVICE @reportToken but EMPTY token!");
                return;
            }
        }
        PushServiceManager.logPush("IMSERVICE @reportToken 2: type=" + tokenType + ", token=" + token +
                ", authenticated ? " + isLoggedIn() + ", null listener ? " + (connectionListener == null));
        if (isLoggedIn() && connectionListener != null) {
            sendPushRegisterMessage("com.example.messenger",
                    token, tokenType);
        }
    }

    /**
     * Strips the domain suffix everywhere in the text and splits on commas. For example, with
     * suffix S, "aS,bS" becomes ["a", "b"], and text without a comma becomes a one-item list.
     */
    private void syncContacts(String members) {
        String list = new String(members.replace(ChatEngine.getDomainSuffix(), ""));
        List ids = Arrays.asList(list.contains(",") ? list.split(",") : new String[]{list});
        ContactGroupManager.getInstance().updateContacts(ids);
    }

    /**
     * Stores the IM username and password in the session preferences. logOut calls it with empty
     * strings to wipe them, and the push helper's user id is updated only for a non-empty
     * username.
     */
    private void saveCredentials(String username, String password) {
        SessionManager.getEditor().putString("im_username", username);
        SessionManager.getEditor().putString("im_password", password);
        SessionManager.getEditor().commit();
        if (!TextUtils.isEmpty(username)) {
            NotificationEngine.getInstance().getPushHelper().setUserId(username);
        }
    }

    private void saveServer(String server) {
        SessionManager.getEditor().putString("im_server", server);
        SessionManager.getEditor().commit();
    }

    /**
     * Adds code and message fields to the incoming JSON command and returns it as a normal-type
     * message from the current user. For example, a check_ready body with code 100 gains
     * "code":"100" and the conference text, code 101 the recording text, and any other non-zero
     * code the busy text. A body that isn't JSON is sent back unchanged.
     */
    public static Message createReplyMessage(String to, String body, int code, String prefix) {
        try {
            JSONObject json = new JSONObject(body);
            if (code == 0) {
                json.put("code", "0");
                json.put("message", "Success");
            } else {
                json.put("code", String.valueOf(code));
                String text = "I am busy now!";
                if (code == 100) {
                    text = "I am having a conference right now!";
                } else if (code == 101) {
                    text = "I am recording now!";
                }
                json.put("message", text);
            }
            if (!TextUtils.isEmpty(prefix)) {
                json.put("prefix", prefix);
            }
            body = json.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        Message message = new Message();
        try {
            message.setFrom(JidCreate.from(ChatUtils.withDefaultSuffix(getCurrentUser())));
            message.setTo(JidCreate.from(to));
            message.setType(Message.Type.normal);
            message.setBody(body);
        } catch (XmppStringprepException ex) {
            logIm("exception: " + ex.getMessage());
        }
        // The extension has an empty name and namespace, and its XML is just a Scopeofaction
        // element with value 4 added to the message.
        message.addExtension(new ExtensionElement() {
            @Override
            public CharSequence toXML() {
                XmlStringBuilder builder = new XmlStringBuilder();
                builder.optElement("Scopeofaction", "4");
                return builder;
            }

            @Override
            public String getElementName() {
                return "";
            }

            @Override
            public String getNamespace() {
                return "";
            }
        });
        return message;
    }

    /**
     * Builds a notify_recording_started or notify_recording_stopped command with a fresh stanza id
     * as "seq" and the given prefix. It is sent as a normal-type message with the same
     * Scopeofaction element as the replies above; a JSON error leaves the body empty.
     */
    public static Message createRecordingMessage(String to, boolean started, String prefix) {
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("command", started ? "notify_recording_started" : "notify_recording_stopped");
            json.put("seq", StanzaIdUtil.newStanzaId());
            json.put("prefix", prefix);
            body = json.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            body = "";
        }
        Message message = new Message();
        try {
            message.setFrom(JidCreate.from(ChatUtils.withDefaultSuffix(getCurrentUser())));
            message.setTo(JidCreate.from(to));
            message.setType(Message.Type.normal);
            message.setBody(body);
        } catch (XmppStringprepException ex) {
            ex.printStackTrace();
        }
        message.addExtension(new ExtensionElement() {
            @Override
            public CharSequence toXML() {
                XmlStringBuilder builder = new XmlStringBuilder();
                builder.optElement("Scopeofaction", "4");
                return builder;
            }

            @Override
            public String getElementName() {
                return "";
            }

            @Override
            public String getNamespace() {
                return "";
            }
        });
        return message;
    }

    /**
     * Queues the stanza, then tries to send the whole queue. The result is true when at least one
     * queued stanza was sent. With no connection the stanza stays queued until the next sendPacket
     * call.
     */
    public static boolean sendPacket(Stanza stanza) {
        AppLog.info("IMSERVICE @sendPacket");
        synchronized (pendingStanzas) {
            pendingStanzas.add(stanza);
        }
        return getInstance().flushPendingStanzas();
    }

    /**
     * Sends everything queued in order, then clears the queue even when some sends threw, so a
     * stanza that failed to send is not retried. Synchronized on the service and then on the
     * queue, always in that order.
     */
    private synchronized boolean flushPendingStanzas() {
        if (connection == null) {
            return false;
        }
        boolean sent = false;
        synchronized (pendingStanzas) {
            if (!pendingStanzas.isEmpty()) {
                for (Stanza stanza : (List<Stanza>) pendingStanzas) {
                    try {
                        connection.sendStanza(stanza);
                        sent = true;
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                pendingStanzas.clear();
            }
            return sent;
        }
    }

    private void sendReply(String to, String body, int code) {
        try {
            connection.sendStanza(createReplyMessage(to, body, code, ""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendReplyWithPrefix(String to, String body, int code, String prefix) {
        try {
            connection.sendStanza(createReplyMessage(to, body, code, prefix));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets ChatEngine before the swap, then wakes every thread blocked in getOrCreateChat; those
     * threads recheck the field before they go on.
     */
    private void setConnection(XMPPTCPConnection newConnection) {
        ChatEngine.getInstance().reset();
        connection = newConnection;
        try {
            synchronized (connectionLock) {
                connectionLock.notifyAll();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendSeenSignalTo(String to, String messageId) {
        try {
            sendSeenSignal(JidCreate.from(to), messageId);
        } catch (XmppStringprepException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Group JIDs are skipped. For one-to-one chats an XEP-0022 displayed event is sent; before
     * registerMessageListeners has run the manager is null, and the exception is caught and
     * printed.
     */
    public void sendSeenSignal(Jid to, String messageId) {
        if (ChatEngine.isGroupJid(to)) {
            return;
        }
        ChatSession.writeBurnLog("SENDING SEEN signal..." + to.toString() + ", mid=" + messageId);
        try {
            messageEventManager.sendDisplayedNotification(to, messageId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static Context getAppContextStatic() {
        return getAppContext();
    }

    private static Context getAppContext() {
        return AppContext.getContext();
    }

    /**
     * Builds a TCP connection for the "sip" domain with a per-device resource, a host address
     * resolved from the server string, required TLS, and initial presence turned off. Stream
     * management is off, so a dropped session is never resumed and always logs in fresh.
     */
    private XMPPTCPConnection createConnection(String server, int port, String username, String password) {
        String serviceName = "sip";
        String resource = "android_" + NgnApplication.getDeviceIdentifier();
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        try {
            config.setXmppDomain(serviceName);
            config.setResource(resource);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        try {
            config.setHostAddress(InetAddress.getByName(server));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        config.setPort(port);
        config.setDebuggerEnabled(SmackConfiguration.DEBUG);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setUsernameAndPassword(username, password);
        config.setSendPresence(false); // onLoggedIn sends it
        // The check is always made against the configured server string, whatever hostname Smack
        // passes in, using the platform's default verifier.
        config.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(server, session);
            }

        });
        ConfigurationStore store = ConfigurationStore.getInstance();
        // A proxy is used only when NETWORK_PROXY_TYPE is non-zero and NETWORK_PROXY_HOST looks
        // like "name:port", for example "proxy.local:8080". Type 1 is HTTP, 2 is SOCKS4 and any
        // other non-zero value is SOCKS5.
        int proxyType = store.getInt("NETWORK_PROXY_TYPE", 0);
        ProxyInfo proxyInfo = null;
        String proxyHost = store.getString("NETWORK_PROXY_HOST", "");
        // Without a numeric port in NETWORK_PROXY_HOST the proxy is turned off.
        if (proxyType != 0 && proxyHost.matches("[^:]*:\\d{1,5}")) {
            String parts[] = proxyHost.split(":");
            proxyHost = parts[0];
            try {
                proxyHost = InetAddress.getByName(proxyHost).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            String proxyUser = store.getString("NETWORK_PROXY_USERNAME", "");
            String proxyPass = store.getString("NETWORK_PROXY_PASSWORD", "");
            ProxyInfo.ProxyType pType = proxyType == 1 ? ProxyInfo.ProxyType.HTTP : (proxyType == 2 ? ProxyInfo.ProxyType.SOCKS4 : ProxyInfo.ProxyType.SOCKS5);
            proxyInfo = new ProxyInfo(pType, proxyHost, Integer.parseInt(parts[1]), proxyUser, proxyPass);

            AppLog.debug("PROXY smack: " + proxyHost + ", " + parts[1] + ", " + proxyUser + ", " + pType.name() + ", " + proxyType);
            config.setProxyInfo(proxyInfo);
        }
        try {
            // The SSL context uses SslUtils' trust managers for the app context; if building it
            // fails, the failure is logged and Smack's default context stays in place.
            SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, SslUtils.trustManagers(getAppContext()), new SecureRandom());
            config.setCustomSSLContext(context);
        } catch (Exception ex) {
            IMService.logIm("newConnection SSLContext, exception: " + ex.toString());
        }
        ProxiedConnection connection = new ProxiedConnection(config.build(), server, port, proxyInfo);
        connection.setUseStreamManagement(false);
        connection.setUseStreamManagementResumption(false);

        // Stanzas that can't be parsed are logged with their raw content and skipped instead of
        // closing the connection.
        connection.setParsingExceptionCallback(new ParsingExceptionCallback() {
            @Override
            public void handleUnparsableStanza(UnparseableStanza unparsedStanza) {
                IMService.logIm("SERVICE Unparseable packet: " + unparsedStanza.getContent());
                unparsedStanza.getParsingException().printStackTrace();
            }
        });
        return connection;
    }

    /**
     * Sends ACTION_STATUS_CODE with the sender string and an integer code; the command listener
     * uses it for add-contact ids.
     */
    private static void broadcastStatusCode(String from, int id) {
        Intent intent = new Intent(ChatEngine.ACTION_STATUS_CODE);
        intent.putExtra("from", from);
        intent.putExtra("code", id);
        LocalBroadcastManager.getInstance(getAppContext())
                .sendBroadcast(intent);
    }

    private static void broadcastJidCode(Jid from, int id) {
        broadcastStatusCode(from.toString(), id);
    }

    /**
     * Single path for every message-state broadcast (delivered, displayed, composing, error and
     * the rest); receivers match the "messageID" extra against their stored messages.
     */
    public static void broadcastMessageState(String from, String messageID, String state) {
        AppLog.info("IMSERVICE @broadcastMessageState from=" + from + ", msgId=" + messageID + ", state=" + state);
        Intent i = new Intent(ChatEngine.ACTION_MESSAGE_STATE);
        i.putExtra("from", from);
        i.putExtra("messageID", messageID);
        i.putExtra("state", state);
        LocalBroadcastManager.getInstance(getAppContext())
                .sendBroadcast(i);
    }

    public static void broadcastNotification(Jid from, String messageID, String state) {
        broadcastMessageState(from.toString(), messageID, state);
    }

    public static String stanzaToString(Stanza packet) {
        return packet.toXML().toString();
    }

    public static void broadcastConnectionState(String state) {
        AppLog.info("IMSERVICE @broadcastConnectionState state = " + state);
        Intent i = new Intent(ChatEngine.ACTION_CONNECTION_STATE);
        i.putExtra("state", state);
        LocalBroadcastManager.getInstance(getAppContext())
                .sendBroadcast(i);
        if ("available".equals(state) || "state_connected".equals(state)) {
            connected = true;
        } else {
            connected = false;
        }
    }

    /**
     * Broadcasts ACTION_PARTICIPANT for any action. For banned and kicked it also sends a member
     * notice to the room. When the local room has no subject it builds one from the owners' and
     * admins' display names, and the room is stored back under its id.
     */
    private static void broadcastParticipantStatus(String from, String action) {
        Intent i = new Intent(ChatEngine.ACTION_PARTICIPANT);
        i.putExtra("from", from);
        i.putExtra("action", action);
        logIm(">> PARTICIPANT STATUS: action= " + action + ", from = " + from);
        LocalBroadcastManager.getInstance(getAppContext())
                .sendBroadcast(i);

        if (!("banned".equals(action) || "kicked".equals(action))) {
            if ("banned".equals(action)) {
            } else if ("left".equals(action)) {
            }
        } else {
            String roomId = StringParts.getPrefixBeforeSlash(from);
            ChatSession.sendMemberNotice(roomId, action, ChatUtils.toBareJid(from));
            ChatEngine engine = ChatEngine.getInstance();
            ChatRoom room = engine.getRoom(roomId);
            if (room != null) {
                if (!room.hasSubject()) {
                    List memberJids = ChatSession.getOwnersAndAdmins((MultiUserChat) room.getChat());
                    room.setSubject(ChatUtils.joinDisplayNames(ChatSession.getAffiliateJids(memberJids)));
                    logIm("#3 subject (kicked/banned) updated = " + room.getSubject());
                } else {
                    logIm("#3 Subject was set!");
                }
            }
            engine.putRoom(roomId, room);
        }
    }

    private static void notifyParticipantStatus(EntityFullJid from, String action) {
        broadcastParticipantStatus(from.toString(), action);
    }

    static void relayParticipantStatus(EntityFullJid participant, String action) {
        notifyParticipantStatus(participant, action);
    }

    /**
     * Broadcasts ACTION_ROOM for the user's own status change. A ban or kick also marks the local
     * room and sends a member notice.
     */
    private static void broadcastRoomAction(String roomId, String action) {
        Intent i = new Intent(ChatEngine.ACTION_ROOM);
        i.putExtra("room", roomId);
        i.putExtra("action", action);
        LocalBroadcastManager.getInstance(getAppContext())
                .sendBroadcast(i);
        if ("banned".equals(action)) {
            ChatEngine.getInstance().getRoom(roomId).markBanned();
            ChatSession.sendMemberNotice(roomId, action, null);
        } else if ("kicked".equals(action)) {
            ChatEngine.getInstance().getRoom(roomId).markKicked();
            ChatSession.sendMemberNotice(roomId, action, null);
        }
    }

    private static void forwardRoomAction(EntityBareJid jid, String action) {
        broadcastRoomAction(jid.toString(), action);
    }

    static void relayRoomStatus(EntityBareJid chatRoom, String action) {
        forwardRoomAction(chatRoom, action);
    }

    public static void logSyncPrivateDataStorage() {
        AppLog.debug("IMSERVICE @syncPrivateDataStorage");
    }

    /**
     * Copies the joined-room set while holding its lock, then leaves each room outside the lock,
     * because leaving changes that same set.
     */
    private void leaveJoinedRooms() {
        MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(connection);
        Set joins = mucManager.getJoinedRooms();
        if (joins != null && !joins.isEmpty()) {
            Object[] allJoinMgr;
            synchronized (joins) {
                allJoinMgr = joins.toArray();
            }
            AppLog.info("IMSERVICE @leaveOutOfGroup , localJoinRooms = " + allJoinMgr.length);
            for (Object next : allJoinMgr) {
                EntityBareJid roomJid = (EntityBareJid) next;
                AppLog.info("IMSERVICE @leaveOutOfGroup roomJid = " + roomJid);
                MultiUserChat chat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid);
                try {
                    chat.leave();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AppLog.info("IMSERVICE @leaveOutOfGroup roomJid = " + roomJid + ", isJoin = " + chat.isJoined());
            }
        }
    }

    /**
     * Outgoing events are not stored here. Incoming ones are also added to the unseen list. An
     * event is stored only when its sender differs from its remote party, and it is always
     * announced: by broadcast while the app is in the foreground, by notification otherwise.
     */
    private void storeAndNotifyEvent(NgnHistorySMSEvent event) {
        if (event.getStatus() != NgnHistoryEvent.StatusType.Outgoing) {
            if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                ImHistoryManager.getInstance().addUnseen(event);
            }
            if (!event.getSender().equals(event.getRemoteParty())) {
                ImHistoryManager.getInstance().addMessage(event);
            }
        }

        if (NotificationEngine.getInstance().isAppForeground()) {
            Intent i = new Intent(ChatEngine.ACTION_MESSAGE);
            i.putExtra("Message", event);
            LocalBroadcastManager.getInstance(getAppContext())
                    .sendBroadcast(i);
        } else {
            IMBroadcastReceiver.notifyIncomingMessage(event);
        }
    }

    /**
     * Turns a message into a history event, or null when it must not be stored. Null covers
     * body-less chat states (broadcast instead), repeated system headlines, messages not newer
     * than lastSyncTime, offline copies of the last stored message, group messages without a
     * subject, subject changes and outgoing messages of media types.
     */
    private NgnHistorySMSEvent parseMessageEvent(Message message, DelayInformation delay) {
        NamedElement contentType = message.getExtension("http://jabber.org/protocol/chatstates");
        if (contentType != null && TextUtils.isEmpty(message.getBody())) {
            String state = contentType.getElementName();
            final String messageId = TextUtils.isEmpty(message.getStanzaId()) ? ChatUtils.randomId() : message.getStanzaId();
            IMService.broadcastMessageState(
                    ChatUtils.toBareJid(message.getFrom().toString()),
                    messageId, state);
            return null;
        }
        NgnHistorySMSEvent sms = new NgnHistorySMSEvent(null, null);
        String fromJid = message.getFrom().toString();
        // Headlines from the "sip" domain are filed under a system notification address and
        // dropped when a message with the same id is already stored.
        if (message.getType() == Message.Type.headline
                && "sip".equals(fromJid)) {
            NgnHistorySMSEvent exist = ImHistoryManager.getInstance().findMessage(message.setStanzaId());
            if (exist != null) {
                return null;
            }
            fromJid = "system_notification@sip";
        }
        String remoteParty = StringParts.getPrefixBeforeSlash(fromJid);
        String stanzaId = message.getStanzaId();
        sms.setUniqueId(TextUtils.isEmpty(stanzaId) ? ChatUtils.randomId() : stanzaId);
        sms.setRemoteParty(remoteParty);
        // Time comes from the message's delay or timestamp element. The archive delay applies only
        // when parseDelayInfo found no timestamp element, so a message with both uses its own
        // delay stamp.
        if (!parseDelayInfo(message, sms) && delay != null) {
            applyDelayTime(delay, sms);
        }
        // A group address on a message that is not groupchat type gets type 0, and every other
        // message gets type 1; the file parsing below may change the type.
        boolean IMMessage = ChatEngine.isGroupAddress(fromJid)
                && message.getType() != Message.Type.groupchat;
        String content = message.getBody();
        if (TextUtils.isEmpty(content) && message.getBodies().size() > 0) {
            content = message.getBody(Stanza.getDefaultLanguage());
        }
        if (TextUtils.isEmpty(content) && message.getBodies().size() > 0) {
            List<String> list = message.getBodyLanguages();
            if (list != null && list.size() > 0) {
                content = message.getBody(list.get(0));
            }
        }
        sms.setContent(content);
        // Strictly newer: with lastSyncTime 1000, a message stamped 1000 is treated as already
        // seen and dropped unless it is a headline.
        boolean isNew = sms.getStartTime() - lastSyncTime > 0;
        boolean dup = false;
        if (sms.isOfflineMessage()) {
            NgnHistorySMSEvent duplicate = ImHistoryManager.getInstance().getLastMessage(sms.getRemoteParty());
            dup = duplicate != null ? duplicate.getUniqueId().equals(sms.getUniqueId()) : false;
        }
        if ((message.getType() == Message.Type.headline || isNew) && !dup) {
            // accept new message only
            sms.setImType(!IMMessage ? 1 : 0);
            sms.setSender(ChatUtils.toBareJid(fromJid));
            if (ChatEngine.isGroupAddress(sms.getSender()) && TextUtils.isEmpty(message.getSubject())) {
                return null;
            }
            // The user's own messages, for example sent from another device or read back from the
            // archive, are marked Outgoing.
            if (getSelfUsername().equals(sms.getSender())) {
                sms.setStatus(NgnHistoryEvent.StatusType.Outgoing);
            } else {
                sms.setStatus(NgnHistoryEvent.StatusType.Incoming);
            }
        } else {
            return null;
        }
        // A subject makes the event type 9 and updates the room's subject, and the method returns
        // null, so a subject change never becomes a chat line.
        if (message.getSubject() != null && !message.getSubject().isEmpty()) {
            String subject = message.getSubject();
            if (!TextUtils.isEmpty(subject)) {
                sms.setImType(9);
                sms.setContent(subject);

                sms.setDisplayName(subject);
                updateSubject(sms.getRemoteParty(), subject);
                return null;
            }
        }
        if (ChatEngine.isGroupAddress(sms.getRemoteParty())) {
            String displayName = ChatEngine.getInstance().getDisplayName(sms.getRemoteParty());
            if (!TextUtils.isEmpty(displayName)) {
                sms.setDisplayName(displayName);
            } else {
                sms.setDisplayName("");
            }
        } else {
            sms.setDisplayName(StringParts.getPartBeforeAt(sms.getRemoteParty()));
        }

        // Attribute values are never null, because parseMessageAttributes fills every key with ""
        // when the element is missing; a missing type becomes "text" and keeps the type set above.
        HashMap<String, String> files = parseMessageAttributes(message.toXML().toString());
        sms.setRemoteUrl(files.get("src"));
        if (files.get("type").equals("vcard")) {
            sms.setImType(6);
        } else if (files.get("type").equals("location")) {
            sms.setImType(5);
            sms.setContent(files.get("address"));
            sms.setInfo(files.get("location"));
        } else if (files.get("type").equals("audio")) {
            sms.setImType(3);
            sms.setInfo(files.get("duration"));
        } else if (files.get("type").equals("video")) {
            sms.setImType(4);
        } else if (files.get("type").equals("photo")) {
            sms.setImType(2);
        } else if (files.get("type").equals("live")) {
            sms.setImType(19);
            sms.setViewerUrl(files.get("viewer"));
            sms.setPathUrl(files.get("path"));
            sms.setChannelId(files.get("channel"));

        } else if (files.get("type").equals("text")) {

        } else {
            sms.setImType(10);
            sms.setFileMime(files.get("type"));
        }
        int type = sms.getImType();
        // 10: file, 4: video, 3: audio, 2: photo
        if (type == 10
                || type == 4
                || type == 3
                || type == 2) {
            sms.setFileName(files.get("name"));
            if (!TextUtils.isEmpty(files.get("size"))) {
                sms.setFileSize(Long.parseLong(files.get("size")));
            }
        }
        if (type == 4 || type == 2) {
            sms.setImageThumbnail(files.get("thumbnail"));
            sms.setImageThumbnailRemote(files.get("thumbnail"));
            if (!TextUtils.isEmpty(files.get("dimension"))) {
                sms.setImageDimension(files.get("dimension"));
            }
        }
        sms.setPrivateState(files.get("state"));
        sms.setPrivateType(files.get("private-type"));
        sms.setPrivateTargetId(files.get("private"));
        // Outgoing messages are returned only as text types 0 and 1; outgoing media are dropped.
        if (sms.getImType() == 1 || sms.getImType() == 0 || sms.getStatus() != NgnHistoryEvent.StatusType.Outgoing) {
            return sms;
        }
        return null;
    }

    /**
     * Archive messages carry their send time only in the archive delay, so start and end are both
     * set to that stamp.
     */
    private void applyDelayTime(DelayInformation delay, NgnHistorySMSEvent sms) {
        long start = delay.getStamp().getTime() ;
        AppLog.info("@setMessageTime: delay time = " + start);
        sms.setEndTime(start);
        sms.setStartTime(start);
    }

    /**
     * Writes a room into ChatEngine and the group chat directory and returns true, or false when
     * the owner list or the member list can't be fetched. On rejoin the creator is the user, a
     * known creator and name are kept when the fresh values are empty, and the room is not marked
     * as waiting for its first message.
     */
    private boolean updateGroupChat(MultiUserChat room, boolean rejoin) {
        String address = room.getRoom().toString();
        String groupName = TextUtils.isEmpty(room.getSubject()) ? "" : room.getSubject();
        String groupCreator = rejoin ? ChatUtils.withDefaultSuffix(NotificationEngine.getInstance().getUserIdentity())
                : getGroupCreator(room);
        if (groupCreator == null) {
            AppLog.info("IMSERVICE @updateGroupChat get creator fail");
            return false;
        }
        List allMemberJids = collectMemberJids(room, rejoin);
        if (allMemberJids == null) {
            // null is error
            AppLog.info("IMSERVICE @updateGroupChat get member fail");
            return false;
        }
        String members = TextUtils.join(",", allMemberJids);
        if (!TextUtils.isEmpty(members)) {
            syncContacts(members);
        }
        ChatEngine engine = ChatEngine.getInstance();
        ChatRoom chatRoom = engine.getRoom(address);
        // A ChatRoom that already has a subject keeps it, and that subject wins over the room's
        // server subject as the stored group name.
        if (chatRoom == null) { // room is not known to the engine yet
            chatRoom = new ChatRoom(room);
            chatRoom.setMembers(allMemberJids);
        } else {
            chatRoom.setMembers(allMemberJids);
            if (chatRoom.hasSubject()) {
                groupName = chatRoom.getSubject();
            }
        }
        RoomInfoCache.getInstance().fetchRoomInfo(room.getRoom());
        engine.putRoom(address, chatRoom);
        GroupChatDirectory directory = NotificationEngine.getInstance().getGroupChatDirectory();
        NgnGroupChat chatGroup = directory.findGroupChat(address);
        NgnGroupChat chat = new NgnGroupChat();
        chat.setId(address);
        chat.setMembers(members);
        chat.setName(groupName);
        chat.setCreatedTime(0);
        if (chatGroup == null) {
            chat.setCreatorId(groupCreator);
            directory.saveGroupChat(chat);
        } else {
            if (rejoin) {
                String luckyMan = TextUtils.isEmpty(chatGroup.getCreatorId()) ?
                        groupCreator : chatGroup.getCreatorId();
                String hisGroupName = TextUtils.isEmpty(groupName) ?
                        (TextUtils.isEmpty(chatGroup.getName()) ? "" : chatGroup.getName()) : groupName;
                chat.setCreatorId(luckyMan);
                chat.setName(hisGroupName);
            } else {
                chat.setCreatorId(groupCreator);
            }
            directory.updateGroupChat(chat);
        }
        AppLog.info("IMSERVICE @updateGroupChat groupChat = " + chat.getInfo() + ", isRejoinRoom = " + rejoin);
        if (!rejoin) {
            ImHistoryManager.getInstance().addPending(address);
        }

        return true;
    }

    /**
     * Returns the first owner with the default suffix, "" when the room has no owners, and null
     * when the owner query failed; updateGroupChat treats only null as failure.
     */
    private String getGroupCreator(MultiUserChat room) {
        List owners = ChatSession.getOwners(room);
        if (owners != null) {
            List affiliateJids = ChatSession.getAffiliateJids(owners);
            return affiliateJids.size() > 0 ? ChatUtils.withDefaultSuffix((String) affiliateJids.get(0)) : "";
        }
        // fail
        return null;
    }

    /**
     * Returns owners and admins with the default suffix, minus the user. On a first join it also
     * removes the push source and maps the room's bare address to the room's local part in the MCU
     * settings store, unless that address is already stored there. Null means the affiliation
     * query failed.
     */
    private List collectMemberJids(MultiUserChat room, boolean rejoin) {
        String selfId = NotificationEngine.getInstance().getUserIdentity();
        String roomId = room.getRoom().toString();
        List allMemberMgr = ChatSession.getOwnersAndAdmins(room);
        if (allMemberMgr != null) {
            List contactJids = ChatSession.extractAffiliateJids(allMemberMgr, rejoin);
            List memberJids = new ArrayList();

            if (!contactJids.isEmpty()) {
                if (contactJids.contains(selfId)) {
                    contactJids.remove(selfId);
                }
                if (!rejoin && contactJids.contains(PushConstants.getPushSource())) {
                    String session = StringParts.getPartBeforeAt(roomId);
                    // add to setting
                    MCUSettingsStore store = MCUSettingsStore.getInstance();
                    if (store.get(StringParts.getPrefixBeforeSlash(roomId)) == null) {
                        store.put(StringParts.getPrefixBeforeSlash(roomId), session);
                    }

                    contactJids.remove(PushConstants.getPushSource());
                }
            }
            for (String jid : (List<String>) contactJids) {
                String aid = ChatUtils.withDefaultSuffix(jid);
                memberJids.add(aid);
            }
            return memberJids;
        }
        return null;
    }

    /**
     * Runs only in the rejoin pass. It asks for history since the room's recorded rejoin time,
     * else since lastSyncTime, else with no since date at all. Join failures are logged and the
     * pass goes on to the next room.
     */
    private void rejoinRoom(String roomId) {
        AppLog.info("IMSERVICE @rejoinRoom jid =" + roomId);
        NotificationEngine.getInstance().getUserIdentity();
        MultiUserChat currentRoom = joinRoom(roomId, true);
        if (currentRoom != null) {
            try {
                AppLog.info("IMSERVICE @rejoinRoom jid = " + roomId + " isJoin = " + currentRoom.isJoined());
                if (!currentRoom.isJoined()) {
                    String recent = ChatEngine.getRejoinTime(roomId);
                    Date since = !TextUtils.isEmpty(recent) ? new Date(Long.valueOf(recent)) : (lastSyncTime > 0 ? new Date(lastSyncTime) : null);
                    MucEnterConfiguration.Builder builder = currentRoom.getEnterConfigurationBuilder(Resourcepart.from(NotificationEngine.getInstance().getUserIdentity()));
                    if (since != null) {
                        builder.requestHistorySince(since);
                    }
                    currentRoom.join(builder.build());
                }
            } catch (Exception ex) {
                AppLog.info("IMSERVICE @rejoinRoom " + roomId + " NOT OK due to " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so the invitation listener and the rejoin thread never update the same room's
     * directory entry at the same time. Null means updateGroupChat failed and the room should not
     * be joined.
     */
    private synchronized MultiUserChat joinRoom(String roomId, boolean rejoin) {
        MultiUserChat room = getOrCreateMuc(roomId);
        if (!updateGroupChat(room, rejoin)) {
            return null;
        }
        return room;
    }

    /**
     * Reuses the room object ChatUtils already knows; only an unknown room is created, and only
     * then are listeners attached, so existing rooms don't get a second set.
     */
    private MultiUserChat getOrCreateMuc(String roomId) {
        MultiUserChat room = ChatUtils.findMultiUserChat(roomId);
        if (room == null) {
            room = generateNewMuc(roomId);
        }
        return room;
    }

    /**
     * Compares "user_password@host:port" strings, ignoring case, for the new settings and the
     * current connection, for example "u_p@h:5222". The old side uses the server and port fields
     * from the last connect.
     */
    private boolean isDifferentUser(String username, String password, String host, int port) {
        String uid1 = username + "_" + password + "@" + host + ":" + port;
        ConnectionConfiguration configuration = ((XMPPTCPConnection) connection).getConfiguration();
        String uid2 = configuration.getUsername() + "_" + configuration.getPassword() + "@" + server + ":" + this.port;
        AppLog.debug("IMSERVICE isReloginWithDifferentUser, old uid=[" + configuration.getUsername() + "@" + server + ":" + this.port
                + "], new logged-in=[" + username + "@" + host + ":" + port + "]");
        return !uid1.equalsIgnoreCase(uid2);
    }

    /**
     * Removes first so that logging in again on the same connection never adds a second copy of
     * any listener.
     */
    private void registerAllListeners() {
        removeListeners();
        registerMessageListeners();
        registerInvitationListener();
        registerConnectionListener();
    }

    /**
     * Counts the failure and returns the wait in seconds: the base (1) for attempts 1 to 7, six
     * times the base for 8 to 13, and thirty times the base after that.
     */
    private int nextRetryDelay() {
        retryAttempts++;
        if (retryAttempts > 13) {
            return retryBaseDelay * 6 * 5;
        } else if (retryAttempts > 7) {
            return retryBaseDelay * 6;
        } else {
            return retryBaseDelay;
        }
    }

    /**
     * Sets the event's start time from a delay extension (jabber:x:delay or urn:xmpp:delay), else
     * from a <timestamp> element divided by 1000, else to the current time. A delay also sets end
     * time 0 and marks the event offline. Returns true only when the timestamp element was parsed,
     * for example <timestamp>1234567</timestamp> gives 1234.
     */
    private boolean parseDelayInfo(Message message, final NgnHistorySMSEvent event) {
        long when = ChatUtils.currentTime();
        String xml = message.toXML().toString();
        XmlParser parser = new XmlParser();
        Document doc = parser.parse(String.valueOf(xml));
        ExtensionElement ext = message.getExtension("x", "jabber:x:delay");
        boolean named;
        if (ext == null) {
            ext = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        }
        if (ext != null) {
            when = ((DelayInformation) ext).getStamp().getTime();
            event.setEndTime(0);
            event.setOfflineMessage(true);
            named = false;
        } else {
            named = false;
            if (xml.contains("<timestamp>")) {
                try {
                    Element messageE = (Element) doc.getElementsByTagName("message").item(0);
                    NodeList timeStamp = messageE.getElementsByTagName("timestamp");
                    Element elem = (Element) timeStamp.item(0);
                    String time = elem.getTextContent();
                    when = Long.parseLong(time) / 1000;
                    AppLog.info("@setMessageTime: " + when);
                    event.setEndTime(when);
                    named = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        event.setStartTime(when);
        return named;
    }

    /**
     * Collects the message's attachment data into a map where every key is present, using "" for
     * missing values. When several file elements exist, later ones overwrite earlier values.
     * Backslashes are stripped from src before it is turned into a URL, and the thumbnail is also
     * turned into a URL.
     */
    private static HashMap<String, String> parseMessageAttributes(CharSequence content) {
        XmlParser parser = new XmlParser();
        Document doc = parser.parse(String.valueOf(content));
        HashMap<String, String> files = new HashMap<String, String>();
        Element messageE = (Element) doc.getElementsByTagName("message").item(0);
        NodeList file = messageE.getElementsByTagName("file");
        String type = "";
        String name = "";
        String size = "";
        String src = "";
        String location = "";
        String address = "";
        String thumbnail = "";
        String dimension = "";
        String duration = "";
        for (int i = 0; i < file.getLength(); i++) {
            Element elem = (Element) file.item(i);
            if (elem.getNodeName().equals("file")) {
                for (int j = 0; j < elem.getChildNodes().getLength(); j++) {
                    Node n = elem.getChildNodes().item(j);
                    if (n.getNodeName().equals("type")) {
                        type = n.getTextContent();
                    } else if (n.getNodeName().equals("name")) {
                        name = n.getTextContent();
                    } else if (n.getNodeName().equals("size")) {
                        size = n.getTextContent();
                    } else if (n.getNodeName().equals("src")) {
                        src = Uploader.toUrl(n.getTextContent().replace("\\", ""));
                    } else if (n.getNodeName().equals("location")) {
                        location = n.getTextContent();
                    } else if (n.getNodeName().equals("address")) {
                        address = n.getTextContent();
                    } else if (n.getNodeName().equals("thumbnail")) {
                        thumbnail = Uploader.toUrl(n.getTextContent());
                    } else if (n.getNodeName().equals("dimension")) {
                        dimension = n.getTextContent();
                    } else if (n.getNodeName().equals("duration")) {
                        duration = n.getTextContent();
                    }
                }
            }
        }
        NodeList liveVideo = messageE.getElementsByTagName("live");
        String viewer = "";
        String path = "";
        String channel = "";
        String privateType = "";
        for (int i = 0; i < liveVideo.getLength(); i++) {
            Element elem = (Element) liveVideo.item(i);
            if (elem.getNodeName().equals("live")) {
                for (int j = 0; j < elem.getChildNodes().getLength(); j++) {
                    Node n = elem.getChildNodes().item(j);
                    if (n.getNodeName().equals("viewer")) {
                        viewer = n.getTextContent();
                    } else if (n.getNodeName().equals("path")) {
                        path = n.getTextContent();
                    } else if (n.getNodeName().equals("channel")) {
                        channel = n.getTextContent();
                    }
                }
            }
        }
        // The type becomes "live" only when viewer, path and channel are all non-empty; otherwise
        // an empty file type becomes "text".
        if (!(TextUtils.isEmpty(viewer) || TextUtils.isEmpty(path) || TextUtils.isEmpty(channel))) {
            type = "live";
        } else if (TextUtils.isEmpty(type)) {
            type = "text";
        }
        String customState = "";
        String privateId = "";
        NodeList control = messageE.getElementsByTagName("sfcontrol");
        for (int i = 0; i < control.getLength(); i++) {
            Element elem = (Element) control.item(i);
            if (elem.getNodeName().equals("sfcontrol")) {
                for (int j = 0; j < elem.getChildNodes().getLength(); j++) {
                    Node n = elem.getChildNodes().item(j);
                    if (n.getNodeName().equals("user")) {
                        // Each sfcontrol user keeps only the part before "@", and a comma follows
                        // every entry, so users a@x and b@x give "a,b,".
                        privateId += n.getTextContent().split("@")[0] + ",";
                    } else if (n.getNodeName().equals("state")) {
                        customState = n.getTextContent();
                    } else if (n.getNodeName().equals("type")) {
                        privateType = n.getTextContent();
                    }
                }
            }
        }
        files.put("type", type);
        files.put("name", name);
        files.put("size", size);
        files.put("src", src);
        files.put("location", location);
        files.put("address", address);
        files.put("thumbnail", thumbnail);
        files.put("dimension", dimension);
        files.put("viewer", viewer);
        files.put("path", path);
        files.put("channel", channel);
        files.put("duration", duration);
        files.put("private", privateId);
        files.put("state", customState);
        files.put("private-type", privateType);
        return files;
    }

    /**
     * Connection subclass that carries the proxy settings. When a proxy is set, the host list is
     * replaced with one entry for the configured host and port whose address is the loopback
     * address, because the proxy does the actual connecting.
     */
    private class ProxiedConnection extends XMPPTCPConnection {

        private ProxyInfo proxyInfo;
        private String host;
        private int port;


        public ProxiedConnection(XMPPTCPConnectionConfiguration config, String host, int port, ProxyInfo proxy) {
            super(config);
            this.host = host;
            this.port = port;
            proxyInfo = proxy;
        }

        @Override
        protected List<HostAddress> populateHostAddresses() {
            // The superclass result is returned unchanged; only the hostAddresses field is
            // rewritten when a proxy is set.
            List<HostAddress> mHostAddresses = super.populateHostAddresses();
            if (proxyInfo != null) {
                // Remove all host addresses, the proxyInfo is handling the connections
                if (hostAddresses == null) {
                    hostAddresses = new ArrayList<HostAddress>(1);
                } else {
                    hostAddresses.clear();
                }
                List<InetAddress> list = new LinkedList<InetAddress>();
                list.add(InetAddress.getLoopbackAddress());
                HostAddress hostAddress = new HostAddress(host, port, list);
                hostAddresses.add(hostAddress);
            }
            return mHostAddresses;
        }
    }


}
