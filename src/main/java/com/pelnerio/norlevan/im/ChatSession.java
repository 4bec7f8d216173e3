/*
 * Wraps one conversation with a target JID, either a one-to-one chat or a multi-user room, and
 * builds Smack message stanzas for text, files, notices and chat states. It also turns what is
 * sent, or echoed back by the server, into NgnHistorySMSEvent records. The constructor finds the
 * room object through ChatEngine, sets group mode from the JID, and creates the private-contact
 * list that generateMessagePacket later writes into an sfcontrol extension. Ordinary traffic goes
 * out through ChatEngine.send, while group messages, notices, media alerts and leaving use the
 * connection's stanza collectors and block until the server returns a matching stanza. Static
 * helpers cover affiliate lists, owner and admin queries, delay timestamps and history entries
 * that are only created locally.
 */
package com.pelnerio.norlevan.im;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

import app.ar.ChatRoom;
import app.ar.ChatUtils;
import app.ar.GroupMembersIq;
import app.ar.MessageHolder;
import attachments.LocationPayload;
import attachments.ThumbnailInfo;
import app.dorvoria.MeetingGroups;
import app.dorvoria.RoomInfoCache;
import app.dorvoria.SfCommandProvider;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.util.StringParts;

import com.pelnerio.norlevan.service.ChatSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.FileUtils;
import org.norlevan.ngn.utils.StringUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChatSession {

    private static final String TAG = "com.pelnerio.norlevan.im.e";
    /**
     * Room or user JID this session addresses; it is also the remote party of the events built
     * here and the key for burn settings and cached display names.
     */
    private String targetJid;
    /**
     * "chat" when the one-argument constructor is used; "ptt" makes the constructor invite the
     * push account into the room.
     */
    private String chatType;
    private ChatEngine chatEngine;
    /**
     * Room object returned by ChatEngine.findRoom, which the group methods cast to MultiUserChat;
     * it stays null when no room is registered for the JID.
     */
    private Object chat;
    /**
     * Private recipients written into each outgoing packet; the list object itself is the lock for
     * generateMessagePacket and both setters, so it is cleared and refilled rather than replaced.
     */
    private List contacts;
    /**
     * Written into the sfcontrol type and state elements only when non-empty; setPrivateContact
     * sets the type to "sfprivate".
     */
    private String privateType = "";
    private String privateState = "";
    private boolean group;
    /**
     * Current user id with ChatUtils' default suffix; used as the sender address and matched
     * against the invite lists in buildInviteText.
     */
    private String myJid;
    private String myUserId;
    private boolean active;
    /**
     * Set only by setExtras; getCode reads it without a null check, so setExtras must be called
     * first.
     */
    private Bundle extras;

    /**
     * Delegates with chat type "chat", so no ptt invite is sent.
     */
    public ChatSession(String targetJid) {
        this(targetJid, "chat");
    }

    /**
     * Always returns true, so the track argument of sendText alone decides whether notification
     * requests are added, and buildFileMessage always adds them.
     */
    private boolean shouldTrack() {
        return true;
    }

    /**
     * Writes the tag to logcat and appends a timestamped line to a file whose name starts with the
     * formatted current date, so entries from one day share one "_burning.txt" file.
     */
    public static void writeBurnLog(String tag){
        Log.e("burnmsg", tag);
        Date d = new Date(System.currentTimeMillis());
        String dateTime = AppLog.FILE_DATE_FORMAT.format(d);
        String date = AppLog.LOG_TIME_FORMAT.format(d);
        FileUtils.appendToFile(dateTime + "_burning.txt", date + " " + tag + "\n");
    }

    /**
     * Builds, sends and describes one text message; the event is only returned, not added to
     * history here.
     */
    private NgnHistorySMSEvent sendText(String content, boolean track, String atUser) {
        // escape markup characters
        content = content.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

        // The escaped text becomes both the stanza body and the stored event content, so "a<b" is
        // sent and stored as "a&lt;b".
        final MessageHolder holder = this.generateMessagePacket(content, atUser);

        writeBurnLog("IM_MGR @sendTextMessage: msgId=" + holder.getMessage().getStanzaId());
        // The notification requests and the burn command both change the holder, so they have to
        // be added before the packet is sent below.
        if (track && shouldTrack()) {
            holder.addNotificationRequests();
        }
        writeBurnLog("@send TEXT msg, burn ? " + ChatSettings.getInstance().isBurn(getTargetJid()) + ", jid = " + getTargetJid());
        if (ChatSettings.getInstance().isBurn(getTargetJid())) {
            SfCommandProvider.BurnCommand.sendBurn(holder);
        }

        // A mention inside a room is sent as a private chat to the full JID room/atUser instead of
        // to the whole room; a malformed JID is printed, nothing is sent, and an event is still
        // returned.
        if (!TextUtils.isEmpty(atUser) && chat instanceof MultiUserChat) {
            try {
                EntityFullJid entityFullJid = JidCreate.entityFullFrom(targetJid + "/" + atUser);
                Chat privateChat = ((MultiUserChat) chat).createPrivateChat(entityFullJid, null);
                if (privateChat != null) {
                    chatEngine.send(privateChat, holder);
                }
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
        } else {
            // Without a mention, or when the room object is not a MultiUserChat, the packet goes
            // to the stored room object through ChatEngine.send.
            this.chatEngine.send(this.chat, holder);
        }

        // Created as Outgoing; the status is set again further down.
        final NgnHistorySMSEvent this_ = new NgnHistorySMSEvent(this.targetJid, NgnHistoryEvent.StatusType.Outgoing);

        // The sender falls back to IMService's current user when this session's cached id is
        // empty.
        if (TextUtils.isEmpty(this.myUserId)) {
            this_.setSender(IMService.getCurrentUser());
        } else this_.setSender(this.myUserId);

        this_.setRemoteParty(this.targetJid);
        this_.setContent(content);

        // Room messages start as Sending while direct messages are already Outgoing; the display
        // name comes from ChatEngine's name cache, is an empty string when nothing is cached, and
        // stays unset if the lookup throws.
        if (isGroup()) {
            try {
                String cacheName = ChatEngine.getInstance().getCachedName(targetJid);
                if (!TextUtils.isEmpty(cacheName)) {
                    this_.setDisplayName(cacheName);
                } else this_.setDisplayName("");
            } catch (Exception e) {
                e.printStackTrace();
            }

            this_.setStatus(NgnHistoryEvent.StatusType.Sending);
        } else this_.setStatus(NgnHistoryEvent.StatusType.Outgoing);

        // Type 1 for a plain message, 0 for a mention.
        this_.setImType(TextUtils.isEmpty(atUser) ? 1 : 0);
        // The unique id equals the stanza id of the packet just sent.
        this_.setUniqueId(holder.getStanzaId());
        this_.setStartTime(ChatUtils.currentTime());
        this_.setSeen(true);
        // When burn is set for the target the delay is 0, otherwise -1.
        this_.setBurningDelay(ChatSettings.getInstance().isBurn(getTargetJid()) ? 0 : -1);
        // Joins the private user ids with commas: users u1 and u2 give ",u1,u2", and dropping the
        // first character leaves "u1,u2".
        if (this.contacts != null && this.contacts.size() > 0) {
            String targetId = "";
            for (Object ver : this.contacts) {
                NgnContact nativeNgnContact = (NgnContact) ver;
                targetId += "," + nativeNgnContact.getUserId();
            }
            targetId = !TextUtils.isEmpty(targetId) ? targetId.substring(1) : targetId;

            this_.setPrivateTargetId(targetId);
            this_.setPrivateState(this.privateState);
            this_.setPrivateType(this.privateType);
        }

        return this_;
    }



    /**
     * Sets the event's start time from the first source found: a jabber:x:delay extension, then a
     * urn:xmpp:delay extension, then a timestamp element in the message XML, and otherwise the
     * current time.
     */
    public static void applyDelayStamp(Message message, NgnHistorySMSEvent historySMSEvent) {
        long startTime = ChatUtils.currentTime();

        // The whole stanza is serialised and parsed into a DOM, which only the timestamp fallback
        // reads.
        String content = message.toXML().toString();
        XmlParser backupXMLTypeFrameBuilder = new XmlParser();
        Document document = backupXMLTypeFrameBuilder.parse(String.valueOf(content));

        ExtensionElement extension = message.getExtension("x", "jabber:x:delay");
        if (extension == null) {
            extension = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        }

        // A delayed message keeps the stamp in milliseconds, gets end time 0 and is flagged as
        // offline.
        if (extension != null) {
            DelayInformation delayInformation = (DelayInformation) extension;
            long millis = delayInformation.getStamp().getTime();

            startTime = millis;
            historySMSEvent.setEndTime(0);
            historySMSEvent.setOfflineMessage(true);
        } else if (content.contains("<timestamp>")) {
            try {
                Element messageElement = (Element) document.getElementsByTagName("message").item(0);
                NodeList timeNodes = messageElement.getElementsByTagName("timestamp");
                Element element = (Element) timeNodes.item(0);
                String time = element.getTextContent();
                startTime = Long.parseLong(time);
                startTime = (startTime / 1000);
                historySMSEvent.setEndTime(startTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        historySMSEvent.setStartTime(startTime);
    }

    /**
     * Builds a packet for the given session with no mention, through that session's private
     * buildMessagePacket.
     */
    static MessageHolder buildMessagePacketFor(ChatSession ns, String content) {
        return ns.buildMessagePacket(content);
    }

    /**
     * Records a local history entry saying that a member was banned or kicked; nothing is sent
     * over the network.
     */
    public static void sendMemberNotice(String groupId, String type, String userId) {
        Resources res = AppContext.getInstance().getResources();
        // A null user stands for the current user and is shown as the capitalised "you" string.
        if (userId == null) {
            userId = StringUtil.capitalizeWords(res.getString(R.string.you));
        }
        String notice = null;
        // Any type other than "banned" or "kicked" leaves the content null.
        if ("banned".equals(type)) {
            notice = res.getString(R.string.member_banned_by_x, userId);
        } else if ("kicked".equals(type)) {
            notice = res.getString(R.string.member_kicked_by_x, userId);
        }

        final NgnHistorySMSEvent this_ = new NgnHistorySMSEvent(groupId, NgnHistoryEvent.StatusType.Outgoing);

        this_.setSender(IMService.getCurrentUser());
        this_.setRemoteParty(groupId);
        this_.setContent(notice);
        // Constructed as Outgoing but stored with Incoming status and type 7, with the group id as
        // display name and a random unique id.
        this_.setStatus(NgnHistoryEvent.StatusType.Incoming);
        this_.setImType(7);
        this_.setUniqueId(ChatUtils.randomId());
        this_.setStartTime(ChatUtils.currentTime());
        this_.setDisplayName(groupId);

        ImHistoryManager.getInstance().addMessage(this_);
    }

    /**
     * Converts Smack full JIDs to strings; every element has to be an EntityFullJid, or the cast
     * in the loop throws.
     */
    private List jidsToStrings(List participants) {
        List res = new ArrayList();
        for (EntityFullJid participant : (List<EntityFullJid>) participants) {
            res.add(participant.toString());
        }
        return res;
    }

    /**
     * The duration becomes the content text and, minus one, the start time: 60 gives content "60"
     * and start time 59.
     */
    public static NgnHistorySMSEvent createNumericEvent(String userId, long durationSecond) {
        NgnHistorySMSEvent event = new NgnHistorySMSEvent(userId, NgnHistoryEvent.StatusType.Outgoing);

        event.setImType(8);
        event.setContent("" + durationSecond);
        event.setStartTime(durationSecond - 1);
        event.setUniqueId(ChatUtils.randomId());
        event.setSender(IMService.getCurrentUser());
        event.setSeen(true);

        return event;
    }

    /**
     * Type 7 entry whose content is the end-meeting URI for the duration and whose start time is
     * the duration itself.
     */
    public static NgnHistorySMSEvent createFormattedTimeEvent(String userId, long duration) {
        NgnHistorySMSEvent event = new NgnHistorySMSEvent(userId, NgnHistoryEvent.StatusType.Outgoing);

        event.setImType(7);
        event.setContent(ChatUtils.buildEndMeetingUri(duration));
        event.setStartTime(duration);
        event.setUniqueId(ChatUtils.randomId());
        event.setSender(IMService.getCurrentUser());
        event.setSeen(true);

        return event;
    }

    /**
     * Plain packet with no mention, so a group session addresses the whole room.
     */
    private MessageHolder buildMessagePacket(String content) {
        return this.generateMessagePacket(content, null);
    }

    /**
     * Holding the contacts lock stops setContactsWithType and setPrivateContact from changing the
     * recipients while they are written out.
     */
    private MessageHolder generateMessagePacket(String content, String atUser) {

        synchronized (this.contacts) {
            final MessageHolder holder = new MessageHolder();

            // With contacts a and b and a set type, the extension is an sfcontrol element holding
            // type, then state if set, then one user element per contact with the default suffix
            // added.
            if (this.contacts != null && this.contacts.size() > 0) {
                final XmlStringBuilder sb = new XmlStringBuilder();
                sb.openElement("sfcontrol");
                if (!TextUtils.isEmpty(privateType))
                    sb.optElement("type", privateType);
                if (!TextUtils.isEmpty(privateState))
                    sb.optElement("state", privateState);
                for (Object ver : this.contacts) {
                    NgnContact nativeNgnContact = (NgnContact) ver;
                    sb.optElement("user", ChatUtils.withDefaultSuffix(nativeNgnContact.getUserId()));
                }

                sb.closeElement("sfcontrol");

                // The extension returns the prebuilt XML as it is; its element name and namespace
                // are empty strings.
                ExtensionElement packetExtension = new ExtensionElement() {
                    @Override
                    public CharSequence toXML() {
                        return sb;
                    }

                    @Override
                    public String getElementName() {
                        return "";
                    }

                    @Override
                    public String getNamespace() {
                        return "";
                    }
                };

                holder.getMessage().addExtension(packetExtension);
            }

            writeBurnLog("IM_MGR @generateMessagePacket: mid=" + holder.getStanzaId());
            holder.getMessage().setFrom(myJid);
            // Addressing: a mention in a room goes to room/atUser with type chat, a plain room
            // message goes to the room with groupchat, and a direct session sends chat to the
            // target.
            if (group && !TextUtils.isEmpty(atUser)) {
                holder.getMessage().setTo(targetJid + "/" + atUser);
            } else holder.getMessage().setTo(targetJid);
            if (group && !TextUtils.isEmpty(atUser)) {
                holder.getMessage().setType(Message.Type.chat);
            } else holder.getMessage().setType(group ? Message.Type.groupchat : Message.Type.chat);

            holder.getMessage().setBody(content);

            return holder;
        }
    }


    /**
     * Turns a group message echoed by the server into a type 7 history event only when it carries
     * a GroupInviteCommand; any other payload gives null, and the caller records nothing.
     */
    private NgnHistorySMSEvent toHistoryEvent(Message response) {
        NgnHistorySMSEvent evt = new NgnHistorySMSEvent(null,
                NgnHistoryEvent.StatusType.Outgoing);

        applyDelayStamp(response, evt);
        evt.setUniqueId(response.getStanzaId());

        // The sender is the part after the slash of the from address, and the remote party is the
        // formatted from address.
        String sender = StringParts.getPartAfterSlash(response.getFrom().toString());
        evt.setSender(sender);

        evt.setImType(7);

        String remoteParty = ChatUtils.formatAddress(response.getFrom().toString());
        evt.setRemoteParty(remoteParty);
        evt.setSeen(true);

        SfCommandProvider.NotificationCommand payload = SfCommandProvider.NotificationCommand.fromMessage(response);

        if (payload instanceof SfCommandProvider.GroupInviteCommand) {
            SfCommandProvider.GroupInviteCommand invite = (SfCommandProvider.GroupInviteCommand) payload;
            // The content is the invite-more URI built from the command's inviter and invitee.
            String content = ChatUtils.buildInviteMoreUri(invite.getInviter(), invite.getInvitee());
            evt.setContent(content);

            return evt;
        } else {
            return null;
        }
    }

    /**
     * Same as extractAffiliateJids, with the current user removed.
     */
    public static List getAffiliateJids(List affiliateList) {
        return extractAffiliateJids(affiliateList, true);
    }

    /**
     * Maps each affiliate that has a JID to its bare JID string and skips those without one;
     * duplicates are kept.
     */
    public static List extractAffiliateJids(List affiliateList, boolean excludeSelf) {
        List jids = new ArrayList();

        if (affiliateList != null && !affiliateList.isEmpty()) {
            for (Affiliate a : (List<Affiliate>) affiliateList) {
                if (!TextUtils.isEmpty(a.getJid())) {
                    jids.add(ChatUtils.toBareJid(a.getJid().toString()));
                }
            }

            //remove self from jids
            if (excludeSelf) {
                // List.remove drops only the first match, so a self id listed twice is left in
                // once.
                if (jids.contains(ChatEngine.getSelfId())) {
                    jids.remove(ChatEngine.getSelfId());
                }
            }
        }

        return jids;
    }

    /**
     * Owners followed by admins in one list. An XMPP error reply to either query returns null,
     * while any other exception is printed and that query's entries are left out, so the list may
     * be partial.
     */
    public static List getOwnersAndAdmins(MultiUserChat mucRoom) {
        List mixedAdmins = new ArrayList();

        try {
            //load only owners
            Collection owners = mucRoom.getOwners();

            if (owners != null && !owners.isEmpty()) {
                mixedAdmins.addAll(owners);
            }
        } catch (XMPPException.XMPPErrorException e1) {
            e1.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {//load only admins
            Collection admins = mucRoom.getAdmins();
            if (admins != null && !admins.isEmpty()) {
                mixedAdmins.addAll(admins);
            }
        } catch (XMPPException.XMPPErrorException e1) {
            e1.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mixedAdmins;
    }

    /**
     * Owners alone, with the same handling: null on an XMPP error reply, otherwise a list that may
     * be empty.
     */
    public static List getOwners(MultiUserChat mucRoom) {
        List owners = new ArrayList();
        try {
            //load only owners
            Collection list = mucRoom.getOwners();

            if (list != null && !list.isEmpty()) {
                owners.addAll(list);
            }
        } catch (XMPPException.XMPPErrorException e1) {
            e1.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return owners;
    }

    public boolean isGroup() {
        return this.group;
    }

    /**
     * True only for a group session with a room object in which one occupant's bare JID equals
     * ChatEngine.getSelfId(); the cast assumes the room object is a MultiUserChat.
     */
    public boolean isSelfInRoom() {
        if(this.chat == null){
            return false;
        }

        if(!isGroup()){
            return false;
        }

        MultiUserChat mucChat = (MultiUserChat) this.chat;
        final List<String> roomMembers = this.jidsToStrings(mucChat.getOccupants());

        for (String userId : roomMembers) {
            String bareJid = ChatUtils.toBareJid(userId);
            if (bareJid.equals(ChatEngine.getSelfId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The room object and group flag are resolved before the ptt check, because the invite sent
     * there needs the MultiUserChat.
     */
    public ChatSession(String targetJid, String chatType) {
        this.chatEngine = ChatEngine.getInstance();
        this.targetJid = targetJid;
        this.chatType = chatType;

        this.myUserId = IMService.getCurrentUser();
        this.myJid = ChatUtils.withDefaultSuffix(myUserId);

        ChatRoom room = this.chatEngine.findRoom(this.targetJid);
        if (room != null) {
            this.chat = room.getChat();
        }
        this.group = ChatEngine.isGroupJid(this.targetJid);

        //ptt-mode chat
        if (this.group && this.chat != null && this.chatType.equals("ptt")) {
            // In ptt mode the push account from PushConstants is invited into the room as soon as
            // the session is created.
            sendCommandToRoom(PushConstants.getPushAccount());
        }
        // The contacts list is created after the ptt invite, which does not use it.
        this.contacts = new ArrayList<>();

        active = true;
    }

    /**
     * Leaves a room in two server round trips and returns true only when both succeed and the
     * final presence shows affiliation and role none.
     */
    public boolean leaveChat() {
        AppLog.write("IMMGR @leaveChat at " + getTargetJid());
        try {
            // First round trip: a set IQ addressed to the user's own JID, holding one member item
            // built from "none" for the target room.
            GroupMembersIq groupMembersIQ = new GroupMembersIq();
            groupMembersIQ.setType(IQ.Type.set);
            groupMembersIQ.setTo(myJid);
            GroupMembersIq.MemberItem item = new GroupMembersIq.MemberItem("none");
            item.setJid(StringParts.getPrefixBeforeSlash(getTargetJid()));
            groupMembersIQ.addItem(item);

            // With no connection nothing is sent and false is returned.
            if(IMService.getInstance().getConnection() != null) {
                // nextResultOrThrow blocks for the reply and throws on an error reply or a
                // timeout, which ends in the catch and returns false.
                IQ iq = IMService.getInstance().getConnection().createStanzaCollectorAndSend(groupMembersIQ).nextResultOrThrow();
                if (iq != null) {
                    // Second round trip: an unavailable presence with status "leaving room" and
                    // priority 0 is sent to the room, and the collector waits for an unavailable
                    // presence with the same stanza id.
                    Stanza packet = new Presence(Presence.Type.unavailable, "leaving room", 0, null);
                    packet.setTo(getTargetJid());
                    AndFilter filter = new AndFilter(new StanzaTypeFilter(Presence.class), PresenceTypeFilter.UNAVAILABLE, new StanzaIdFilter(packet.getStanzaId()));
                    Presence result = (Presence) IMService.getInstance().getConnection().createStanzaCollectorAndSend(filter, packet).nextResultOrThrow();
                    if (result != null) {
                        ExtensionElement elem = result.getExtension("http://jabber.org/protocol/muc#user");
                        if (elem != null && elem instanceof MUCUser) {
                            MUCItem userItem = ((MUCUser) elem).getItem();
                            // Only when the server reports affiliation and role none is the local
                            // MultiUserChat left and removed from ChatEngine;
                            // ChatEngine.onRoomLeft runs even when no local room object is found.
                            if (userItem.getAffiliation() == MUCAffiliation.none && userItem.getRole() == MUCRole.none) {
                                MultiUserChat muc = ChatUtils.findMultiUserChat(getTargetJid());
                                if (muc != null) {
                                    muc.leave();
                                    chatEngine.removeRoom(getTargetJid());
                                }

                                ChatUtils.logDebug("LEAVE GROUP CHAT " + getTargetJid() + " SUCCESS!");
                                AppLog.write("IMMANAGER @leaveChat " + getTargetJid() + " SUCCESS");
                                ChatEngine.onRoomLeft(getTargetJid());
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ChatUtils.logDebug("LEAVE GROUP CHAT FAILED " + e.getMessage());
            AppLog.write("LEAVE GROUP CHAT FAILED " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false on any exception, which includes a room object that is null or is not a
     * MultiUserChat.
     */
    public boolean setRoomSubject(String subject) {
        try {
            ((MultiUserChat) this.chat).changeSubject(subject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Runs the task synchronously on the calling thread.
     */
    public void runTask(Runnable runnable) {
        runnable.run();
    }

    public void onClose() {

    }

    /**
     * true sends the composing state and false the paused state, from the own JID to the target
     * through ChatEngine.sendMessage; errors are only printed.
     */
    public void sendChatState(boolean recording) {
        try {
            Message message = new Message();
            message.setTo(targetJid);
            message.setFrom(myJid);

            ExtensionElement packetExtension = new ChatStateExtension(recording ? ChatState.composing : ChatState.paused);

            message.addExtension(packetExtension);

            chatEngine.sendMessage(this.chat, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and sends a file message and returns the sent stanza; it also copies the
     * private-recipient fields into the given event.
     */
    public Message buildFileMessage(final NgnHistorySMSEvent event, final String serverPath,
                                    final String fileSize) {


        // The body is the event content only when the event has no info, so events whose info
        // holds a duration or a location get an empty body.
        String content = TextUtils.isEmpty(event.getInfo()) ? event.getContent() : "";
        final MessageHolder holder = this.buildMessagePacket(content);
        if (shouldTrack()) {
            holder.addNotificationRequests();
        }

        final XmlStringBuilder sb = new XmlStringBuilder();
        // For type 10 the file type element holds the event's MIME type instead of the name from
        // ChatUtils.
        String type = ChatUtils.messageTypeToName(event.getImType());

        if (event.getImType() == 10) {
            type = event.getFileMime();
        }

        sb.openElement("file");
        sb.optElement("type", type);
        sb.optElement("src", serverPath);

        // Name and size are sent for types 10, 4, 3 and 2, the duration from info only for type 3,
        // and thumbnail and dimension only for 4 and 2, with empty strings for missing values.
        if (event.getImType() == 10
                || event.getImType() == 4
                || event.getImType() == 3
                || event.getImType() == 2) {

            sb.optElement("name", TextUtils.isEmpty(event.getFileName()) ? "" : event.getFileName());
            sb.optElement("size", fileSize);
        }

        if (event.getImType() == 3) {
            sb.optElement("duration", event.getInfo());
        }

        if (event.getImType() == 4
                || event.getImType() == 2) {
            sb.optElement("thumbnail",
                    TextUtils.isEmpty(event.getImageThumbnailRemote()) ? ""
                            : event.getImageThumbnailRemote());

            sb.optElement("dimension", TextUtils.isEmpty(event.getImageDimension()) ? ""
                    : event.getImageDimension());
        }

        // For a location the info goes into the location element and the content into the address
        // element.
        if (type.equals("location")) {
            sb.optElement("location", event.getInfo());
            sb.optElement("address", event.getContent());
        }

        sb.closeElement("file");

        ExtensionElement packetExtension = new ExtensionElement() {

            @Override
            public CharSequence toXML() {
                return sb;
            }

            @Override
            public String getElementName() {
                return "";
            }

            @Override
            public String getNamespace() {
                return "";
            }
        };

        holder.getMessage().addExtension(packetExtension);

        // The burn command is added to the holder before sending, as in sendText.
        if (ChatSettings.getInstance().isBurn(getTargetJid())) {
            SfCommandProvider.BurnCommand.sendBurn(holder);
        }

        // Same comma join as in sendText, but written into the caller's event instead of a new
        // one.
        if (contacts != null && contacts.size() > 0) {
            String targetId = "";
            for (Object ver : contacts) {
                NgnContact nativeNgnContact = (NgnContact) ver;
                targetId += "," + nativeNgnContact.getUserId();
            }
            targetId = !TextUtils.isEmpty(targetId) ? targetId.substring(1) : targetId;

            event.setPrivateTargetId(targetId);
            event.setPrivateState(privateState);
            event.setPrivateType(privateType);
        }

        chatEngine.send(chat, holder);
        return holder.getMessage();
    }

    /**
     * Sends a room message and blocks until the server reflects a groupchat message with the same
     * stanza id; only invite echoes become history entries through toHistoryEvent, and failures
     * are printed.
     */
    public void sendGroupMessage(final Message message) {
        AndFilter filter = new AndFilter(new StanzaTypeFilter(Message.class), MessageTypeFilter.GROUPCHAT,
                new StanzaIdFilter(message.getStanzaId()));
        try {
            Message response =
                    (Message) IMService.getInstance().getConnection().createStanzaCollectorAndSend(filter, message).nextResultOrThrow();
            if (response != null) {
                NgnHistorySMSEvent evt = toHistoryEvent(response);
                if (evt != null) {
                    ImHistoryManager.getInstance().addMessage(evt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the stanza to IMService.sendPacket without waiting for a reply.
     */
    public void sendStanza(Stanza packet) {
        IMService.sendPacket(packet);
    }

    /**
     * Sends a media item to the target.
     *
     * @param mediaType
     * @param urls
     * @return true if a reply to the message was received, false otherwise
     */
    public boolean sendMediaMessage(NgnMediaType mediaType, String urls) {
        // The sender is the NotificationEngine user identity with the default suffix, not myJid;
        // MissedCallCommand attaches the media type and URLs.
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        message.setFrom(ChatUtils.withDefaultSuffix(NotificationEngine.getInstance().getUserIdentity()));
        message.setTo(this.getTargetJid());
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);

        SfCommandProvider.MissedCallCommand.sendMissedCall(message, mediaType, urls);
        // Waits for a chat-type message with the same stanza id; any exception, such as a timeout,
        // gives false.
        AndFilter filter = new AndFilter(new StanzaTypeFilter(org.jivesoftware.smack.packet.Message.class), org.jivesoftware.smack.filter.MessageTypeFilter.CHAT,
                new StanzaIdFilter(message.getStanzaId()));
        try {
            org.jivesoftware.smack.packet.Message response =
                    (org.jivesoftware.smack.packet.Message) IMService.getInstance().getConnection().createStanzaCollectorAndSend(filter, message).nextResultOrThrow();
            if (response != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Send text message
     *
     * @param content
     * @return the history event of the sent message
     */
    public NgnHistorySMSEvent sendTextMessage(String content) {
        return this.sendText(content, true, null);
    }

    /**
     * Sends a mention to one room occupant, whose name is used as the resource after the room JID.
     */
    public NgnHistorySMSEvent sendTextMessageTo(String msg, String atUser) {
        return this.sendText(msg, true, atUser);
    }

    /**
     * Replaces the recipients in place while holding the list's lock; privateState is left
     * unchanged.
     */
    public void setContactsWithType(List contacts, String privateType) {
        synchronized (this.contacts) {
            this.privateType = privateType;
            this.contacts.clear();
            this.contacts.addAll(contacts);
        }


    }

    /**
     * Sets a single private recipient with type "sfprivate".
     */
    public void setPrivateContact(NgnContact contact) {
        synchronized (this.contacts) {
            this.privateType = "sfprivate";
            this.contacts.clear();
            this.contacts.add(contact);
        }
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Only written into packets that have at least one contact.
     */
    public void setPrivateState(String privateState) {
        this.privateState = privateState;
    }

    /**
     * Posts a room notice as a groupchat message from room/identity with a notice element, then
     * waits for the reflected copy. It then caches the notice and records a type 7 change-notice
     * history entry, and returns whether an echo arrived.
     */
    public boolean sendNotice(final String notice) {
        Message message = new Message();
        message.setFrom(getTargetJid() + "/" + NotificationEngine.getInstance().getUserIdentity());
        message.setTo(getTargetJid());
        message.setType(Message.Type.groupchat);

        message.addExtension(new ExtensionElement() {
            @Override
            public CharSequence toXML() {
                XmlStringBuilder sb = new XmlStringBuilder();
                sb.optElement("notice", notice);
                return sb;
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


        AndFilter filter = new AndFilter(new StanzaTypeFilter(Message.class), MessageTypeFilter.GROUPCHAT,
                new StanzaIdFilter(message.getStanzaId()));
        try {
            Message response =
                    (Message) IMService.getInstance().getConnection().createStanzaCollectorAndSend(filter, message).nextResultOrThrow();
            boolean result = response != null;
            if (result) {
                // Group and sender come from the echo's bare JID and resource, not from local
                // values.
                String groupId = response.getFrom().asBareJid().toString();
                String senderId = response.getFrom().getResourceOrEmpty().toString();

                RoomInfoCache.getInstance().putNotice(groupId, notice);

                NgnHistorySMSEvent evt = new NgnHistorySMSEvent(groupId,
                        NgnHistoryEvent.StatusType.Outgoing);
                evt.setUniqueId(response.getStanzaId());
                evt.setContent(ChatUtils.buildChangeNoticeUri(senderId, notice));
                evt.setSender(senderId);
                evt.setImType(7);
                evt.setSeen(true);

                // Applied last, so a delay stamp on the echo sets the start time.
                applyDelayStamp(response, evt);

                ImHistoryManager.getInstance().addMessage(evt);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void deactivate() {
        active = false;
    }

    /**
     * Copies a stored event into a new outgoing event for another target, with a fresh random id
     * and the current time; text, local path and remote URL are copied, with empty or null values
     * turned into empty strings.
     */
    public NgnHistorySMSEvent forwardEvent(NgnHistorySMSEvent evt, String target) {
        // Type 5 events are rejected with a RuntimeException.
        if (evt.getImType() == 5) {
            throw new RuntimeException("NOT INCLUDE Message LOCATION");
        }

        final NgnHistorySMSEvent event = new NgnHistorySMSEvent(target, NgnHistoryEvent.StatusType.Outgoing);
        event.setSender(IMService.getCurrentUser());
        event.setRemoteParty(target);
        event.setUniqueId(ChatUtils.randomId());
        event.setStatus(NgnHistoryEvent.StatusType.Outgoing);
        event.setLocalPath(TextUtils.isEmpty(evt.getLocalPath()) ? "" : evt.getLocalPath());
        event.setContent(TextUtils.isEmpty(evt.getContent()) ? "" : evt.getContent());
        event.setStartTime(ChatUtils.currentTime());
        event.setSeen(true);
        event.setRemoteUrl(TextUtils.isEmpty(evt.getRemoteUrl()) ? "" : evt.getRemoteUrl());

        if (isGroup()) {
            try {
                String cacheName = ChatEngine.getInstance().getCachedName(target);
                if (!TextUtils.isEmpty(cacheName)) {
                    event.setDisplayName(cacheName);
                } else event.setDisplayName("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int type = evt.getImType();
        event.setImType(type);

        // File metadata is copied for types 10, 4, 3 and 2, and the copy is marked opened.
        if (type == 10
                || type == 4
                || type == 3
                || type == 2) {
            event.setFileMime(evt.getFileMime());
            event.setFileSize(evt.getFileSize());
            event.setFileName(evt.getFileName());
            event.setOpened(true);
        }

        // Thumbnails are copied only for types 4 and 2, and only when a local thumbnail exists.
        if (type == 4 || type == 2) {
            if (!TextUtils.isEmpty(evt.getImageThumbnail())) {
                event.setImageThumbnail(evt.getImageThumbnail());

                // For a received event or one still waiting for download, the remote thumbnail is
                // the stored remote one, else the local one if it starts with "http", else empty;
                // sent events keep their remote thumbnail as it is.
                if (evt.getStatus() == NgnHistoryEvent.StatusType.Incoming ||
                        evt.getStatus() == NgnHistoryEvent.StatusType.WaitingDownload) {
                    final String thumbnail_remote = !TextUtils.isEmpty(evt.getImageThumbnailRemote()) ?
                            evt.getImageThumbnailRemote()
                            : (!TextUtils.isEmpty(evt.getImageThumbnail()) && evt.getImageThumbnail().startsWith("http")) ?
                            evt.getImageThumbnail() : "";

                    event.setImageThumbnailRemote(thumbnail_remote);
                } else {
                    event.setImageThumbnailRemote(evt.getImageThumbnailRemote());
                }

                event.setImageDimension(evt.getImageDimension());
            }
        }

        // The burn setting is looked up for this session's own target.
        if (ChatSettings.getInstance().isBurn(getTargetJid())) {
            event.setBurningDelay(0);
        }

        return event;
    }

    /**
     * Create a file message
     */
    public NgnHistorySMSEvent createFileEvent(String path, String thumbnailFilePath, String mime, ThumbnailInfo fileInfo) {
        // Builds the outgoing event for a local file; its type comes from
        // ChatUtils.detectMessageType unless the path is a location URI.
        Log.e("xmppmymessage", "INPUT 0 = " + path + ", " + mime + ", " + thumbnailFilePath + ", " + (fileInfo != null ? fileInfo.thumbnailUrl : ""));
        final NgnHistorySMSEvent event = new NgnHistorySMSEvent(this.targetJid, NgnHistoryEvent.StatusType.Outgoing);
        event.setSender(IMService.getCurrentUser());
        event.setRemoteParty(targetJid);
        event.setUniqueId(ChatUtils.randomId());
        event.setStatus(NgnHistoryEvent.StatusType.Outgoing);
        int type = ChatUtils.detectMessageType(path);
        if (path.startsWith("location://")) {
            Uri uri = Uri.parse(path);
            final String picture = uri.getQueryParameter("picture");

            event.setInfo(uri.getQueryParameter("latlng"));
            type = 5;
            path = picture;
        }

        event.setLocalPath(path);
        event.setContent("");
        event.setStartTime(ChatUtils.currentTime());
        event.setSeen(true);
        if (isGroup()) {
            try {
                String cacheName = ChatEngine.getInstance().getCachedName(targetJid);
                if (!TextUtils.isEmpty(cacheName)) {
                    event.setDisplayName(cacheName);
                } else event.setDisplayName("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        event.setImType(type);
        if (type == 10
                || type == 4
                || type == 3
                || type == 2) {
            // Size and name are read from the file on disk; File.length returns 0 when the file
            // does not exist.
            File file = new File(path);
            event.setFileMime(mime);
            event.setFileSize(file.length());
            event.setFileName(file.getName());
            event.setOpened(true);
        }

        if (type == 4 || type == 2) {

            // Without thumbnail info the local thumbnail is set to the marker "ignore"; otherwise
            // the dimension is width x height, so 640 and 480 give "640x480".
            if (fileInfo == null) {
                event.setImageThumbnail("ignore");
            } else {
                event.setImageThumbnail(fileInfo.thumbnailPath);
                event.setImageThumbnailRemote(fileInfo.thumbnailUrl);
                event.setImageDimension(fileInfo.width + "x" + fileInfo.height);
            }
        }

        if (ChatSettings.getInstance().isBurn(getTargetJid())) {
            event.setBurningDelay(0);
        }

        return event;
    }

    /**
     * Like createFileEvent but reads a LocationPayload, whose own type overrides detection: 5
     * takes the picture path and lat-lng info, and 3 stores the duration as info.
     */
    public NgnHistorySMSEvent createEventFromPacket(LocationPayload payload) {
        Log.e("xmppmymessage", "INPUT = " + payload.describe());
        final NgnHistorySMSEvent thiz = new NgnHistorySMSEvent(this.targetJid, NgnHistoryEvent.StatusType.Outgoing);
        thiz.setSender(IMService.getCurrentUser());
        thiz.setRemoteParty(targetJid);
        thiz.setUniqueId(ChatUtils.randomId());
        thiz.setStatus(NgnHistoryEvent.StatusType.Outgoing);
        thiz.setStartTime(ChatUtils.currentTime());
        thiz.setSeen(true);

        final int hostType = payload.type;
        String path = payload.path;
        int type = ChatUtils.detectMessageType(path);

        if (hostType == 5) {
            final String picture = payload.picturePath;
            thiz.setInfo(payload.latLng);

            type = 5;
            path = picture;
        } else if (hostType == 3) {
            thiz.setInfo(String.valueOf(payload.duration));
            type = 3;
        }

        thiz.setLocalPath(path);

        if (!TextUtils.isEmpty(payload.text)) {
            // Text is escaped the same way sendText escapes its body; without text the content
            // stays unset.
            thiz.setContent(payload.text.replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        }

        if (isGroup()) {
            try {
                String cacheName = ChatEngine.getInstance().getCachedName(targetJid);
                if (!TextUtils.isEmpty(cacheName)) {
                    thiz.setDisplayName(cacheName);
                } else {
                    thiz.setDisplayName("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        thiz.setImType(type);
        // As in createFileEvent, the metadata is read from the file at the final path.
        if (type == 10
                || type == 4
                || type == 3
                || type == 2) {
            File file = new File(path);
            thiz.setFileMime(payload.mime);
            thiz.setFileSize(file.length());
            thiz.setFileName(file.getName());
            thiz.setOpened(true);
        }

        if (ChatSettings.getInstance().isBurn(getTargetJid())) {
            thiz.setBurningDelay(0);
        }

        Log.e("xmppmymessage", "FINAL: " + thiz.getMessageInDetails());
        return thiz;
    }

    /**
     * Returns -1 when the extras hold no "code" entry.
     */
    public int getCode() {
        return this.extras.getInt("code", -1);
    }

    /**
     * Builds the localised group-invite line. When the own JID occurs in the invited list it is
     * cut out, and "you" is added after at most two other names instead of three.
     */
    public String buildInviteText(String from, String invited) {

        // selfInvite compares the whole sender value, while isReInviteSelf is a substring test on
        // the invited list.
        boolean selfInvite = from.equals(myJid);
        boolean isReInviteSelf = invited.contains(myJid);

        int maxNumOfMemer = 3;
        // With own JID M: "A,M,B" drops ",M" and leaves "A,B"; "M,A" drops "M," and leaves "A";
        // "M" alone leaves an empty list, and the text names only "you".
        if (isReInviteSelf) {
            maxNumOfMemer = 2;
            String target = "";
            if(invited.startsWith(myJid)){
                if(invited.equals(myJid)){
                    target = myJid;
                } else {
                    target = myJid + ",";
                }
            } else {
                target = "," + myJid;
            }
            invited = invited.replace(target, "");
        }

        Resources res = AppContext.getInstance().getResources();
        String you = res.getString(R.string.you);
        String youLowerCase = you.toLowerCase();

        String fromDisplayName = selfInvite ? you : ChatUtils.joinDisplayNamesOpt(Arrays.asList(from), false);

        String mainText;

        if (!TextUtils.isEmpty(invited)) {
            String members = invited;
            List<String> temp;
            if (members.contains(",")) {
                String[] members_ = invited.split(",");
                temp = Arrays.asList(members_);
            } else {
                temp = Arrays.asList(members);
            }
            String joinedMembers = ChatUtils.joinDisplayNamesLimited(temp, maxNumOfMemer);
            if (isReInviteSelf) {
                joinedMembers += (TextUtils.isEmpty(joinedMembers) ? youLowerCase : (", " + youLowerCase));
            }
            // Invited "A,B,C,D,M" leaves four names, two are shown plus "you", and the count is 4
            // - 3 + 1 = 2; the template with a count is used only when more than three names
            // remain.
            int size = temp.size() - 3 + (isReInviteSelf ? 1 : 0);
            String overflowCount = String.valueOf(size);

            mainText = temp.size() > 3 ?
                    res.getString(R.string.invite_x_to_group_chat1, fromDisplayName, joinedMembers, overflowCount)
                    : res.getString(R.string.invite_x_to_group_chat, fromDisplayName, joinedMembers);
        } else {
            mainText = res.getString(R.string.invite_x_to_group_chat, fromDisplayName, youLowerCase);
        }

        return mainText;
    }

    /**
     * In MCU mode, a meeting found for the target's normalised bare address supplies its
     * participants' contacts; otherwise, and outside MCU mode, the group manager's member contacts
     * are used, and any failure gives an empty list.
     */
    public List getParticipants() {
        if (NgnProject.isMcuMode()) {
            String normalizedTargetJid = ChatUtils.formatAddress(getTargetJid());
            String bareJidTarget = ChatUtils.normalizeAddress(normalizedTargetJid);
            MCUMeeting meeting = NotificationEngine.getInstance().getMeetingManager().findMeeting(bareJidTarget);
            if (meeting != null) {
                List contacts = new ArrayList();

                List<MCUMeetingParticipant> data = meeting.getParticipants().getData();

                if (data != null && data.size() > 0) {
                    for (MCUMeetingParticipant participant : data) {
                        contacts.add(participant.getContact());
                    }
                }

                return contacts;
            } else {
                try {
                    return ChatUtils.getGroupMemberContacts(NotificationEngine.getInstance().getGroupManager().getGroupChat(getTargetJid()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                return ChatUtils.getGroupMemberContacts(NotificationEngine.getInstance().getGroupManager().getGroupChat(getTargetJid()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new ArrayList();
    }

    public String getTargetJid() {
        return this.targetJid;
    }

    /**
     * Invites the given account into the room with a JSON reason holding the current time in
     * milliseconds; a dropped connection is only printed.
     */
    public void sendCommandToRoom(String command) {
        MultiUserChat multiUserChat = (MultiUserChat) this.chat;
        Bundle bundle = new Bundle();
        bundle.putString("time", String.valueOf(new Date().getTime()));

        try {
            ChatUtils.inviteUser(multiUserChat, command, ChatUtils.bundleToJson(bundle));
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invites with a reason that carries only the current time.
     */
    public void inviteFriends(Collection values) {
        Bundle b = new Bundle();
        b.putString("time", String.valueOf(new Date().getTime()));
        inviteMembers(values, ChatUtils.bundleToJson(b));
    }

    /**
     * The passed collection is changed: the own id is removed from it before the others are
     * suffixed and invited.
     */
    public void inviteMembers(Collection values, String reason) {
        // skip the own id
        Log.e(TAG, "@inviteFriends, ids= " + values.toString() + ", reason= " + reason);
        if (values.contains(ChatEngine.getSelfId())) {
            values.remove(ChatEngine.getSelfId());
        }

        MultiUserChat muc = (MultiUserChat) chat;
        List vals = new LinkedList();
        for (Object value : values) {
            // Every value has to be a String, or the cast throws.
            vals.add(ChatUtils.withDefaultSuffix((String) value));
        }

        try {
            ChatUtils.inviteUsers(muc, vals, reason);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a new thread, invites every id in jids that is not a contact's user id, then announces
     * the invite to the room.
     */
    public void inviteMissingMembers(List jids, final List contacts) {

        StringBuilder sb = new StringBuilder();

        for (Object contact : contacts) {
            NgnContact nativeNgnContact = (NgnContact) contact;
            sb.append(nativeNgnContact.getUserId()).append(", ");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The TreeSet removes duplicates and sorts: jids b, a, c, a with contact a leave
                // {b, c}; an empty set ends the thread with nothing sent.
                final Set set = new TreeSet();
                set.addAll(jids);
                List list = new LinkedList();
                for (Object contact : contacts) {
                    NgnContact nativeNgnContact = (NgnContact) contact;
                    list.add(nativeNgnContact.getUserId());
                }
                set.removeAll(list);
                if (set.isEmpty()) {
                    return;
                }
                Bundle bundle = new Bundle();
                String time = String.valueOf(new Date().getTime());
                bundle.putString("time", time);
                // The reason "more" goes into the invite JSON next to the time.
                bundle.putString("reason", "more");

                inviteMembers(set, ChatUtils.bundleToJson(bundle));
                list.clear();
                list.addAll(set);

                // After inviting, an empty-body packet with a GroupInviteCommand from the user to
                // the normalised comma list goes through sendGroupMessage, which records the echo
                // as history.
                String from = ChatUtils.withDefaultSuffix(NotificationEngine.getInstance().getUserIdentity());
                String to = MeetingGroups.normalizeMembers(TextUtils.join(",", list));

                MessageHolder holder = buildMessagePacketFor(ChatSession.this, "");
                SfCommandProvider.GroupInviteCommand.sendInvite(holder, from, to);
                sendGroupMessage(holder.getMessage()); // send invite information to group
            }
        }).start();
    }

    /**
     * Set true by the constructor and false by deactivate.
     */
    public boolean isActive() {
        return this.active;
    }
}
