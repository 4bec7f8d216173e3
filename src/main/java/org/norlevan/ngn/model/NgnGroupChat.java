/*
 * Holds one serializable group chat or meeting room: its identity, creator and current admin, its
 * members as a comma-separated id string, and a chat permission code that also records whether
 * chat is allowed in the waiting room. Member ids are resolved into contacts through the session's
 * contact service and cached in listMembers, which is sorted by display name when the names are
 * joined. The permission setters keep the waiting-room flag or the chat level intact across
 * changes, and they notify an optional listener unless told not to report.
 */
package org.norlevan.ngn.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.norlevan.ngn.utils.AppLog;
import app.engine.SessionManager;

public class NgnGroupChat implements Serializable {


    private static final long serialVersionUID = 1L;

    private String avatar;
    private long createdTime;
    private String creatorId;
    private String id;
    /**
     * Comma-separated member ids. Entries containing "@" are cut to the text before their last "@"
     * when resolved.
     */
    private String members;
    /**
     * Cache of resolved contacts. getListMembers replaces it on every call, getStringContact fills
     * it only when it is null, and sortAlphabetical reorders it in place.
     */
    private List<NgnContact> listMembers;

    private String name = "";
    private String status;
    private long priority;
    private int mode = 0;
    private long endMeetingTime = 0L;

    /**
     * Values below 10 (except -1) allow chat in the waiting room:
     * 0:  mute all
     * 1:  host chat only
     * 2:  group chat
     * 3:  all chat
     * Without chat in the waiting room:
     * -1: mute all
     * 10: host chat only
     * 20: group chat
     * 30: all chat
     */
    private int roomPermission = 3;

    /**
     * When null, permission changes are applied without any notification.
     */
    private OnRoomPermissionListener onRoomPermissionListener;
    private String receiverId = "";
    public interface OnRoomPermissionListener {
        void onRoomPermissionChanged(int permission, boolean allowChat);
        void onWaitingRoomPermissionChanged(int waitingRoomPermission, boolean isWaitingAllowChat);
    }

    /**
     * Starts empty and is overwritten whenever setCreatorId runs.
     */
    private String currentAdmin = "";

    public NgnGroupChat() {
    }

    public NgnGroupChat(String id){
        super();
        setId(id);
    }

    public static String parseName(String remoteParty) {
        if(remoteParty == null) return null;

        int idx = remoteParty.lastIndexOf("@");
        String name;
        if(idx <= 0)
            name = "";
        else
            name = remoteParty.substring(0, idx);

        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getCurrentAdmin() {
        return currentAdmin;
    }

    public long getEndMeetingTime() {
        return endMeetingTime;
    }

    public String getId() {
        return id;
    }

    public String getInfo() {
        return "[" + id
                + ", " + name + "] " + creatorId + ", " + createdTime
                + ", status:" + status + ", pri:" + priority + ", members: " + members
                + ", member size: " + (listMembers == null ? "null-members" : listMembers.size())
        + ", mode: " + mode
        + ", endMeetingTime: " + endMeetingTime;
    }

    /**
     * Splits members and queries the contact service on every call, replacing the cache. members
     * must be set first, because it is split directly.
     */
    public List<NgnContact> getListMembers() {
        String[] membersArr = getMembers().split(",");

        List<String> listMembStr = new ArrayList<>();
        for (String s : membersArr) {
            if (s.contains("@")) {
                listMembStr.add(parseName(s));
            } else {
                listMembStr.add(s);
            }
        }

        // The result is wrapped in a new ArrayList so that sortAlphabetical can sort the cached
        // list in place.
        listMembers = new ArrayList<>(SessionManager.getInstance().getContactService().getContactsByUserIds(listMembStr));
        return listMembers;
    }

    public String getMembers() {
        return members;
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public long getPriority() {
        return priority;
    }

    public String getReceiverId() {
        return receiverId;
    }

    /**
     * Strips the waiting-room flag and returns the plain 0 to 3 chat level. For example, 20 gives
     * 2, -1 gives 0, and 3 stays 3.
     */
    public int getRoomPermission() {
        int permission;

        if (!isAllowChatInWaitingRoom()) {
            if (roomPermission == -1) {
                permission = 0;
            } else {
                permission = roomPermission / 10;
            }
        } else {
            permission = roomPermission;
        }
        return permission;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Resolves members only when no cache exists, then sorts the cache and joins display names
     * with no separator. For example, "Ann" and "bob" give "Annbob".
     */
    public String getStringContact() {
        if (listMembers == null) {
            String[] membersArr = getMembers().split(",");

            List<String> listMembStr = new ArrayList<>();
            for (String s : membersArr) {
                if (s.contains("@")) {
                    listMembStr.add(parseName(s));
                } else {
                    listMembStr.add(s);
                }
            }

            listMembers = new ArrayList<>(SessionManager.getInstance().getContactService().getContactsByUserIds(listMembStr));
        }

        StringBuilder kq = new StringBuilder();
        // This sort reorders listMembers itself, so later reads of the cache see the sorted order.
        sortAlphabetical();
        for (NgnContact contactRooms : listMembers) {
            kq.append(contactRooms.getDisplayName());
        }
        return kq.toString();
    }

    /**
     * Each level check accepts both encodings of the same level, for example 3 with waiting-room
     * chat and 30 without it.
     */
    public boolean isAllowChatAll() {
        return roomPermission == 3 || roomPermission == 30;
    }

    /**
     * True for 0 to 3 and false for -1 and for 10 or more. Any other negative value would also
     * count as true.
     */
    public boolean isAllowChatInWaitingRoom() {
        return roomPermission != -1 && roomPermission < 10;
    }

    public boolean isChatGroupOnly() {
        return roomPermission == 2 || roomPermission == 20;
    }

    public boolean isChatHostOnly() {
        return roomPermission == 1 || roomPermission == 10;
    }

    public boolean isMuteChat() {
        return roomPermission == 0 || roomPermission == -1;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Also resets currentAdmin to the creator, so a different admin must be set after this call.
     */
    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
        setCurrentAdmin(creatorId);
    }

    public void setCurrentAdmin(String currentAdmin) {
        this.currentAdmin = currentAdmin;
    }

    public void setEndMeetingTime(long endMeetingTime) {
        this.endMeetingTime = endMeetingTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setListMembers(List<NgnContact> listMembers) {
        this.listMembers = listMembers;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnRoomPermissionListener(OnRoomPermissionListener onRoomPermissionListener) {
        this.onRoomPermissionListener = onRoomPermissionListener;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    /**
     * Always reports the change to the listener.
     */
    public void setRoomPermission(int roomPermission) {
        setRoomPermission(roomPermission, true);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setWaitingRoomPermission(boolean allowChat) {
        setWaitingRoomPermission(allowChat, true);
    }

    /**
     * Changes only the waiting-room flag and keeps the chat level. Allowing chat turns 20 into 2
     * and -1 into 0. Disallowing it turns 2 into 20 and 0 into -1. Values already in the target
     * form stay unchanged.
     */
    public void setWaitingRoomPermission(boolean allowChat, boolean isNeedReport) {
        AppLog.log("NgnGroupChat @setRoomPermission roomPermission = " + roomPermission
                + " allow ? " + allowChat);
        if (allowChat) {
            if (roomPermission >= 10) {
                roomPermission = roomPermission / 10;
            } else if (roomPermission == -1) {
                roomPermission = 0;
            }
        } else {
            if (roomPermission > 0 && roomPermission < 10) {
                roomPermission = roomPermission * 10;
            } else if (roomPermission == 0) {
                roomPermission = -1;
            }
        }

        if (onRoomPermissionListener != null && isNeedReport) {
            // The listener receives the normalized 0 to 3 level, not the stored code.
            onRoomPermissionListener.onWaitingRoomPermissionChanged(getRoomPermission(), isAllowChatInWaitingRoom());
        }
    }

    /**
     * Sorts the cached contacts in place by case-insensitive display name. listMembers must
     * already be loaded. Collections.sort is stable, so contacts with equal names keep their
     * order.
     */
    public void sortAlphabetical() {
        Collections.sort(listMembers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDisplayName((NgnContact) o1, (NgnContact) o2);
            }

            public int compareByDisplayName(NgnContact n1, NgnContact n2) {
                int tp = n1.getDisplayName().compareToIgnoreCase(n2.getDisplayName());
                // Equal names yield 0, so contacts with the same name are reported as equal and
                // keep their relative order in the stable sort.
                if (tp == 0) return 0;
                return tp;
            }
        });
    }

    /**
     * Takes a 0 to 3 level and keeps the current waiting-room mode. If the waiting room currently
     * allows chat, the value is stored as given; otherwise it is multiplied by 10, with 0 mapped
     * to -1. For example, current 20 with new level 1 stores 10, and current 2 with new level 1
     * stores 1.
     */
    public void setRoomPermission(int roomPermission, boolean isNeedReport) {
        AppLog.log("NgnGroupChat @setRoomPermission roomPermission = " + this.roomPermission
                + " newPermission = " + roomPermission);
        if (this.roomPermission < 10 && this.roomPermission != -1) {
            this.roomPermission = roomPermission;
        } else {
            if (roomPermission != 0) {
                this.roomPermission = roomPermission * 10;
            } else {
                this.roomPermission = -1;
            }
        }

        if (onRoomPermissionListener != null && isNeedReport) {
            // The listener receives the level as passed in, not the encoded value stored above.
            onRoomPermissionListener.onRoomPermissionChanged(roomPermission, isAllowChatInWaitingRoom());
        }
    }

}
