/*
 * Receives IM engine broadcasts and, once the notification engine is started and a user is logged
 * in, routes each action to a handler. Connection state changes dismiss a scheduled notice,
 * received messages go through the notification filter, delivery-state changes update stored
 * message status, and friend requests are recorded and announced. The static helpers
 * notifyIncomingMessage and showFloatingChat can also be called directly; both hand the event to
 * NotificationEngine.onNewMessage, and the second also builds the bundle that IMFloatingService
 * shows. Strings and broadcasts use the application context from AppContext, not the receiver's
 * context.
 */
package com.pelnerio.norlevan.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ar.ChatUtils;
import app.ar.ContactFlagStanza;
import app.ar.IdSetRegistry;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.settings.ContactTask;
import app.util.StringParts;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ActivityHelper;
import com.pelnerio.norlevan.screen.ScreenChat;

import org.jivesoftware.smack.packet.Presence;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.NameFormatter;

import service.ContactDirectory;

public class IMBroadcastReceiver extends BroadcastReceiver {
    /**
     * Dismisses the scheduled notice keyed by the new engine state; without push support the state
     * is ignored entirely.
     */
    private void updateState(String state) {
        if (!PushConstants.isPushSupported()) {
            return;
        }

        NotificationEngine.getInstance().dismissScheduleNotice(state);
    }

    /**
     * Handles a friend-request result where code -1 is an incoming request, 1 an accepted one and
     * 0 a refused one; any other code records nothing but still starts the contact task at the
     * end. A null or empty bundle is ignored.
     */
    private void handleFriendRequest(Bundle data) {
        if (data != null && !data.isEmpty()) {
            // from keeps only the part before the slash, and id is then from cut before the at
            // sign; id is the key for the contact directory, the history sender and the
            // notification.
            String from = StringParts.getPrefixBeforeSlash(data.getString("from"));
            int code = data.getInt("code");
            ContactDirectory contactDirectory = NotificationEngine.getInstance().getContactDirectory();
            String id = StringParts.getPartBeforeAt(from);
            String name = contactDirectory.getContact(id).getDisplayName();
            NgnHistorySMSEvent historyEvent = new NgnHistorySMSEvent(from, NgnHistoryEvent.StatusType.Incoming);
            historyEvent.setDisplayName(name);
            historyEvent.setSender(id);
            historyEvent.setImType(1);
            historyEvent.setUniqueId(ChatUtils.randomId());
            // An incoming request from someone already in the directory is answered automatically:
            // once the chat starts with result 1, a ContactFlagStanza(true) is sent, and no
            // history entry or notification is produced.
            if (code == -1) {
                if (contactDirectory.hasContact(id)) {
                    ChatStartingTask task = new ChatStartingTask(null, from);
                    task.setListener(new ChatStartingTask.ChatStartingListener() {
                        @Override
                        public void onChatStarted(String jid, int result) {
                            if (result == 1) {
                                ChatSession chatSession = new ChatSession(jid);
                                chatSession.sendStanza(new ContactFlagStanza(true));
                            }
                        }
                    });
                    task.startTask();
                } else {
                    // 收到一个好友请求, 这时我们将该请求加入到全局请求记录中
                    IdSetRegistry.getInstance().addId(from);

                    // The subscribe presence only supplies the from and type strings that are
                    // broadcast locally to ACTION_PRESENCE_SUBSCRIBE listeners; it is not sent
                    // anywhere in this method.
                    Presence presence = new Presence(Presence.Type.subscribe);
                    presence.setFrom(from);

                    Intent subscribeIntent = new Intent(ChatEngine.ACTION_PRESENCE_SUBSCRIBE);
                    subscribeIntent.putExtra("from", presence.getFrom().toString());
                    subscribeIntent.putExtra("type", presence.getType().name());
                    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(subscribeIntent);

                    // A new request is both stored in history and passed to the notifier; the
                    // accepted and refused branches below take the same two steps with their own
                    // strings.
                    historyEvent.setContent(AppContext.getContext().getString(R.string.friend_request_message));
                    ImHistoryManager.getInstance().addMessage(historyEvent);
                    NotificationEngine.getInstance().onNewMessage(id, historyEvent, from);
                }
            } else if (code == 1) {
                historyEvent.setContent(AppContext.getContext().getString(R.string.friend_request_accepted_message));
                ImHistoryManager.getInstance().addMessage(historyEvent);
                NotificationEngine.getInstance().onNewMessage(id, historyEvent, from);
            } else if (code == 0) {
                historyEvent.setContent(AppContext.getContext().getString(R.string.friend_request_refused_message));
                ImHistoryManager.getInstance().addMessage(historyEvent);
                NotificationEngine.getInstance().onNewMessage(id, historyEvent, from);
            }

            // Runs for every non-empty bundle whatever the code, with the contact id as its only
            // argument and no progress display.
            ContactTask currentTask = new ContactTask(AppContext.getContext(), 11);
            Bundle args = new Bundle();
            args.putString("contact_id", id);
            currentTask.setArgs(args);
            currentTask.setShowProgress(false);
            currentTask.start();
        }
    }

    /**
     * Decides whether a received message raises a notification. Events with end time 0, outgoing
     * events and media events stop here; during an active call the outcome depends on the
     * notify-during-call setting and on whether the message belongs to that call.
     */
    public static void notifyIncomingMessage(NgnHistorySMSEvent historyEvent) {
        if (historyEvent.getEndTime() == 0) {
            return;
        }

        if (historyEvent.getStatus() == NgnHistoryEvent.StatusType.Outgoing) {
            return;
        }

        if (ChatUtils.isMediaEvent(historyEvent)) {
            return;
        }

        String remoteID = ScreenChat.getCurrentRemoteId();

        // 如果有正在进行的Session, 不推送
        AvCallSession session = AvCallSession.findActiveSession();
        if (session != null) {
            if (!ChatEngine.isNotifyDuringCallEnabled()) {
                return;
            }

            // The call peer is reduced to a user name and given the default suffix so it can be
            // compared, ignoring case, with the message's remote party.
            String bareJid = NameFormatter.getUserName(session.getRemotePartyUri());
            String sessionJid = ChatUtils.withDefaultSuffix(bareJid);
            // Because && binds tighter than ||, this reads as (meeting call and party starts with
            // the meeting id) or party equals the peer; either way a message from the current call
            // raises no notification.
            if (session.hasMeetingId() && historyEvent.getRemoteParty().startsWith(session.getMeetingId())
                    || historyEvent.getRemoteParty().equalsIgnoreCase(sessionJid)) {
                return;
            }
        }

        String messageOwner = historyEvent.getRemoteParty();
        // When the message belongs to the chat ScreenChat last showed, a notification is raised
        // only if that screen is neither resumed nor started, so a visible chat absorbs its own
        // messages.
        if (remoteID != null && remoteID.equalsIgnoreCase(messageOwner)) {
            if (!ActivityHelper.isActivityResumedOrStarted(ScreenChat.class)) {
                NotificationEngine.getInstance().onNewMessage(historyEvent.getSender(), historyEvent, historyEvent.getRemoteParty());
            }
        } else {
            // For a message from another party while ScreenChat is active, the open conversation
            // is marked seen before the new party's notification is raised.
            if (ActivityHelper.isActivityResumedOrStarted(ScreenChat.class)) {
                ImHistoryManager.getInstance().markAllSeen(remoteID);
            }

            NotificationEngine.getInstance().onNewMessage(historyEvent.getSender(), historyEvent, historyEvent.getRemoteParty());
        }
    }

    /**
     * Notifies and then shows the message in a floating window; nothing happens when floating chat
     * is disabled. The title is the unknown string for an empty jid, the group name or generic
     * group label for group chats, otherwise the local contact's display name or, failing that,
     * the raw sender id.
     */
    public static void showFloatingChat(NgnHistorySMSEvent historyEvent) {
        if (!ChatEngine.isFloatingChatEnabled()) {
            return;
        }

        String sender = historyEvent.getSender();
        NotificationEngine notificationEngine = NotificationEngine.getInstance();
        ContactDirectory contactDirectory = notificationEngine.getContactDirectory();
        NgnContact senderContact = contactDirectory.getContact(sender);
        notificationEngine.onNewMessage(sender, historyEvent, historyEvent.getRemoteParty());

        // start float window
        String jid = historyEvent.getRemoteParty();
        String name = null;
        Context context = AppContext.getContext();
        if (TextUtils.isEmpty(jid)) {
            name = context.getString(R.string.unknown);
        } else if (ChatEngine.isGroupChat(jid)) {
            name = ChatEngine.getInstance().getGroupName(jid);
            if (TextUtils.isEmpty(name)) {
                name = context.getString(R.string.group_chat);
            }
        } else {
            if (senderContact != null) {
                // hit a local contact
                name = senderContact.getDisplayName();
            } else {
                name = sender;
            }
        }

        NgnContact viewModel = new NgnContact(jid, name);
        // A running floating service is stopped first, so the new start shows only the newest
        // message.
        if (app.notification.NotificationEngine.isServiceRunning(
                com.pelnerio.norlevan.im.IMFloatingService.class)) {
            com.pelnerio.norlevan.im.IMFloatingService.stopFloating();
        }

        // IMFloatingService reads contact, jid and message from this bundle, which travels under
        // the extra key data.
        Bundle data = new Bundle();
        data.putSerializable("contact", viewModel);
        data.putString("jid", historyEvent.getRemoteParty());
        data.putString("sender_id", sender);
        data.putString("message", historyEvent.getContent());
        com.pelnerio.norlevan.im.IMFloatingService.startFloating(data);
    }

    /**
     * Maps a delivery-state string onto the stored message whose id is messageID. Nothing changes
     * when the state is null or the sender yields no bare jid.
     */
    private void handleMessageState(Bundle bundle) {
        String from = bundle.getString("from");
        String mid = bundle.getString("messageID");
        String state = bundle.getString("state");
        ChatSession.writeBurnLog("NATIVE @handleMessageStateChanged: from=" + from + ", mid=" + mid + ", state=" + state);

        if(state == null) {
            return;
        }

        if(TextUtils.isEmpty(ChatUtils.toBareJid(from))) {
            return;
        }

        ImHistoryManager imHistoryManager = ImHistoryManager.getInstance();
        // Sent and delivered are tested in their own chain and the other states in the chain
        // below, so offline or a value matching neither chain leaves the message as it is.
        if(state.equals(ChatEngine.STATE_SENT)) {
            imHistoryManager.updateMessageState(mid, NgnHistoryEvent.StatusType.Sent);
        } else if(state.equals(ChatEngine.STATE_DELIVERED)) {
            imHistoryManager.updateMessageState(mid, NgnHistoryEvent.StatusType.Delivered);
        }

        if(state.equals(ChatEngine.STATE_SEEN)) {
            imHistoryManager.updateMessageState(mid, NgnHistoryEvent.StatusType.Seen);
        } else if(state.equals(ChatEngine.STATE_WAITING)) {
            imHistoryManager.updateMessageState(mid, NgnHistoryEvent.StatusType.Waiting);
        } else if(state.equals(ChatEngine.STATE_FAILED)) {
            imHistoryManager.updateMessageState(mid, NgnHistoryEvent.StatusType.Failed);
        } else if(state.equals(ChatEngine.STATE_OFFLINE)) {
            // offline state needs no update
        } else if(state.equals(ChatEngine.STATE_TIMEOUT)) {
            // A timeout only fails a message still in Sending; for example a message already
            // Delivered when the timeout arrives stays Delivered.
            NgnHistorySMSEvent event = imHistoryManager.findMessage(mid);
            if(event != null && event.getStatus() == NgnHistoryEvent.StatusType.Sending) {
                imHistoryManager.updateStatus(event, NgnHistoryEvent.StatusType.Failed);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.info("IMBroadcastReceiver received : " + action
                + ", T1=" + NotificationEngine.getInstance().isStarted()
                + ", T2=" + NotificationEngine.isUserLoggedIn());
        // Every action is dropped until the notification engine is started and a user is logged
        // in, though the action is logged first.
        if (!NotificationEngine.getInstance().isStarted()) {
            return;
        }

        if (!NotificationEngine.isUserLoggedIn()) {
            return;
        }

        if (action.equals(ChatEngine.ACTION_STATE_CHANGED)) {
            String state = intent.getStringExtra("state");
            updateState(state);
        } else if (action.equals(ChatEngine.ACTION_MESSAGE_RECEIVED)) {
            NgnHistorySMSEvent historyEvent = (NgnHistorySMSEvent) intent.getSerializableExtra("Message");
            notifyIncomingMessage(historyEvent);
        } else if(action.equals(ChatEngine.ACTION_MESSAGE_STATE_CHANGED)) {
            Bundle bundle = intent.getExtras();
            handleMessageState(bundle);
        } else if(action.equals(ChatEngine.ACTION_FRIEND_REQUEST)) {
            Bundle bundle = intent.getExtras();
            handleFriendRequest(bundle);
        }
    }
}
