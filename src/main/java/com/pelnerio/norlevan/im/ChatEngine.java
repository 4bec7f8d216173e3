package com.pelnerio.norlevan.im;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jxmpp.jid.Jid;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.AppLog;

import app.ar.ChatRoom;
import app.ar.ChatUtils;
import app.ar.MessageHolder;
import app.notification.AppContext;
import app.notification.NotificationEngine;

/**
 * The chat engine: the rooms (1:1 chats and multi-user rooms) of the signed-in account by jid, the
 * XMPP addressing rules (domain "sip", rooms on "conference.sip"), the broadcast actions and message
 * states that IMService sends and the screens and IMBroadcastReceiver read, and the chat options.
 */
public class ChatEngine {

    private static final String PREFIX = "com.pelnerio.norlevan.im.";

    // broadcasts IMService sends, under the names their senders and receivers use
    public static final String ACTION_MESSAGE = PREFIX + "MESSAGE";
    public static final String ACTION_MESSAGE_RECEIVED = ACTION_MESSAGE;
    public static final String MESSAGE_ACTION = ACTION_MESSAGE;
    public static final String ACTION_MESSAGE_STATE = PREFIX + "MESSAGE_STATE";
    public static final String ACTION_MESSAGE_STATE_CHANGED = ACTION_MESSAGE_STATE;
    public static final String CHAT_STATE_ACTION = ACTION_MESSAGE_STATE;
    public static final String ACTION_CONNECTION_STATE = PREFIX + "CONNECTION_STATE";
    public static final String ACTION_STATE_CHANGED = ACTION_CONNECTION_STATE;
    public static final String ACTION_STATUS_CODE = PREFIX + "STATUS_CODE";
    public static final String ACTION_FRIEND_REQUEST = ACTION_STATUS_CODE;
    public static final String STATUS_ACTION = ACTION_STATUS_CODE;
    public static final String ACTION_PRESENCE = PREFIX + "PRESENCE";
    public static final String ACTION_PRESENCE_SUBSCRIBE = ACTION_PRESENCE;
    public static final String PRESENCE_ACTION = ACTION_PRESENCE;
    public static final String ACTION_PARTICIPANT = PREFIX + "PARTICIPANT";
    public static final String MEMBER_ACTION = ACTION_PARTICIPANT;
    public static final String ACTION_ROOM = PREFIX + "ROOM";
    public static final String ROOM_EVENT_ACTION = ACTION_ROOM;
    public static final String ACTION_SCHEDULE = PREFIX + "SCHEDULE";
    public static final String ACTION_PTT = PREFIX + "PTT";
    public static final String ACTION_MESSAGES_ERASED = PREFIX + "MESSAGES_ERASED";
    public static final String SYNC_ACTION = PREFIX + "SYNC";
    public static final String FILE_SEND_ACTION = PREFIX + "FILE_SEND";

    // message states, carried in the "state" extra of ACTION_MESSAGE_STATE
    public static final String ACTION_COMPOSING = "composing";
    public static final String STATE_COMPOSING = ACTION_COMPOSING;
    public static final String ACTION_PAUSED = "paused";
    public static final String STATE_PAUSED = ACTION_PAUSED;
    public static final String ACTION_SEVENT = "sent";
    public static final String STATE_SENT = ACTION_SEVENT;
    public static final String ACTION_DELIVERED = "delivered";
    public static final String STATE_DELIVERED = ACTION_DELIVERED;
    public static final String ACTION_DISPLAYED = "displayed";
    public static final String STATE_SEEN = ACTION_DISPLAYED;
    public static final String ACTION_OFFLINE = "offline";
    public static final String STATE_OFFLINE = ACTION_OFFLINE;
    public static final String ACTION_ERROR = "failed";
    public static final String STATE_FAILED = ACTION_ERROR;
    public static final String ACTION_CANCELLED = "cancelled";
    public static final String STATE_WAITING = "waiting";
    public static final String STATE_TIMEOUT = "timeout";

    private static final String DOMAIN = "sip";
    private static final String ROOM_DOMAIN = "conference." + DOMAIN;

    private static ChatEngine instance;
    private static boolean started;

    private final Map rooms = new HashMap();
    private final Set knownChats = new LinkedHashSet();

    private ChatEngine() {
        // IMService's state broadcasts reach the receiver that updates history and notifications
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MESSAGE);
        filter.addAction(ACTION_MESSAGE_STATE);
        filter.addAction(ACTION_CONNECTION_STATE);
        filter.addAction(ACTION_STATUS_CODE);
        LocalBroadcastManager.getInstance(AppContext.getContext())
                .registerReceiver(new IMBroadcastReceiver(), filter);
    }

    public static synchronized ChatEngine getInstance() {
        if (instance == null) {
            instance = new ChatEngine();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("chat_engine", Context.MODE_PRIVATE);
    }

    // --- addressing ---

    public static String getDomain() {
        return DOMAIN;
    }

    public static String getDomainSuffix() {
        return "@" + DOMAIN;
    }

    public static String getSecondaryDomainSuffix() {
        return "@" + ROOM_DOMAIN;
    }

    public static String getSelfId() {
        return NotificationEngine.getInstance().getUserIdentity();
    }

    public static String getCurrentUserJid() {
        return ChatUtils.withDefaultSuffix(getSelfId());
    }

    /** A room address, with or without an occupant resource: user@conference.sip[/nick]. */
    public static boolean isGroupAddress(String address) {
        return !TextUtils.isEmpty(address) && address.contains(getSecondaryDomainSuffix());
    }

    public static boolean isGroupJid(String jid) {
        return isGroupAddress(jid);
    }

    public static boolean isGroupJid(Jid jid) {
        return jid != null && isGroupAddress(jid.toString());
    }

    public static boolean isGroupChat(String jid) {
        return isGroupAddress(jid);
    }

    public static boolean isMucJid(String jid) {
        return isGroupAddress(jid);
    }

    public static boolean isSingleChat(String jid) {
        return !TextUtils.isEmpty(jid) && !isGroupAddress(jid);
    }

    public static boolean isRoomOccupantAddress(String address) {
        return isGroupAddress(address) && address.indexOf('/') > 0;
    }

    // --- engine state ---

    public static boolean isEngineStarted() {
        return started;
    }

    public static boolean isEngineRunning() {
        return IMService.getInstance().isLoggedIn();
    }

    public static boolean isEngineActive() {
        return IMService.getInstance().isConnected();
    }

    /** The room can't be used: not signed in, or we were kicked or banned from it. */
    public static boolean isChatUnavailable(String jid) {
        if (!isEngineRunning()) {
            return true;
        }
        ChatRoom room = getInstance().getRoom(jid);
        return room != null && (room.isKicked() || room.isBanned());
    }

    public static boolean shouldNotifyFailure(String jid) {
        return isChatUnavailable(jid);
    }

    static void setStarted(boolean value) {
        started = value;
    }

    // --- options ---

    public static boolean isFeatureEnabled() {
        return prefs().getBoolean("chat_sound", true);
    }

    public static boolean isFloatingChatEnabled() {
        return prefs().getBoolean("chat_floating", false);
    }

    public static boolean isNotifyDuringCallEnabled() {
        return prefs().getBoolean("chat_notify_in_call", true);
    }

    public static boolean isMediaBrowserEnabled() {
        return prefs().getBoolean("chat_media_browser", true);
    }

    public static boolean isAutoEraseEnabled() {
        return prefs().getBoolean("chat_auto_erase", false);
    }

    public static boolean isBurnModeEnabled() {
        return isAutoEraseEnabled();
    }

    public static int getAutoEraseDelaySeconds() {
        return prefs().getInt("chat_auto_erase_delay", 30);
    }

    /** Bare user ids whose conversations are erased, stored comma separated. */
    public static List getAutoEraseUsers() {
        String users = prefs().getString("chat_auto_erase_users", "");
        return TextUtils.isEmpty(users) ? new ArrayList() : new ArrayList(Arrays.asList(users.split(",")));
    }

    // --- history times of rooms, for rejoining with the history since then ---

    public static void recordLastTime(String jid, String time) {
        prefs().edit().putString("last_" + ChatUtils.formatAddress(jid), time).apply();
    }

    public static String getLastHistoryTime(String jid) {
        return prefs().getString("last_" + ChatUtils.formatAddress(jid), "");
    }

    public static String getRejoinTime(String jid) {
        return getLastHistoryTime(jid);
    }

    // --- rooms ---

    /** A 1:1 partner gets a chat of its own as soon as a message for it is stored. */
    public static void ensureConversation(String jid) {
        if (isSingleChat(jid) && IMService.getInstance().isConnected()) {
            ChatEngine engine = getInstance();
            if (engine.getRoom(jid) == null) {
                engine.putRoom(jid, new ChatRoom(IMService.getInstance().generateNewChat(jid), jid));
            }
        }
    }

    public static void onRoomLeft(String jid) {
        AppLog.info("CHATENGINE @onRoomLeft " + jid);
        getInstance().removeRoom(jid);
        NotificationEngine.getInstance().getGroupChatDirectory().deleteGroupChat(jid);
    }

    public synchronized void putRoom(String jid, ChatRoom room) {
        if (room == null) {
            return;
        }
        String key = ChatUtils.formatAddress(jid);
        rooms.put(key, room);
        if (isSingleChat(key)) {
            knownChats.add(key);
        }
    }

    public synchronized ChatRoom getRoom(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        return (ChatRoom) rooms.get(ChatUtils.formatAddress(jid));
    }

    public ChatRoom getChat(String jid) {
        return getRoom(jid);
    }

    public ChatRoom getChatRoom(String jid) {
        return getRoom(jid);
    }

    public ChatRoom findRoom(String jid) {
        return getRoom(jid);
    }

    public synchronized void removeRoom(String jid) {
        String key = ChatUtils.formatAddress(jid);
        rooms.remove(key);
        knownChats.remove(key);
    }

    /** A new connection: the old handles are dropped, the 1:1 partners are kept for restoreRooms. */
    public synchronized void reset() {
        rooms.clear();
    }

    /** Gives each 1:1 partner known before the reconnection a chat on the new connection. */
    public void restoreRooms() {
        List jids;
        synchronized (this) {
            jids = new ArrayList(knownChats);
        }
        for (Object jid : jids) {
            ensureConversation((String) jid);
        }
    }

    public void stop() {
        AppLog.info("CHATENGINE @stop");
        started = false;
        synchronized (this) {
            rooms.clear();
            knownChats.clear();
        }
        IMService.getInstance().signOut();
    }

    public String getDisplayName(String jid) {
        ChatRoom room = getRoom(jid);
        if (room != null && room.hasSubject()) {
            return room.getSubject();
        }
        return getGroupName(jid);
    }

    public String getCachedName(String jid) {
        return getDisplayName(jid);
    }

    public String getGroupName(String jid) {
        NgnGroupChat chat = NotificationEngine.getInstance().getGroupChatDirectory()
                .findGroupChat(ChatUtils.formatAddress(jid));
        return chat != null ? chat.getName() : "";
    }

    // --- sending ---

    public void send(Object chat, MessageHolder holder) {
        sendMessage(chat, holder.getMessage());
    }

    /** Sends through the room or chat when there is one, else straight on the connection. */
    public void sendMessage(Object chat, Message message) {
        try {
            if (chat instanceof MultiUserChat) {
                ((MultiUserChat) chat).sendMessage(message);
            } else if (chat instanceof Chat) {
                ((Chat) chat).sendMessage(message);
            } else if (!IMService.sendPacket(message)) {
                throw new IllegalStateException("not connected");
            }
        } catch (Exception e) {
            AppLog.info("CHATENGINE @sendMessage failed: " + e);
            if (message.getTo() != null) {
                IMService.broadcastMessageState(message.getTo().toString(), message.getStanzaId(), STATE_FAILED);
            }
        }
    }

    // --- receipts ---

    /** Marks an incoming message seen here and tells its sender. */
    public void markSeen(String jid, NgnHistorySMSEvent event) {
        event.setSeen(true);
        ImHistoryManager.getInstance().updateMessage(event);
        IMService.getInstance().sendSeenSignalTo(jid, event.getUniqueId());
    }

    public void markAsSeen(String jid, NgnHistorySMSEvent event) {
        markSeen(jid, event);
    }
}
