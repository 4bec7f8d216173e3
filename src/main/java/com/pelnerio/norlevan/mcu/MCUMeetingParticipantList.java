/*
 * Keeps one meeting's participants in data and their user ids in idSet, two lists that the add,
 * remove and sort methods update together. An index found in idSet therefore points at the same
 * participant in data. Existence and position lookups go through idSet, while
 * getParticipantByNorlevanId scans data case-insensitively. Bulk methods change record and
 * screen-share permission on joined participants, option codes are parsed from setting strings,
 * and notifyDataChanged forwards a Bundle to Observable observers.
 */
package com.pelnerio.norlevan.mcu;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnerio.norlevan.screen.ScreenGroupCall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;

public class MCUMeetingParticipantList extends Observable implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Creation time in milliseconds as a string, used only to tag log lines. Only the no-argument
     * constructor sets it.
     */
    private String lid;
    private List<MCUMeetingParticipant> data;
    /**
     * Must stay index-aligned with data, because removeParticipantByNorlevanId takes a position
     * here and removes that same position from data.
     */
    private List<String> idSet;

    // 1 = all, 2 = any, 0 = admins only
    private int currentRecordSetting = 1;
    private int currentScreenshareSetting = 1;

    public MCUMeetingParticipantList() {
        data = new ArrayList<>();
        idSet = new ArrayList<>();
        lid = String.valueOf(System.currentTimeMillis());
        ScreenGroupCall.debugLog("MCUP-LIST create new list at lid = " + lid);
    }

    public MCUMeetingParticipantList(List<MCUMeetingParticipant> receivers) {
        this(receivers, 0);
    }

    /**
     * Uses the given list itself as data and overwrites every participant's role with the one
     * mapped from currentAccountRoleId. The one-argument form passes 0, which gives NewViewer
     * under the new role system and Normal otherwise.
     */
    public MCUMeetingParticipantList(List<MCUMeetingParticipant> receivers, int currentAccountRoleId) {
        this.data = receivers;
        this.idSet = new ArrayList<>();
        for (MCUMeetingParticipant mcuMeetingParticipant : receivers) {
            idSet.add(mcuMeetingParticipant.getContact().getUserId());
            mcuMeetingParticipant.setRole(MCUMeetingParticipant.Role.getRoleFromCode(currentAccountRoleId));
        }
    }

    /**
     * Sorts data in place by user id, ignoring case, and rebuilds idSet in the same order so its
     * indexes still match data. The ids are joined with no separator; for example "b","a"
     * gives "ab".
     */
    public String getKeyFromParticipantIds() {
        Collections.sort(data, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByUserId((MCUMeetingParticipant) lhs, (MCUMeetingParticipant) rhs);
            }

            public int compareByUserId(MCUMeetingParticipant lhs, MCUMeetingParticipant rhs) {
                // compareToIgnoreCase treats ids that differ only in case as equal.
                // Collections.sort is stable, so such participants keep their previous relative
                // order.
                return lhs.getContact().getUserId().compareToIgnoreCase(rhs.getContact().getUserId());
            }
        });
        StringBuilder sb = new StringBuilder();
        idSet.clear();
        for (MCUMeetingParticipant mcuMeetingParticipant : data) {
            sb.append(mcuMeetingParticipant.getContact().getUserId());
            idSet.add(mcuMeetingParticipant.getContact().getUserId());
        }
        return sb.toString();
    }

    /**
     * Locks on the current data list, the same monitor the two remove methods use. setData swaps
     * the list, so the monitor changes with it. Participants who have not joined keep their flag.
     */
    public void setScreenShareAllParticipants(boolean allowed) {
        synchronized (data) {
            for (MCUMeetingParticipant participant : data) {
                if (participant.isJoined()) {
                    participant.setAllowScreenShare(allowed);
                }
            }
        }
    }

    public void setRecordAllParticipants(boolean allowed) {
        synchronized (data) {
        for (MCUMeetingParticipant participant : data) {
            if (participant.isJoined()) {
                participant.setAllowRecord(allowed);
            }
        }}
    }

    /**
     * Acts only on joined participants outside the chairman group and only where the flag differs.
     * The three methods below follow the same rule for the other flag and direction.
     */
    public void setAllNormalParticipantsCanNotRecord() {
        for (MCUMeetingParticipant participant : data) {
            if (participant.isJoined() && !participant.isInChairmanGroup() && participant.isAllowRecord()) {
                participant.setAllowRecord(false);
            }
        }
    }

    public void setAllNormalParticipantsCanNotScreemShare() {
        for (MCUMeetingParticipant participant : data) {
            if (participant.isJoined() && !participant.isInChairmanGroup() && participant.isAllowScreenShare()) {
                participant.setAllowScreenShare(false);
            }
        }
    }

    public void setAllNormalParticipantsCanRecord() {
        for (MCUMeetingParticipant participant : data) {
            if (participant.isJoined() && !participant.isInChairmanGroup() && !participant.isAllowRecord()) {
                participant.setAllowRecord(true);
            }
        }
    }

    public void setAllNormalParticipantsCanScreemShare() {
        for (MCUMeetingParticipant participant : data) {
            if (participant.isJoined() && !participant.isInChairmanGroup() && !participant.isAllowScreenShare()) {
                participant.setAllowScreenShare(true);
            }
        }
    }

    /**
     * Null or empty counts as "all". An unrecognised string such as "none" leaves the previous
     * value in place.
     */
    public void setCurrentScreenshareSetting(String settingStr) {
        if (TextUtils.isEmpty(settingStr) || "all".equals(settingStr)) {
            currentScreenshareSetting = 1;
        } else if ("any".equals(settingStr)) {
            currentScreenshareSetting = 2;
        } else if ("admins".equals(settingStr)) {
            currentScreenshareSetting = 0;
        }
    }

    public int getCurrentScreenshareOption() {
        return currentScreenshareSetting;
    }

    /**
     * Stores the code unchecked, so values other than 0, 1 and 2 can be set through this overload.
     */
    public void setCurrentScreenshareSetting(int currentScreenshareSetting) {
        this.currentScreenshareSetting = currentScreenshareSetting;
    }

    public int getCurrentRecordOption() {
        return currentRecordSetting;
    }

    public void setCurrentRecordSetting(String recordSetting) {
        if (TextUtils.isEmpty(recordSetting) || "all".equals(recordSetting)) {
            currentRecordSetting = 1;
        } else if ("any".equals(recordSetting)) {
            currentRecordSetting = 2;
        } else if ("admins".equals(recordSetting)) {
            currentRecordSetting = 0;
        }
    }

    public void setCurrentRecordSetting(int currentRecordSetting) {
        this.currentRecordSetting = currentRecordSetting;
    }


    /**
     * Counts joined participants only; invited and waiting ones are excluded.
     */
    public int countOnlineParticipants() {
        int count = 0;
        for (MCUMeetingParticipant participant : data) {
            if (participant.isJoined()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Strict greater-than keeps the earliest of equal volumes: levels 3, 5, 5 in list order return
     * the second participant. Returns null when nobody is speaking, which also skips participants
     * whose microphone is off but who have leftover volume.
     */
    public MCUMeetingParticipant findParticipantHighestVolume() {
        MCUMeetingParticipant leader = null;
        for (MCUMeetingParticipant speaker : data) {
            if (speaker.isSpeaking() && (leader == null || speaker.getMicroVolume() > leader.getMicroVolume())) {
                leader = speaker;
            }
        }
        return leader;
    }

    /**
     * Every id is preceded by a comma and a space, so ids a and b give "Participant:, a, b".
     */
    public String print() {
        StringBuilder sb = new StringBuilder();
        sb.append("Participant:");
        for (MCUMeetingParticipant person : data) {
            sb.append(", " + person.getContact().getUserId());
        }
        return sb.toString();
    }


    /**
     * Returns a new list on each call, so adding to or removing from it leaves data untouched,
     * though the participant objects are shared.
     */
    public List<MCUMeetingParticipant> getOnlineParticipants() {
        List<MCUMeetingParticipant> onlineList = new ArrayList<>();
        for (MCUMeetingParticipant participant : data) {
            if (participant.isJoined()) {
                onlineList.add(participant);
            }
        }
        return onlineList;
    }

    /**
     * Returns the live list, so adding or removing through it changes data without updating idSet.
     */
    public List<MCUMeetingParticipant> getData() {
        return data;
    }

    /**
     * Matches ids case-insensitively, unlike isParticipantExisted and getParticipantIndex, which
     * compare exactly through idSet. A null uid matches nothing and yields null.
     */
    public MCUMeetingParticipant getParticipantByNorlevanId(String uid) {
        for (MCUMeetingParticipant p : data) {
            if (p.getContact().getUserId().equalsIgnoreCase(uid)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Appends without the duplicate check that addParticipant makes. Appending ids in the same
     * order keeps both lists aligned.
     */
    public void addAll(Collection<MCUMeetingParticipant> newList) {
        data.addAll(newList);
        for (MCUMeetingParticipant mcuMeetingParticipant: newList) {
            idSet.add(mcuMeetingParticipant.getContact().getUserId());
        }
        ScreenGroupCall.debugLog("MCUP-LIST " + lid + " @addAll new size = " + data.size() + ", idset = " + idSet.size() + ", append-size = " + newList.size());
    }

    /**
     * Replaces the list reference rather than its contents and rebuilds idSet from scratch in the
     * same order.
     */
    public void setData(List<MCUMeetingParticipant> data) {
        this.data = data;
        this.idSet = new ArrayList<>();
        for (MCUMeetingParticipant mcuMeetingParticipant: data) {
            idSet.add(mcuMeetingParticipant.getContact().getUserId());
        }
        ScreenGroupCall.debugLog("MCUP-LIST " + lid + " @setData size = " + data.size());
    }

    /**
     * Returns false for null or for an id already in idSet. Otherwise it inserts at index 0 in
     * both lists so positions stay aligned.
     */
    public boolean addParticipantTop(MCUMeetingParticipant chatMemberBelow) {
        if (chatMemberBelow == null || isParticipantExisted(chatMemberBelow.getContact().getUserId())) {
            ScreenGroupCall.debugLog("MCUP-LIST " + lid + " @addParticipant but return because EXISTED BEFORE, null target ? " + (chatMemberBelow == null) + " old size = " + data.size() + ", idSet size = " + idSet.size());
            return false;
        }
        ScreenGroupCall.debugLog("MCUP-LIST " + lid + " @addParticipantTOP > " + chatMemberBelow.getContact().getUserId() + " old size = " + data.size() + ", idSet size = " + idSet.size());

        idSet.add(0, chatMemberBelow.getContact().getUserId());
        data.add(0, chatMemberBelow);
        return true;
    }
    /**
     * Same checks as addParticipantTop, but appends at the end of both lists.
     */
    public boolean addParticipant(MCUMeetingParticipant chatMemberBelow) {
        if (chatMemberBelow == null || isParticipantExisted(chatMemberBelow.getContact().getUserId())) {
            ScreenGroupCall.debugLog("MCUP-LIST " + lid + " @addParticipant but return because EXISTED BEFORE, null target ? " + (chatMemberBelow == null) + " old size = " + data.size() + ", idSet size = " + idSet.size());
            return false;
        }
        ScreenGroupCall.debugLog("MCUP-LIST " + lid + " @addParticipant > " + chatMemberBelow.getContact().getUserId() + " old size = " + data.size() + ", idSet size = " + idSet.size());
        idSet.add(chatMemberBelow.getContact().getUserId());
        return data.add(chatMemberBelow);
    }

    public boolean isParticipantExisted(String mid) {
        return idSet.contains(mid);
    }

    public int getParticipantIndex(String uid) {
        return idSet.indexOf(uid);
    }

    /**
     * An index outside 0 to size minus 1 returns null without changing anything. The idSet entry
     * is removed only if idSet is long enough to hold that index.
     */
    public MCUMeetingParticipant removeParticipantAtIndex(int index) {
        synchronized (data) {if (index < data.size() && index >= 0) {
            if (index < idSet.size()) {
                idSet.remove(index);
            }
            return data.remove(index);
        }
        return null;}
    }

    public int size() {
        return data.size();
    }

    /**
     * Returns null for a null, empty or unknown id. idSet.remove(Object) drops the first equal id,
     * which is the same position indexOf returned. So with ids a, b, c, removing "b" clears
     * position 1 from both lists.
     */
    public MCUMeetingParticipant removeParticipantByNorlevanId(String norlevanId) {
        synchronized (data) {
        if (norlevanId == null || norlevanId.length() == 0) return null;
        if (!isParticipantExisted(norlevanId)) return null;
        int idDeletePos = getParticipantIndex(norlevanId);
        if (idDeletePos == -1) return null;
        idSet.remove(norlevanId);
        return data.remove(idDeletePos);
        }
    }

    /**
     * setChanged must come first, because Observable.notifyObservers does nothing unless the
     * changed flag is set.
     */
    public void notifyDataChanged(Bundle bundles) {
        setChanged();
        notifyObservers(bundles);
    }

    /**
     * Keeps every participant in the list but marks each as invited. Through setStatus this also
     * puts their camera and microphone at off by chairman, and no list notification is sent.
     */
    public void reset() {
        ScreenGroupCall.debugLog("MCUP-LIST " + lid + " @reset");
        for (MCUMeetingParticipant p : data) {
            p.setStatus(MCUMeetingParticipant.PRESENCE_INVITED);
        }
    }

}
