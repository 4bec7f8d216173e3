/*
 * Keeps the local store of meeting groups in step with the chat server, where each group is backed
 * by a multi-user chat room and a vCard. createGroup and recreateGroup start a room through
 * ChatStartingTask; only once the room exists is a GroupAction run, and members are invited only
 * after it succeeds, while a failure marks the group "created_nok". registerGroup, updateGroup,
 * deleteGroup, updateFromMessage and syncGroups then change the store. attachConnection must run
 * first, since every path that needs the server checks that vCardManager is set.
 */
package app.dorvoria;

import android.os.Bundle;
import android.text.TextUtils;

import app.ar.ChatRoom;
import app.ar.ChatUtils;
import app.notification.NotificationEngine;
import api.GroupChatDirectory;
import app.util.AppLogger;

import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ChatStartingTask;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.norlevan.ngn.model.NgnDorvoRia;

/**
 * Lazy singleton; getInstance builds it under LOCK, and release clears it so the next call builds
 * a new one.
 */
public class DorvoRiaManager {
    private static DorvoRiaManager instance = null;
    private static final Object LOCK = new Object();
    /**
     * Stays null until attachConnection; isConnected tests only this field.
     */
    VCardGroupManager vCardManager;
    /**
     * Taken once when the singleton is built; every add, remove and update in this class goes
     * through this store.
     */
    GroupChatDirectory store = NotificationEngine.getInstance().meetingManager();

    private DorvoRiaManager() {
    }

    /**
     * Replaces any stored entry with the same id by this group, now marked "created_nok".
     * deleteGroup can later drop such a group locally without asking the server.
     */
    private void rollbackGroup(NgnDorvoRia group) {
        group.setStatus("created_nok");
        this.store.remove(group.getId());
        this.store.add(group);
    }

    /**
     * Returns false only when no multi-user chat is found for the id; an empty member list still
     * counts as success and sends no invites.
     */
    private boolean inviteToChat(String chatId, List members) {
        MultiUserChat chat = ChatUtils.findMultiUserChat(chatId);
        if (chat == null) {
            return false;
        }
        if (members.size() > 0) {
            ChatStartingTask.inviteMembers(chat, members);
        }
        return true;
    }

    private boolean isConnected() {
        if (this.vCardManager != null) {
            return true;
        }
        ChatUtils.logDebug("COULD NOT CONNECT, mVCARD still not initial...");
        return false;
    }

    /**
     * True when leaving the room through a new ChatSession succeeds; deleteGroup and
     * updateFromMessage use this before they treat a room as gone.
     */
    private boolean isRoomRegistered(String roomId) {
        return new ChatSession(roomId).leaveChat();
    }

    /**
     * The "before sync" figure comes from the snapshot that syncGroups takes before it changes the
     * store, and the "after sync" figure from the store as it is now.
     */
    private void logSyncSizes(List groupsFromServer, List localGroups) {
        ChatUtils.logDebug("SIZE bookmark on server before sync= " + BookmarkManager.getInstance().getBookmarks().size());
        ChatUtils.logDebug("SIZE groups = " + groupsFromServer.size());
        ChatUtils.logDebug("SIZE local data = " + localGroups.size() + " before sync");
        ChatUtils.logDebug("SIZE local data = " + this.store.getAll().size() + " after sync");
    }

    /**
     * Builds a room whose id is the group's id passed through withAltSuffix. Auto-invite is off,
     * so members are invited only after the GroupAction succeeds.
     */
    private void recreateGroup(final NgnDorvoRia group) {
        ChatUtils.logDebug("------------- START RE-CREATE MEETING GROUP-------------");
        String chatId = ChatUtils.withAltSuffix(group.getId());
        final ChatStartingTask chatStarting = new ChatStartingTask(null, chatId);
        chatStarting.silence();
        chatStarting.setAutoInviteMembers(false);
        // Splits the comma list, normalizes each address and drops any that come out empty, so
        // "a,,b" gives two members.
        String[] members = group.getMembers().split(",");
        List listMembers = new ArrayList();
        for (String normalizeAddress : members) {
            String value = ChatUtils.normalizeAddress(normalizeAddress);
            if (!TextUtils.isEmpty(value)) {
                listMembers.add(value);
            }
        }
        chatStarting.setMembers(listMembers);
        chatStarting.setShowDialog(false);
        Bundle extras = new Bundle();
        extras.putBoolean("owner", true);
        chatStarting.setExtras(extras);
        chatStarting.setListener(new ChatStartingTask.ChatStartingListener() {
            @Override
            public void onChatStarted(String chatId, int code) {
                // A non-zero code is the success path here; a zero code rolls the group back.
                if (code != 0) {
                    String reCreatedId = ChatUtils.withAltSuffix(group.getId());
                    ChatRoom chat = ChatEngine.getInstance().getChat(reCreatedId);
                    if (chat != null) {
                        chat.setSubject(group.getName());
                        ChatUtils.logDebug("RECREATED chat ok, now send group VCARD: subj= " + group.getName() + ", group-info: " + group.getInfo());
                        GroupAction groupAction = new GroupAction(0, group);
                        final ChatRoom chatRoom = chat;
                        final ChatStartingTask chatStartingTask = chatStarting;
                        groupAction.setListener(new GroupAction.GroupActionListener() {
                            @Override
                            public void onSuccess() {
                                ChatUtils.logDebug("MEETING GROUP is re-created successfully!");

                                // Invites only after the bookmark/vCard pass, using the member
                                // list set on the task earlier.
                                ChatStartingTask.inviteMembers( chatRoom.getMuc(), chatStartingTask.getMembers());
                            }

                            @Override
                            public void onFailure() {
                                ChatUtils.logDebug("MEETING GROUP not re-created, failed in bookmark/vcard pass");
                            }
                        });
                        groupAction.execute();
                    } else {
                        ChatUtils.logDebug("RECREATED chat fail!!!");
                        DorvoRiaManager.this.rollbackGroup(group);
                    }
                } else {
                    ChatUtils.logDebug("CREATED chat fail!!! Code =" + code);
                    DorvoRiaManager.this.rollbackGroup(group);
                }
                ChatUtils.logDebug("------------- END RE-CREATE MEETING GROUP-------------");
            }
        });
        chatStarting.startTask();
    }

    public static DorvoRiaManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new DorvoRiaManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing when a stored group already has the same name and participant set. The room id
     * adds the current millis to the meeting id, so each attempt gets a distinct room.
     */
    public void createGroup(final MCUMeeting meeting) {
        if (!MeetingGroups.matchesExistingGroup(meeting)) {
            ChatUtils.logDebug("------------- START CREATE MEETING GROUP-------------");
            String chatId = ChatUtils.withAltSuffix(meeting.getId() + "_" + System.currentTimeMillis());
            final ChatStartingTask chatStarting = new ChatStartingTask(null, chatId);
            chatStarting.silence();
            chatStarting.setAutoInviteMembers(false);
            List listMembers = new ArrayList();
            for (MCUMeetingParticipant member : meeting.getParticipants().getData()) {
                listMembers.add(member.getContact());
            }
            // Participants are passed as contacts, and ChatUtils.getContactUserIds turns them into
            // the ids the task uses.
            chatStarting.setMembers(ChatUtils.getContactUserIds(listMembers));
            chatStarting.setShowDialog(false);
            Bundle extras = new Bundle();
            extras.putBoolean("owner", true);
            chatStarting.setExtras(extras);
            chatStarting.setListener(new ChatStartingTask.ChatStartingListener() {
                @Override
                public void onChatStarted(String chatId, int code) {
                    // The group is built from the meeting and then takes the started room's id, so
                    // the stored id matches the chat room rather than the meeting.
                    NgnDorvoRia group = MeetingGroups.fromMeeting(meeting);
                    group.setId(chatId);
                    // Any non-zero code is treated as success. Both failure branches below roll
                    // the group back, so the store keeps a "created_nok" entry for it.
                    if (code != 0) {
                        ChatRoom chat = ChatEngine.getInstance().getChat(chatId);
                        if (chat != null) {
                            chat.setSubject(meeting.getDorvoRiaName());
                            ChatUtils.logDebug("CREATED chat ok, now send group VCARD: subj= " + meeting.getDorvoRiaName() + ", group-info: " + group.getInfo());
                            GroupAction groupAction = new GroupAction(0, group);
                            final ChatRoom chatRoom = chat;
                            final ChatStartingTask chatStartingTask = chatStarting;
                            groupAction.setListener(new GroupAction.GroupActionListener() {
                                @Override
                                public void onSuccess() {
                                    ChatUtils.logDebug("MEETING GROUP is created successfully!");

                                    ChatStartingTask.inviteMembers( chatRoom.getMuc(), chatStartingTask.getMembers());
                                }

                                @Override
                                public void onFailure() {
                                    ChatUtils.logDebug("MEETING GROUP not created, failed in bookmark/vcard pass");
                                }
                            });
                            groupAction.execute();
                        } else {
                            ChatUtils.logDebug("CREATED chat fail!!!");
                            DorvoRiaManager.this.rollbackGroup(group);
                        }
                    } else {
                        ChatUtils.logDebug("CREATED chat fail!!! Code =" + code);
                        DorvoRiaManager.this.rollbackGroup(group);
                    }
                    ChatUtils.logDebug("------------- END CREATE MEETING GROUP-------------");
                }
            });
            chatStarting.startTask();
        }
    }

    /**
     * Returns false without touching the store when no connection is attached. Otherwise the group
     * is stored whether or not the vCard write succeeds, with its status reflecting the result.
     */
    public boolean registerGroup(NgnDorvoRia group) {
        if (!isConnected()) {
            return false;
        }
        group.setStatus("created_ok");
        String add = ChatUtils.withDefaultSuffix(NotificationEngine.getInstance().getUserIdentity());
        String members = group.getMembers();
        Map diff = new HashMap();
        // The diff sent with the vCard has only "added_members", built by
        // ChatUtils.updateGroupMembers from the group's members and the current user's id with the
        // default suffix.
        diff.put("added_members", ChatUtils.updateGroupMembers(members, add, true));
        boolean success = this.vCardManager.storeVCard(group, diff);
        if (success) {
            group.setStatus("created_ok");
        } else {
            group.setStatus("created_nok");
        }
        // Remove and add run under the store's lock, so another thread holding that lock never
        // sees the id missing between the two steps.
        synchronized (this.store) {
            if (this.store.get(group.getId()) != null) {
                this.store.remove(group.getId());
            }
            this.store.add(group);
        }
        return success;
    }

    /**
     * A "created_nok" group has no confirmed server room, so it is only dropped locally. Any other
     * group is removed only if a connection is attached, its status is "created_ok" and leaving
     * its room succeeds.
     */
    public boolean deleteGroup(NgnDorvoRia group) {
        ChatUtils.logDebug("------------- START DELETE MEETING GROUP-------------");
        boolean success;
        if (group.getStatus().equals("created_nok")) {
            this.store.remove(group.getId());
            success = true;
            ChatUtils.logDebug("DELETE MEETING GROUP " + group.getId() + " successful!");
        } else if (!isConnected() || !group.getStatus().equals("created_ok") || !isRoomRegistered(group.getId())) {
            success = false;
        } else {
            this.store.remove(group.getId());
            success = true;
            ChatUtils.logDebug("DELETE MEETING GROUP " + group.getId() + " successful!");
        }
        if (!success) {
            ChatUtils.logDebug("DELETE MEETING GROUP " + group.getId() + " FAILED...");
        }
        ChatUtils.logDebug("------------- END DELETE MEETING GROUP-------------");
        return success;
    }

    /**
     * Resets the vCard manager only when one is attached. The instance field is cleared either
     * way, so getInstance builds a fresh manager with a null vCardManager.
     */
    public void release() {
        if (instance != null) {
            if (isConnected()) {
                this.vCardManager.reset();
            }
            instance = null;
        }
    }

    public List getGroups() {
        return this.store.getAll();
    }

    /**
     * Reads the group from the server through the vCard manager, not from the local store; without
     * a connection it returns null.
     */
    public NgnDorvoRia getGroup(String groupId) {
        if (isConnected()) {
            return this.vCardManager.getDorvoRia(new BookmarkEntry(groupId));
        }
        return null;
    }

    /**
     * Returns true whenever a connection is attached, even if the message led to a deletion. A
     * discarded group is removed locally, and the delete broadcast goes out only if a local copy
     * existed and leaving its room succeeded.
     */
    public boolean updateFromMessage(NgnDorvoRia newGroup) {
        ChatUtils.logDebug("------------- START UPDATE MEETING GROUP FROM MESSAGE-------------");
        boolean ok = false;
        if (isConnected()) {
            ok = true;
            if (MeetingGroups.shouldDiscard(newGroup)) {
                NgnDorvoRia localGroup = this.store.remove(newGroup.getId());
                if (localGroup != null) {
                    if (isRoomRegistered(newGroup.getId())) {
                        MeetingGroups.broadcastDeleted(localGroup);
                        ChatUtils.logDebug("RECEIVE DELETE MEETING GROUP " + newGroup.getId() + " successful!");
                    }
                }
            } else {
                synchronized (this.store) {
                    if (this.store.get(newGroup.getId()) != null) {
                        this.store.update(newGroup);
                        ChatUtils.logDebug("RECEIVE UPDATE MEETING GROUP " + newGroup.getId() + " successful!");
                    } else {
                        this.store.add(newGroup);
                        ChatUtils.logDebug("RECEIVE ADD NEW MEETING GROUP " + newGroup.getId() + " successful!");
                    }
                }
            }
        }
        if (!ok) {
            ChatUtils.logDebug("RECEIVE MEETING GROUP " + newGroup.getId() + " FAILED!");
        }
        ChatUtils.logDebug("------------- END UPDATE MEETING GROUP FROM MESSAGE-------------");
        return ok;
    }

    public void attachConnection(XMPPConnection connection) {
        this.vCardManager = VCardGroupManager.getInstance(connection);
    }

    /**
     * Old members are swapped in for the new ones while the vCard is stored, and restored if that
     * fails. When there are added members but no chat is found to invite them into, the room is
     * recreated and the update still counts as done.
     */
    public boolean updateGroup(NgnDorvoRia newGroup) {
        ChatUtils.logDebug("------------- START UPDATE MEETING GROUP-------------");
        boolean ok = false;
        // A group missing from the store cannot be diffed, so the update fails.
        NgnDorvoRia oldGroup = this.store.get(newGroup.getId());
        if (oldGroup == null) {
            ChatUtils.logDebug("UPDATE MEETING GROUP " + newGroup.getId() + " FAILED...");
            ChatUtils.logDebug("------------- END UPDATE MEETING GROUP-------------");
            return false;
        }
        Map diffMap = MeetingGroups.diffGroups(oldGroup, newGroup);
        // Without a connection, ok stays false and neither the old group nor the store is changed.
        if (isConnected()) {
            String oldMembers = oldGroup.getMembers();
            oldGroup.setMembers(newGroup.getMembers());
            if (this.vCardManager.storeVCard(oldGroup, diffMap)) {
                if (diffMap.containsKey("added_members")) {
                    String members = (String) diffMap.get("added_members");
                    if (inviteToChat(newGroup.getId(), Arrays.asList(members.split(",")))) {
                        ok = true;
                    } else {
                        recreateGroup(newGroup);
                        ok = true;
                    }
                } else {
                    ok = true;
                }
            }
            if (ok) {
                this.store.update(newGroup);
                ChatUtils.logDebug("UPDATE MEETING GROUP " + newGroup.getId() + " successful!");
            } else {
                oldGroup.setMembers(oldMembers);
                ChatUtils.logDebug("UPDATE MEETING GROUP " + newGroup.getId() + " FAILED...");
            }
        }
        ChatUtils.logDebug("------------- END UPDATE MEETING GROUP-------------");
        return ok;
    }

    /**
     * Drops every "created_ok" group and puts in the server list, so groups in any other status,
     * such as "created_nok", stay in the store.
     */
    public synchronized void syncGroups(List groupsFromServer) {
        if (isConnected()) {
            List localGroups = new ArrayList();
            localGroups.addAll(this.store.getAll());
            int count = groupsFromServer.size();
            Iterator it = groupsFromServer.iterator();
            // The scan only logs the first null entry; the list is still added to the store
            // unchanged.
            while (it.hasNext()) {
                if (((NgnDorvoRia) it.next()) == null) {
                    AppLogger.logCrashMessage("NULL in meeting group list, with size=" + groupsFromServer.size() + " items. At " + System.currentTimeMillis());
                    break;
                }
            }
            synchronized (this.store) {
                this.store.removeWithStatus("created_ok");
                if (count > 0) {
                    this.store.addAll(groupsFromServer);
                }
            }
            logSyncSizes(groupsFromServer, localGroups);
            return;
        }
    }
}
