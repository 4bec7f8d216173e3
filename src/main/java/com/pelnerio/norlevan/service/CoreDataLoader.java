/*
 * Keeps in-memory copies of call history, messages and meeting lists, and tells observers through
 * java.util.Observable whenever one is reloaded or edited. Each notification is a Bundle whose
 * "type" is "call", "message" or "meeting" and whose int "code" is the loading mode or
 * ACTION_MODIFY. loadInBackground fills calls and messages on a worker thread and then subscribes
 * to ImHistoryManager, so later message changes re-notify through update. The meeting loaders
 * fetch from MeetingApi and replace the cached lists only for page index 0. addMeeting and
 * moveMeetingToHistory first drop any cached copy with the same id, then insert the meeting at the
 * head of the list its status selects.
 */
package com.pelnerio.norlevan.service;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;

import app.conference.CallSessionHandler;
import app.meeting.api.MeetingApi;
import app.notification.NotificationEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;

public class CoreDataLoader extends Observable implements Observer {
    private List<NgnHistoryEvent> callHistory;
    private List messages;
    /**
     * Set only by loadHistoryMeetings: -1 until a response is read, 0 when rec_total is missing.
     */
    private int totalRecords;
    /**
     * Copied from MeetingApi.totalRecordCount after every loadAllTypeMeetings fetch, including
     * failed ones.
     */
    private int loadedIndex;

    public static void log(String s) {
        AppLog.write("CoreData " + s);
    }

    /**
     * Every list starts empty, so getters, counts and lookups work before any load has run.
     */
    public CoreDataLoader() {
        ongoingMeetings = new ArrayList();
        incomingMeetings = new ArrayList();
        callHistory = new ArrayList();
        messages = new ArrayList();
        historyMeetings = new ArrayList();
        otherMeetings = new ArrayList();
        log("CoreDataLoader constructor");
        totalRecords = -1;
        loadedIndex = 0;
    }

    /**
     * Observers get these two notifications (code 0) on the worker thread, not the caller's.
     * Registration with ImHistoryManager comes after loadMessages, so message changes are only
     * forwarded once the initial list is cached.
     */
    public void loadInBackground() {
        new Thread() {
            @Override
            public void run() {
                loadCallHistory(false, 0);
                loadMessages(false, 0);
                ImHistoryManager.getInstance().addObserver(CoreDataLoader.this);
            }
        }.start();
    }

    /**
     * With keepCurrent true the cached list is returned without a reload or notification. With
     * false the list is rebuilt and observers get code 1.
     */
    public List getCallHistory(boolean keepCurrent) {
        return loadCallHistory(keepCurrent, 1);
    }

    /**
     * data must be a Bundle or the cast throws. Only seen/unseen types or an "add"/"delete" key
     * lead to a "message" notification with code 2; every other bundle is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ImHistoryManager) {
            Bundle bundle = (Bundle) data;
            String type = bundle.getString("type");
            if (type != null && (type.equals("unseen") || type.equals("seen")) ||
                    bundle.containsKey("add") ||
                    bundle.containsKey("delete")) {
                if (bundle.containsKey("add")) {
                    NgnHistorySMSEvent e = (NgnHistorySMSEvent) bundle.getSerializable("add");
                    AvCallSession session = CallSessionHandler.getActiveSession();
                    if (session != null) {
                        session.hasMeetingId();
                    }
                }
                notifyMessagesChanged();
            }
        }
    }


    /**
     * Fetches one page of ended meetings, keeps History and Cancelled ones newest first, and
     * returns them under the History code. Returns null when the fetch yields nothing or parsing
     * throws. With keepCurrent true it returns an empty map without fetching or notifying.
     */
    public Map loadHistoryMeetings(boolean keepCurrent, int dataLoadingMode, int index) {
        Map allMeetings = new TreeMap();
        boolean added = false;

        if (!keepCurrent) {
            JSONObject jsonData = MeetingApi.getEndedMeetings(index);
            if (jsonData != null) {
                Map meetingLists = new TreeMap();
                List<MCUMeeting> history = new ArrayList<>();
                try {
                    JSONArray meetingJsonObjects = jsonData.getJSONArray("meetings");
                    try {
                        // rec_total is read as a string and parsed, so "37" gives 37. A missing
                        // key falls back to optInt's 0. A non-numeric string throws
                        // NumberFormatException, which skips to the outer catch.
                        String strRecTotal = jsonData.getString("rec_total");
                        totalRecords = Integer.parseInt(strRecTotal);
                    } catch (JSONException e) {
                        log("parse error:" + e.toString());
                        totalRecords = jsonData.optInt("rec_total", 0);
                    }

                    for (int i = 0; i < meetingJsonObjects.length(); i++) {
                        MCUMeeting mcuMeeting = MeetingApi.parseMeeting(meetingJsonObjects.getJSONObject(i));
                        // Cancelled meetings are kept alongside History ones and filed under the
                        // History code below; every other status is dropped.
                        if (mcuMeeting.getStatus() == MCUMeeting.Status.History || mcuMeeting.getStatus() == MCUMeeting.Status.Cancelled)
                            history.add(mcuMeeting);
                    }
                    // The comparator swaps its arguments, so later dates sort first: with dates 10
                    // and 20, compare(10, 20) is 20.compareTo(10) > 0, placing 20 ahead of 10.
                    if (history.size() > 0)
                        Collections.sort(history, new Comparator<MCUMeeting>() {
                            public int compareByDateDescending(MCUMeeting leftMeeting, MCUMeeting rightMeeting) {
                                return rightMeeting.getDate().compareTo(leftMeeting.getDate());
                            }

                            @Override
                            public int compare(MCUMeeting o1, MCUMeeting o2) {
                                return compareByDateDescending(o1, o2);
                            }
                        });
                    meetingLists.put(MCUMeeting.Status.History.getCode(), history);
                    added = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when parsing threw. Meetings parsed before the failure still reach
                // historyMeetings, while the returned map stays empty and the call returns null.
                allMeetings.putAll(meetingLists);
                synchronized (historyMeetings) {
                    // Page 0 replaces the cache with this page's list; later pages append only
                    // when they found something, so an empty later page leaves it unchanged.
                    if (index == 0) {
                        historyMeetings = history;
                    } else if (history.size() > 0)
                        historyMeetings.addAll(history);
                }
            }
            // Fires for every fetch, failed ones included, so observers refresh even when nothing
            // changed.
            Bundle data = new Bundle();
            data.putString("type", "meeting");
            data.putInt("code", dataLoadingMode);

            CoreDataLoader.this.notifyListeners(data);
            if (!added)
                return null;
        }
        return allMeetings;
    }

    /**
     * loadingMode is passed on as the page index, and the notification code is always
     * ACTION_UPDATE. Types 0 and 1 give incoming plus ongoing, 2 gives history, and any other
     * value gives every type. For example, (false, 20, 2) fetches ended meetings with index 20 and
     * notifies with code 1.
     */
    public Map loadMeetingsByType(boolean keepCurrent, int loadingMode, int type) {
        if (type == 0 || type == 1) {
            return loadScheduleMeetings(keepCurrent, CoreDataLoader.this.ACTION_UPDATE, loadingMode);

        } else if (type == 2) {
            return loadHistoryMeetings(keepCurrent, CoreDataLoader.this.ACTION_UPDATE, loadingMode);
        }
        return loadAllTypeMeetings(keepCurrent, CoreDataLoader.this.ACTION_UPDATE, loadingMode);
    }


    /**
     * Only page 0 changes the cached lists; later pages are only returned. A null fetch is treated
     * as empty, so page 0 then clears history, incoming and ongoing, and the method returns null.
     */
    private Map loadAllTypeMeetings(boolean keepCurrent, int dataLoadingMode, int initIndex) {
        Map allMeetings = new TreeMap();
        boolean added = false;

        if (!keepCurrent) {
            Map meetingLists = MeetingApi.getGroupedMeetings(initIndex);
            loadedIndex = MeetingApi.totalRecordCount;
            if (meetingLists != null)
                added = true;
            else
                meetingLists = new TreeMap();
            allMeetings.putAll(meetingLists);

            List<MCUMeeting> history;
            List<MCUMeeting> incoming;
            List<MCUMeeting> ongoing;

            synchronized (historyMeetings) {
                if (initIndex == 0 && meetingLists.containsKey((MCUMeeting.Status.History.getCode()))) {
                    // allMeetings already holds this entry, so remove only affects meetingLists
                    // and the returned map still carries history. The cache and the returned map
                    // share the same list objects, so later addMeeting edits show in the caller's
                    // map.
                    history = (List<MCUMeeting>) meetingLists.remove(MCUMeeting.Status.History.getCode());
                    historyMeetings = history;
                } else if (initIndex == 0 && !meetingLists.containsKey(MCUMeeting.Status.History.getCode()))
                    historyMeetings.clear();
            }
            synchronized (incomingMeetings) {
                if (initIndex == 0 && meetingLists.containsKey((MCUMeeting.Status.Incoming.getCode()))) {
                    incoming = (List<MCUMeeting>) meetingLists.get(MCUMeeting.Status.Incoming.getCode());
                    incomingMeetings = incoming;
                } else if (initIndex == 0 && !meetingLists.containsKey(MCUMeeting.Status.Incoming.getCode()))
                    incomingMeetings.clear();
                log("loadAllTypeMeetings > size = " + incomingMeetings.size() + ", idx = " + initIndex + ", contain ? " + meetingLists.containsKey(MCUMeeting.Status.Incoming.getCode()));
            }
            synchronized (ongoingMeetings) {
                if (initIndex == 0 && meetingLists.containsKey((MCUMeeting.Status.Ongoing.getCode()))) {
                    ongoing = (List<MCUMeeting>) meetingLists.get(MCUMeeting.Status.Ongoing.getCode());
                    ongoingMeetings = ongoing;
                } else if (initIndex == 0 && !meetingLists.containsKey(MCUMeeting.Status.Ongoing.getCode()))
                    ongoingMeetings.clear();
                log("loadAllTypeMeetings > size = " + ongoingMeetings.size() + ", idx = " + initIndex + ", contain ? " + meetingLists.containsKey(MCUMeeting.Status.Ongoing.getCode()));
            }
            Bundle data = new Bundle();
            data.putString("type", "meeting");
            data.putInt("code", dataLoadingMode);
            notifyListeners(data);
            if (!added)
                return null;
        }
        return allMeetings;
    }

    /**
     * Same page-0 rule as loadAllTypeMeetings, but only incoming and ongoing are touched. It
     * returns the fetched map itself, null when the fetch failed, or an empty map when keepCurrent
     * is true.
     */
    private Map loadScheduleMeetings(boolean keepCurrent, int dataLoadingMode, int initIndex) {
        Map meetingLists = new TreeMap();
        boolean added = false;

        if (!keepCurrent) {
            meetingLists = MeetingApi.getRecentMeetings(initIndex);
            if (meetingLists != null)
                added = true;
            else
                meetingLists = new TreeMap();

            List<MCUMeeting> incoming;
            List<MCUMeeting> ongoing;

            synchronized (incomingMeetings) {
                if (initIndex == 0 && meetingLists.containsKey((MCUMeeting.Status.Incoming.getCode()))) {
                    incoming = (List<MCUMeeting>) meetingLists.get(MCUMeeting.Status.Incoming.getCode());
                    incomingMeetings = incoming;
                } else if (initIndex == 0 && !meetingLists.containsKey(MCUMeeting.Status.Incoming.getCode())) {
                    incomingMeetings.clear();
                }
                log("loadScheduleMeetings > size = " + incomingMeetings.size() + ", idx = " + initIndex + ", contain ? " + meetingLists.containsKey(MCUMeeting.Status.Incoming.getCode()));
            }
            synchronized (ongoingMeetings) {
                if (initIndex == 0 && meetingLists.containsKey((MCUMeeting.Status.Ongoing.getCode()))) {
                    ongoing = (List<MCUMeeting>) meetingLists.get(MCUMeeting.Status.Ongoing.getCode());
                    ongoingMeetings = ongoing;
                } else if (initIndex == 0 && !meetingLists.containsKey(MCUMeeting.Status.Ongoing.getCode())) {
                    ongoingMeetings.clear();
                }
                log("loadScheduleMeetings > size = " + ongoingMeetings.size() + ", idx = " + initIndex + ", contain ? " + meetingLists.containsKey(MCUMeeting.Status.Ongoing.getCode()));
            }
            Bundle data = new Bundle();
            data.putString("type", "meeting");
            data.putInt("code", dataLoadingMode);
            notifyListeners(data);
            if (!added)
                return null;
        }
        return meetingLists;
    }

    /**
     * Builds a new list rather than editing the old one, so a list a caller got earlier keeps the
     * previous snapshot. With keepCurrent true it returns the cache without notifying.
     */
    private List loadCallHistory(boolean keepCurrent, int dataLoadingMode) {
        if (!keepCurrent) {
            List allCallHistory = new ArrayList();
            // flatten the grouped call history events into one list
            for (Map.Entry e : (Set<Map.Entry>) NotificationEngine.getInstance().getHistoryService().getCallEventsMap().entrySet()) {
                allCallHistory.addAll((Collection) e.getValue());
            }
            synchronized (callHistory) {
                callHistory = allCallHistory;
            }

            Bundle data = new Bundle();
            data.putString("type", "call");
            data.putInt("code", dataLoadingMode);
            notifyListeners(data);
        }
        return callHistory;
    }

    /**
     * The cache becomes the list ImHistoryManager returns; no copy is made here.
     */
    private List loadMessages(boolean keepCurrent, int dataLoadingMode) {
        if (!keepCurrent) {
            List allmessageHistory = ImHistoryManager.getInstance().getAllEvents();
            synchronized (messages) {
                messages = allmessageHistory;
            }

            Bundle data = new Bundle();
            data.putString("type", "message");
            data.putInt("code", dataLoadingMode);

            notifyListeners(data);
        }
        return messages;
    }

    /**
     * Incoming, ongoing and history hold meetings the user belongs to. otherMeetings is filled
     * only by addMeeting for non-members; the loaders never touch it, and removeIfExisted never
     * searches it.
     */
    private List<MCUMeeting> incomingMeetings;
    private List<MCUMeeting> ongoingMeetings;
    private List<MCUMeeting> historyMeetings;
    private List<MCUMeeting> otherMeetings;

    /**
     * A new map each call, but its values are the cached lists themselves. After a page-0 reload
     * replaces the fields, an old map still points at the previous lists.
     */
    public Map getActiveMeetingsMap() {
        Map meetingsList = new TreeMap();
        meetingsList.put(MCUMeeting.Status.Incoming.getCode(), incomingMeetings);
        meetingsList.put(MCUMeeting.Status.Ongoing.getCode(), ongoingMeetings);
        return meetingsList;
    }

    public Map getHistoryMap() {
        Map meetingsList = new TreeMap();
        meetingsList.put(MCUMeeting.Status.History.getCode(), historyMeetings);
        return meetingsList;
    }

    /**
     * Ids compare ignoring case, unlike findAndRemoveInList. Returning right after remove leaves
     * the for-each loop before it could iterate a modified list.
     */
    public boolean removeHistoryMeeting(MCUMeeting meeting) {
        log("@removeHistoryMeeting > " + meeting.getId() + ", status = " + meeting.getStatus().name() + ", size = " + historyMeetings.size());
        synchronized (historyMeetings) {
            for (MCUMeeting m : historyMeetings) {
                if (m.getId().equalsIgnoreCase(meeting.getId())) {
                    historyMeetings.remove(m);
                    log("@removeHistoryMeeting removed!");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The meeting goes to the head of history whatever its status, matching the newest-first order
     * the loader sorts into. The existing copy is removed only from incoming, ongoing or history.
     */
    public void moveMeetingToHistory(MCUMeeting meeting) {
        log("@moveMeetingToHistory, id = " + meeting.getId() + ", status = " + meeting.getStatus().name());
        log("@moveMeetingToHistory, removed ? " + removeIfExisted(meeting));

        synchronized (historyMeetings) {
            historyMeetings.add(0, meeting);
        }
        fireModifyMeetingListNotification(meeting);
        logAllLists("@moveMeetingToHistory");
    }

    /**
     * Example: a meeting moving from Incoming to Ongoing is first dropped from incoming, then
     * inserted at the head of ongoing. A status outside these cases is only logged, yet the
     * ACTION_MODIFY notification still fires.
     */
    public void addMeeting(MCUMeeting meeting) {
        log("@addMeeting, status = " + meeting.getStatus().name());
        log("@addMeeting, removed ? " + removeIfExisted(meeting));

        if (!meeting.amIMember()) {
            synchronized (otherMeetings) {
                findAndRemoveInList(otherMeetings, meeting);
                otherMeetings.add(meeting);
            }
        } else if (meeting.getStatus() == MCUMeeting.Status.Incoming) {
            synchronized (incomingMeetings) {
                incomingMeetings.add(0, meeting);
            }
        } else if (meeting.getStatus() == MCUMeeting.Status.Ongoing) {
            synchronized (ongoingMeetings) {
                ongoingMeetings.add(0, meeting);
            }
        } else if (meeting.getStatus() == MCUMeeting.Status.History || meeting.getStatus() == MCUMeeting.Status.Cancelled) {
            synchronized (historyMeetings) {
                historyMeetings.add(0, meeting);
            }
        } else {
            log("Can not add meeting into any category @@ id= " + meeting.getId() + ", state = " + meeting.getStatus().name());
        }
        fireModifyMeetingListNotification(meeting);
        logAllLists("@addMeeting > " + meeting.getId() + ", state = " + meeting.getStatus().name());
    }

    /**
     * Reloads nothing; the literal 2 equals ACTION_MODIFY.
     */
    public void notifyCallsChanged() {
        Bundle data = new Bundle();
        data.putString("type", "call");
        data.putInt("code", 2);
        notifyListeners(data);
    }

    public void notifyMessagesChanged() {
        Bundle data = new Bundle();
        data.putString("type", "message");
        data.putInt("code", 2);
        notifyListeners(data);
    }

    /**
     * Scans the cached calls without reloading: 1 if any event is Missed, otherwise 0, including
     * for an empty history.
     */
    public int hasMissedCall() {
        for (NgnHistoryEvent ngnHistoryEvent : callHistory) {
            if (ngnHistoryEvent.getStatus() == NgnHistoryEvent.StatusType.Missed)
                return 1;
        }
        return 0;
    }

    /**
     * setChanged is required because Observable.notifyObservers does nothing unless the changed
     * flag is set. Observers run synchronously on the calling thread.
     */
    private void notifyListeners(Bundle data) {
        setChanged();
        notifyObservers(data);
    }

    /**
     * Carries meeting_id so observers can refresh a single meeting instead of whole lists.
     */
    private void fireModifyMeetingListNotification(MCUMeeting meeting) {
        log(">>> @fireModifyMeetingListNotification > " + meeting.getId() + ", " + meeting.getStatus().name());
        Bundle data = new Bundle();
        data.putString("type", "meeting");
        data.putString("meeting_id", meeting.getId());
        data.putInt("code", CoreDataLoader.this.ACTION_MODIFY);
        notifyListeners(data);
    }

    /**
     * Checks incoming, then ongoing, then history, and stops at the first removal, so at most one
     * copy goes. Each list is locked while it is searched.
     */
    private boolean removeIfExisted(MCUMeeting meeting) {
        log(">>> @removeIfExisted > " + meeting.getId() + ", status = " + meeting.getStatus().name());
        synchronized (incomingMeetings) {
            if (findAndRemoveInList(incomingMeetings, meeting))
                return true;
        }
        synchronized (ongoingMeetings) {
            if (findAndRemoveInList(ongoingMeetings, meeting))
                return true;
        }
        synchronized (historyMeetings) {
            if (findAndRemoveInList(historyMeetings, meeting))
                return true;
        }
        return false;
    }

    /**
     * Ids must match exactly, case included. Only the first match is removed; returning straight
     * away keeps the cached listLength bound valid. Callers hold the list's lock.
     */
    private static boolean findAndRemoveInList(List<MCUMeeting> meetingList, MCUMeeting meeting) {
        if (meetingList.size() == 0) {
            log(">>> @findAndRemoveInList not found here because empty list!");
            return false;
        }
        log(">>> @findAndRemoveInList > " + meeting.getId() + ", list size = " + meetingList.size());
        int i, listLength = meetingList.size();
        for (i = 0; i < listLength; i++) {
            if (meetingList.get(i).getId().equals(meeting.getId())) {
                meetingList.remove(i);
                log(">>> @findAndRemoveInList removed!");
                return true;
            }
        }
        log(">>> @findAndRemoveInList not found here!");
        return false;
    }

    /**
     * A null or empty id throws InvalidParameterException. The search runs ongoing, incoming,
     * history, then other, ignoring case; the first match wins, and a miss returns null after
     * dumping the lists to the log.
     */
    public MCUMeeting getMeetingById(String id) {
        log(">>> @getMeetingByID > " + id);
        if (TextUtils.isEmpty(id))
            throw new InvalidParameterException("Meeting id is null or empty!");

        synchronized (ongoingMeetings) {
            for (MCUMeeting mi : ongoingMeetings) {
                if (mi.getId().equalsIgnoreCase(id))
                    return mi;
            }
        }
        synchronized (incomingMeetings) {
            for (MCUMeeting mi : incomingMeetings) {
                if (mi.getId().equalsIgnoreCase(id))
                    return mi;
            }
        }
        synchronized (historyMeetings) {
            for (MCUMeeting mi : historyMeetings) {
                if (mi.getId().equalsIgnoreCase(id))
                    return mi;
            }
        }
        synchronized (otherMeetings) {
            for (MCUMeeting mi : otherMeetings) {
                if (mi.getId().equalsIgnoreCase(id))
                    return mi;
            }
        }
        log(">>> @getMeetingByID > " + id + " not found!");
        logAllLists("getMeetingByID but not found!!!");
        return null;
    }

    /** The cached meeting with this id (see getMeetingById), or null. */
    public MCUMeeting findMeeting(String id) {
        // A null or empty id throws InvalidParameterException instead of returning null.
        return getMeetingById(id);
    }

    /**
     * The meeting just joined replaces its cached copy, so the lists show its current state.
     */
    public void setCurrentMeeting(MCUMeeting meeting) {
        // A null meeting is ignored. Otherwise addMeeting files it by membership and status and
        // sends an ACTION_MODIFY notification.
        if (meeting != null) {
            addMeeting(meeting);
        }
    }

    /**
     * A contact added or renamed: the cached calls with that user take the new name, and
     * observers are told the calls changed.
     */
    public void addContact(String sipId, String displayName) {
        // An empty sipId returns without notifying.
        if (TextUtils.isEmpty(sipId)) {
            return;
        }
        // Both sides go through getIdFromRemoteParty, so matching uses the derived ids rather than
        // the raw remote-party strings.
        String id = NgnHistoryEvent.getIdFromRemoteParty(sipId);
        synchronized (callHistory) {
            for (NgnHistoryEvent event : callHistory) {
                if (id.equals(NgnHistoryEvent.getIdFromRemoteParty(event.getRemoteParty()))) {
                    event.setDisplayName(displayName);
                }
            }
        }
        notifyCallsChanged();
    }

    /**
     * Same content as logAllLists, returned as one string and without dates; otherMeetings is not
     * included.
     */
    public String describeMeetingLists(String desc) {
        StringBuilder sb = new StringBuilder();
        sb.append("<<<<<<<<<<<< DATA FROM " + desc);
        if (incomingMeetings.isEmpty()) {
            sb.append("\nINCOMING LIST empty!");
        } else {
            for (MCUMeeting imeeting : incomingMeetings) {
                sb.append("\nINCOMING >> " + imeeting.getId() + " status = " + imeeting.getStatus().name());
            }
        }
        if (ongoingMeetings.isEmpty()) {
            sb.append("\nONGOING LIST empty!");
        } else {
            for (MCUMeeting imeeting : ongoingMeetings) {
                sb.append("\nONGOING >> " + imeeting.getId() + " status = " + imeeting.getStatus().name());
            }
        }
        if (historyMeetings.isEmpty()) {
            sb.append("\nHISTORY LIST empty!");
        } else {
            for (MCUMeeting imeeting : historyMeetings) {
                sb.append("\nHISTORY >> " + imeeting.getId() + " status = " + imeeting.getStatus().name());
            }
        }
        return sb.toString();
    }

    /**
     * Writes one log line per meeting with its date in milliseconds; otherMeetings is not
     * included.
     */
    public void logAllLists(String desc) {
        log("<<<<<<<<<<<< DATA FROM " + desc);
        if (incomingMeetings.isEmpty()) {
            log("INCOMING LIST empty!");
        } else {
            for (MCUMeeting imeeting : incomingMeetings) {

                log("INCOMING >> " + imeeting.getId() + " status = " + imeeting.getStatus().name() + ", time = " + imeeting.getDate().getTime());
            }
        }
        if (ongoingMeetings.isEmpty()) {
            log("ONGOING LIST empty!");
        } else {
            for (MCUMeeting imeeting : ongoingMeetings) {
                log("ONGOING >> " + imeeting.getId() + " status = " + imeeting.getStatus().name() + ", time = " + imeeting.getDate().getTime());
            }
        }
        if (historyMeetings.isEmpty()) {
            log("HISTORY LIST empty!");
        } else {
            for (MCUMeeting imeeting : historyMeetings) {
                log("HISTORY >> " + imeeting.getId() + " status = " + imeeting.getStatus().name() + ", time = " + imeeting.getDate().getTime());
            }
        }
    }

    /**
     * Sums ongoing and incoming, for example 2 ongoing plus 3 incoming gives 5.
     */
    public int getActiveMeetingCount() {
        int count = 0;
        synchronized (ongoingMeetings) {
            count += ongoingMeetings.size();
        }
        synchronized (incomingMeetings) {
            count += incomingMeetings.size();
        }
        return count;
    }

    public int getUnreadCount() {
        return ImHistoryManager.getInstance().getTotalUnseen();
    }


    /**
     * Values put under "code": the public meeting loaders pass ACTION_UPDATE, while single-meeting
     * edits and the notify*Changed methods use 2.
     */
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_MODIFY = 2;

    /**
     * -1 until loadHistoryMeetings has read a response.
     */
    public int getTotalRecords() {
        return totalRecords;
    }

    public int getLoadedIndex() {
        return loadedIndex;
    }

    /**
     * Undoes the registration made in loadInBackground, so message changes stop producing
     * notifications.
     */
    public void stopObserving() {
        ImHistoryManager.getInstance().deleteObserver(this);
    }

    /**
     * NgnProject.isSgBuild selects incoming and ongoing only; otherwise every type is loaded.
     * loadingMode is used as the page index, and the notification code is ACTION_UPDATE.
     */
    public Map loadMeetings(boolean keepCurrent, int loadingMode) {
        if (NgnProject.isSgBuild) {
            return loadScheduleMeetings(keepCurrent, CoreDataLoader.this.ACTION_UPDATE, loadingMode);
        } else {
            return loadAllTypeMeetings(keepCurrent, CoreDataLoader.this.ACTION_UPDATE, loadingMode);
        }
    }
}
