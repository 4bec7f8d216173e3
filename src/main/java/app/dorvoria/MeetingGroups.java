/*
 * Static helpers that convert meeting groups to and from meetings and vCards, and compare or check
 * them. DorvoRiaManager calls diffGroups, shouldDiscard, matchesExistingGroup and fromMeeting.
 * Members are kept as one comma-separated string, and ids are suffixed through ChatUtils before
 * they are compared or sent. The same class sends priority IQs for rooms and broadcasts group
 * deletions.
 */
package app.dorvoria;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ar.ChatUtils;
import app.notification.AppContext;
import app.notification.NotificationEngine;

import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.norlevan.ngn.model.NgnDorvoRia;

public abstract class MeetingGroups {

    private static String DELETE_STATUS = "delete";

    /**
     * Stops at the first stored group with the same name (ignoring case) and member count. Its
     * result is that group's member key compared with the meeting's participant key, so later
     * groups with the same name are never checked.
     */
    public static boolean matchesExistingGroup(MCUMeeting meeting) {
        List list = NotificationEngine.getInstance().meetingManager().getAll();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            NgnDorvoRia g = (NgnDorvoRia) list.get(i);
            if ((meeting.getDorvoRiaName().equalsIgnoreCase(g.getName())) && (meeting.getParticipants().size() == g.getListMembers().size())) {
                return meeting.getParticipants().getKeyFromParticipantIds().equalsIgnoreCase(g.getKeyFromMemberIds());
            }
        }
        return false;
    }

    public static NgnDorvoRia fromMeeting(MCUMeeting meeting) {
        NgnDorvoRia group = new NgnDorvoRia(ChatUtils.withAltSuffix(meeting.getId()));
        group.setCreatedTime(toMillis(meeting.getCreatedTime()));
        Iterator iterator = meeting.getParticipants().getData().iterator();
        // Every member is prefixed with a comma, so the substring below drops the leading one:
        // members a and b become ",a,b" and then "a,b". With no participants, the members string
        // stays empty.
        String mem = "";
        while (iterator.hasNext()) {
            mem = new StringBuilder(mem).append(",").append(ChatUtils.withDefaultSuffix(((MCUMeetingParticipant) iterator.next()).getContact().getUserId())).toString();
        }
        group.setMembers(mem.isEmpty() ? "" : mem.substring(1));
        group.setCreatorId(meeting.getChairmanId());
        group.setName(meeting.getDorvoRiaName());
        return group;
    }

    /**
     * Returns null if creator, members or group_name is missing. A missing or unparsable
     * created_time falls into the catch, because padToMillis or parseLong throws, and the current
     * time is used instead.
     */
    public static NgnDorvoRia fromVCard(VCard vCard) {
        if (vCard.getField("creator") == null || vCard.getField("members") == null || vCard.getField("group_name") == null) {
            return null;
        }
        NgnDorvoRia dorvoRia = new NgnDorvoRia(vCard.getJabberId());
        dorvoRia.setAvatar(vCard.getField("avatar"));
        try {
            dorvoRia.setCreatedTime(Long.parseLong(padToMillis(vCard.getField("created_time"))));
        } catch (Exception e) {
            dorvoRia.setCreatedTime(System.currentTimeMillis());
        }
        dorvoRia.setCreatorId(vCard.getField("creator"));
        dorvoRia.setMembers(vCard.getField("members"));
        dorvoRia.setName(vCard.getField("group_name"));
        String status = vCard.getField("status");
        // An empty status counts as "created_ok", and the misspelled deleted value is mapped to
        // "deleted" so isDeleted recognises it.
        if (TextUtils.isEmpty(status)) {
            status = "created_ok";
        } else if (status.equals("deleteed")) {
            status = "deleted";
        }
        dorvoRia.setStatus(status);
        // A non-empty "users" field takes the place of the "members" value set above.
        if (!TextUtils.isEmpty(vCard.getField("users"))) {
            dorvoRia.setMembers(vCard.getField("users"));
        }
        return dorvoRia;
    }

    /**
     * Keys are present only when something changed: changed_title holds newGroup's name,
     * removed_members lists ids only in oldGroup, added_members lists ids only in newGroup.
     */
    public static Map diffGroups(NgnDorvoRia oldGroup, NgnDorvoRia newGroup) {
        Map diff = new HashMap();
        if (nameChanged(oldGroup, newGroup)) {
            diff.put("changed_title", newGroup.getName());
        }
        // An empty members string splits into one empty id, which is compared like any other.
        String[] localMembers = newGroup.getMembers().split(",");
        String[] remoteMembers = oldGroup.getMembers().split(",");
        List removedMembers = missingFrom(remoteMembers, localMembers);
        List addedMembers = missingFrom(localMembers, remoteMembers);
        if (removedMembers.size() > 0) {
            diff.put("removed_members", joinMembers(removedMembers));
        }
        if (addedMembers.size() > 0) {
            diff.put("added_members", joinMembers(addedMembers));
        }
        return diff;
    }

    private static String joinMembers(List members) {
        return TextUtils.join(",", members);
    }

    /**
     * Keeps, in order and with duplicates, each entry of from that does not exactly equal some
     * entry of other; from [a,b,c] and other [b] give [a,c].
     */
    private static List missingFrom(String[] from, String[] other) {
        List missingItems = new ArrayList();
        for (int i = 0; i < from.length; i++) {
            boolean found = false;
            for (int j = 0; j < other.length; j++) {
                if (from[i].equals(other[j])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                missingItems.add(from[i]);
            }
        }
        return missingItems;
    }

    /**
     * Builds a set-type IQ vCard. Status is written only when non-empty, and the creator id gets
     * the default suffix.
     */
    public static VCard toVCard(NgnDorvoRia group) {
        VCard vCard = new VCard();
        vCard.setType(IQ.Type.set);
        vCard.setJabberId(group.getId());
        vCard.setField("avatar", group.getAvatar());
        vCard.setField("created_time", String.valueOf(group.getCreatedTime()));
        vCard.setField("creator", ChatUtils.withDefaultSuffix(group.getCreatorId()));
        vCard.setField("members", group.getMembers());
        vCard.setField("group_name", group.getName());
        if (!TextUtils.isEmpty(group.getStatus())) {
            vCard.setField("status", group.getStatus());
        }
        return vCard;
    }

    public static boolean nameChanged(NgnDorvoRia oldGroup, NgnDorvoRia group) {
        return !oldGroup.getName().equals(group.getName());
    }

    /**
     * A group is discarded if any required field is empty, its status reads as deleted, or the
     * current user is not among its members.
     */
    public static boolean shouldDiscard(NgnDorvoRia group) {
        return hasMissingFields(group) || isDeleted(group) || isCurrentUserAbsent(group);
    }

    public static boolean isDeleted(NgnDorvoRia group) {
        String status = group.getStatus();
        if (!TextUtils.isEmpty(status)) {
            status = status.toLowerCase();
            return status.equals("deleted") || status.equals(DELETE_STATUS);
        } else {
            return false;
        }
    }

    public static boolean hasMissingFields(NgnDorvoRia group) {
        return TextUtils.isEmpty(group.getId())
                || TextUtils.isEmpty(group.getName())
                || TextUtils.isEmpty(group.getCreatorId())
                || TextUtils.isEmpty(group.getMembers())
                || TextUtils.isEmpty(String.valueOf(group.getCreatedTime()))
                || TextUtils.isEmpty(group.getStatus());
    }

    /**
     * Matches whole comma-separated member ids, so a user id that is part of another member's id
     * does not count as present.
     */
    public static boolean isCurrentUserAbsent(NgnDorvoRia group) {
        String userId = NotificationEngine.getInstance().getUserIdentity();
        String selfContact = ChatUtils.withDefaultSuffix(userId);
        List members = Arrays.asList(group.getMembers().split(","));
        // Either the bare user id or the id with the default suffix counts as present.
        return ( members.contains(userId) || members.contains(selfContact)) == false;
    }

    /**
     * The domain check looks at the whole string, so if any member already contains the domain, no
     * member is suffixed. A single id with no comma is suffixed directly.
     */
    public static String normalizeMembers(String members) {
        if (!members.contains(ChatEngine.getDomain())) {
            if (!members.contains(",")) {
                members = ChatUtils.withDefaultSuffix(members);
            } else {
                String[] list = members.split(",");
                for (int i = 0; i < list.length; i++) {
                    list[i] = ChatUtils.withDefaultSuffix(list[i]);
                }
                members = TextUtils.join(",", list);
            }
        }
        return members;
    }

    /**
     * Sends the group inside a local broadcast with action "NOTIFY_DELETE_MEETING_GROUP"; only
     * receivers in this app get it.
     */
    public static void broadcastDeleted(NgnDorvoRia group) {
        Intent intent = new Intent("NOTIFY_DELETE_MEETING_GROUP");
        intent.putExtra("group", group);
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }

    // Values below 1e12 are taken as seconds and scaled to milliseconds.
    public static long toMillis(long time) {
        // For example, 1700000000 is below the threshold and becomes 1700000000000, while a
        // 13-digit value is left as it is.
        if (((float) time) < 1E12f) {
            time *= 1000;
        }
        return time;
    }

    // Pads a seconds timestamp string to milliseconds.
    public static String padToMillis(String value) {
        // A 10-digit string such as "1700000000" gets "000" and becomes 13 digits; strings of 13
        // or more characters are returned unchanged.
        if (value.length() < 13) {
            value = new StringBuilder(value).append("000").toString();
        }
        return value;
    }

    /**
     * Sends the IQ to the user's own suffixed id for the room id with the alt suffix. The group's
     * priority is sent only for a public room; otherwise "0" is sent.
     */
    private static void sendPriorityIq(NgnDorvoRia group, boolean publicRoom) {
        PriorityIq req = new PriorityIq();
        req.setTo(ChatUtils.withDefaultSuffix(NotificationEngine.getInstance().getUserIdentity()));
        req.setPriorityUpdate(ChatUtils.withAltSuffix(group.getId()), publicRoom ? String.valueOf(group.getPriority()) : "0");

        Log.e("bm","SEND IQ: "+group.getId()+", priority = "+(publicRoom ? String.valueOf(group.getPriority()) : "0"));

        IMService.sendPacket(req);
    }

    /**
     * Private groups always get priority "0". The public group is sent last, with its own
     * priority, and only when publicRoom is true; otherwise publicGroup is not used.
     */
    public static void sendPriorityUpdates(boolean publicRoom, NgnDorvoRia publicGroup, List privateGroups) {
        Iterator iterator;
        NgnDorvoRia item;
        if (publicRoom) {
            iterator = privateGroups.iterator();
            while (iterator.hasNext()) {
                item = (NgnDorvoRia) iterator.next();
                sendPriorityIq(item, false);
            }
            sendPriorityIq(publicGroup, true);
            return;
        }
        iterator = privateGroups.iterator();
        while (iterator.hasNext()) {
            item = (NgnDorvoRia) iterator.next();
            sendPriorityIq(item, false);
        }
    }
}
