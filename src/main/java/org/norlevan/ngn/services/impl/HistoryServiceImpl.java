/*
 * Keeps call history, chat threads, meeting groups and group chats in memory, mirrored in a
 * ChatDatabase. load fills the four in-memory stores from the database in a fixed order. Most add,
 * update and delete methods then change both the in-memory store and the database. Call events are
 * grouped in callEvents under a yyyy/MM/dd day key built from their start time, newest first. Chat
 * events are grouped in chatEvents under the remote party, oldest first. Methods that need the
 * database helper fetch it when it is still null, and stop drops observers, empties the caches and
 * releases the helper unless a load is running.
 */
package org.norlevan.ngn.services.impl;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import w6.ContactServiceApi;
import api.GroupChatDirectory;
import app.db.ChatDatabase;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.GroupChatRegistry;
import org.norlevan.ngn.model.DorvoRiaRegistry;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.model.NgnDorvoRia;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.DateTimeUtils;
import org.norlevan.ngn.utils.HistoryEventSorterKt;
import org.norlevan.ngn.utils.HistoryNotifier;
import org.norlevan.ngn.utils.ObservableContactList;

public class HistoryServiceImpl implements ContactServiceApi, GroupChatDirectory, Iterable<NgnHistoryEvent> {

	/**
	 * Fetched from ChatDatabase.getInstance on first use by any method that needs it; load and
	 * start always refetch it, and stop releases it unless a load is running.
	 */
	private ChatDatabase dbHelper;
    /**
     * load sets loading for its duration and sets loaded only when all four loads finish without
     * throwing; stop checks loading before releasing the database.
     */
    private boolean loaded, loading;
	/**
	 * callEvents maps a yyyy/MM/dd day key to that day's call events with the newest at index 0;
	 * chatEvents maps a remote party to its thread, oldest first.
	 */
	private HistoryNotifier callEvents, chatEvents;
	/**
	 * Day-key format shared by dateKey and hasMissedCallWithSameCode, so both produce identical
	 * keys for the same instant.
	 */
	private SimpleDateFormat dateFormat;
    /**
     * In-memory copies of meeting groups and group chats, replaced wholesale by load and kept in
     * step by the add, update and delete methods.
     */
    private DorvoRiaRegistry dorvoRiaCache;
    private GroupChatRegistry groupChatCache;

    /**
     * Replaces the group chat cache with the database contents; each group is added with the false
     * flag and refresh runs once after all are added.
     */
    private void loadGroupChats() {
        if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }
        List<NgnGroupChat> groups = dbHelper.loadGroupChats();
        groupChatCache.clear();
        for (NgnGroupChat group: groups) {
            groupChatCache.addChat(group, false);
        }
        groupChatCache.refresh();
    }

    /**
     * Rebuilds callEvents from the history cursor, grouping consecutive rows by day key. Auto
     * notify is off during the rebuild, and observers are notified once at the end, only if some
     * day list exists.
     */
    private void loadCallHistory() {
		if (dbHelper == null) {
			dbHelper = ChatDatabase.getInstance();
		}
		Cursor c = dbHelper.queryHistory();
		if (c == null)
			return;
		
		this.callEvents.setAutoNotify(false);
		this.callEvents.clear();
		
		if (c.moveToFirst()) {
			List<NgnHistoryEvent> list = null;
			// The sentinel "xxx" never matches a yyyy/MM/dd key, so the first kept row always
			// opens a list.
			String dateLast = "xxx", dateCurrent;
			do {
				if (dbHelper == null) {
					dbHelper = ChatDatabase.getInstance();
				}
				NgnHistoryEvent event = dbHelper.cursorToHistoryEvent(c);
				// Rows without a remote party are deleted from the database while
				// loading.
				if (TextUtils.isEmpty(event.getRemoteParty())) {
				    dbHelper.deleteHistoryEvent(event);
				} else {
				    dateCurrent = dateKey(event);
	                // When the day changes, the finished list is stored under the previous key and
	                // the next one is fetched. A day seen earlier in the cursor gets its stored
	                // list back, so non-adjacent rows of one day rejoin it. Inserting at index 0
	                // reverses cursor order inside a day: rows read as A then B end up as [B, A].
	                if(!dateCurrent.equalsIgnoreCase(dateLast)){
	                    if(list != null){
	                        callEvents.putValue(dateLast, list);
	                    }
	                    list = getOrCreateList(callEvents, dateCurrent, true);
	                }
	                //put head 
	                list.add(0, event);
	                dateLast = dateCurrent;
				}
			} while(c.moveToNext());
			
			// Stores the last open list, which the loop never stores because no later day change
			// follows it.
			callEvents.putValue(dateLast, list);
		}
		
		c.close();
		this.callEvents.setAutoNotify(true);
		if(this.callEvents.count() > 0)
		    this.callEvents.notifyObservers();
	}

    /**
     * Rebuilds chatEvents from the IM cursor, grouping consecutive rows by remote party and
     * keeping cursor order inside each thread. A synthetic outgoing event from
     * createOutgoingSmsEvent is inserted before the first event of a thread. One is also inserted
     * before any event on a different calendar day than the thread's last entry.
     */
    private void loadChatHistory() {
        if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }
        Cursor c = dbHelper.queryImHistory();
        if (c == null)
            return;

        this.chatEvents.setAutoNotify(false);
        this.chatEvents.clear();

        if (c.moveToFirst()) {
            List<NgnHistoryEvent> list = null;
            String remoteLast = "xxx", remote;
            NgnHistoryEvent event;
            do {
                if (dbHelper == null) {
                    dbHelper = ChatDatabase.getInstance();
                }

                event = dbHelper.cursorToHistoryEvent(c);
                remote = event.getRemoteParty();
                // A change of remote party stores the previous thread and picks up the stored
                // list, or a fresh one, for the new party.
                if(!remote.equalsIgnoreCase(remoteLast)){
                    if(list != null){
                        chatEvents.putValue(remoteLast, list);
                    }
                    list = getOrCreateList(chatEvents, remote, true);
                }
                // The last entry is always a real event, since each marker is added just before
                // its event. Example: events at 10:00 on one day and 09:00 the next give [marker,
                // e1, marker, e2], while a second event on the first day adds no marker.
                if(!list.isEmpty()) {
                    Date dateOld = new Date(event.getStartTime());
                    NgnHistoryEvent lastEvent = list.get(list.size() - 1);
                    Date dateLast = new Date(lastEvent.getStartTime());
                    boolean today = DateTimeUtils.isSameDay(dateOld, dateLast);

                    if(!today){
                        NgnHistoryEvent outgoingEvent = createOutgoingSmsEvent(event.getRemoteParty(), event.getStartTime());
                        list.add(outgoingEvent);
                    }
                } else {
                    NgnHistoryEvent outgoingEvent = createOutgoingSmsEvent(event.getRemoteParty(), event.getStartTime());
                    list.add(outgoingEvent);
                }

                list.add(event);
                // The final thread is stored here because the loop exits without another party
                // change to store it.
                if(!c.moveToNext()) {
                    chatEvents.putValue(remote, list);
                    break;
                }
                remoteLast = remote;
            } while(true);
        }

        c.close();
        // Re-sorts the system notification thread before auto notify is turned back on, since rows
        // and markers were appended in cursor order.
        this.sortSystemNotifications();
        this.chatEvents.setAutoNotify(true);
        if(this.chatEvents.count() > 0)
            this.chatEvents.notifyObservers();
    }

    /**
     * Builds the synthetic entry used by loadChatHistory: IM type 8, the timestamp as decimal text
     * for content, and a start time one millisecond before the timestamp so it is earlier than the
     * event it precedes. It also gets a random UUID as unique id and is marked seen.
     */
    public static NgnHistorySMSEvent createOutgoingSmsEvent(String remoteParty, long timestamp) {
        NgnHistorySMSEvent e = new NgnHistorySMSEvent(remoteParty, NgnHistoryEvent.StatusType.Outgoing);
        e.setImType(8);
        e.setContent(""+timestamp);
        e.setStartTime(timestamp -1);
        e.setUniqueId(UUID.randomUUID().toString());
        e.setSeen(true);
        return e;
    }

	/**
	 * Replaces the meeting group cache with the database contents, logging the count and each
	 * group's info before adding them.
	 */
	private void loadMeetingGroups() {
        if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }

        List<NgnDorvoRia> groups = dbHelper.loadMeetingGroups();
        logDorvoRia("LOADED MEETING GROUPS: size = " + (groups == null ? "null" : groups.size()));
        printMeetingGroups(groups);

        this.dorvoRiaCache.clear();
        for (NgnDorvoRia group : groups) {
            this.dorvoRiaCache.addGroup(group, false);
        }
        this.dorvoRiaCache.refresh();
    }

	/**
	 * Both log at error level under the tag "datetime2" unconditionally.
	 */
	public static void logDatetime(String text) {
		Log.e("datetime2", "DATETIME :: "+text);
	}
	
	public static void logHistory(String tag, String text) {
		Log.e("datetime2", tag+" :: "+text);
	}

    /**
     * Writes only when NgnProject.isDebug is false.
     */
    public static void logDorvoRia(String text) {
        if (!NgnProject.isDebug) {
            Log.e("mg", "HISTORY-SERVICE " + text);
        }
    }

    /**
     * Logs a header and each group's info line through logDorvoRia, so output follows the same
     * isDebug rule.
     */
    public static void printMeetingGroups(List<NgnDorvoRia> groups) {
        logDorvoRia("PRINT MEETING GROUP LIST!");
        for (NgnDorvoRia g : groups) {
            logDorvoRia(">>> " + g.getInfo());
        }
    }

	/**
	 * Reads only groupChatCache; the database is not consulted.
	 */
	@Override
	public NgnGroupChat getGroupChat(String groupId) {
	    return this.groupChatCache.findById(groupId);
    }

	/**
	 * Files an event in memory and optionally inserts it. Chat events go to the end of the thread
	 * keyed by remote party, and other media go to index 0 of the day list keyed by dateKey.
	 * Returns true when save2db is false, otherwise whether the insert returned a row id above 0.
	 * The memory change happens before the insert either way.
	 */
	@Override
	public boolean addEvent(NgnHistoryEvent event, boolean save2db) {
		NgnMediaType media = event.getMediaType();
		if (event instanceof NgnHistorySMSEvent) {
			logHistory("HISTORY", "@addEvent: " + ((NgnHistorySMSEvent)event).getMessageInDetails()+", save2DB="+save2db);
		} else {
			logHistory("HISTORY", "@addEvent: " + event.getRemoteParty()+", time="+event.getStartTime()+", status="+event.getStatus()+", save2DB="+save2db+", CallCode="+event.getCallCode());
		}

		final boolean isChatMedia = media == NgnMediaType.Chat;
		final HistoryNotifier historyEvents = isChatMedia ? this.chatEvents : this.callEvents;
		//put chat threads and call history date
		final String key = isChatMedia ? event.getRemoteParty() : this.dateKey(event);

		// single list of events
		List<NgnHistoryEvent> list;
		list = getOrCreateList(historyEvents, key, true);
		int a = list.size();
		//chat thread sort ascending, header is oldest; call history sort descending, header is newest
		if(isChatMedia){
			list.add(event);
		} else {
			list.add(0, event);
		}
        // Call additions pass a Bundle (act "add", the event, type "call") along with the list;
        // chat additions store the list and then re-sort the system notification thread.
        if (!isChatMedia) {
            AppLog.log("NgnHistoryService addEvent insert before = " + a + " after = " + list.size() + " key = " + key);
            Bundle bundle = new Bundle();
            bundle.putString("act", "add");
            bundle.putSerializable("event", event);
            bundle.putString("type", "call");
            historyEvents.putValue(key, list, bundle);
        } else {
            historyEvents.putValue(key, list);
            this.sortSystemNotifications();
        }

		if (dbHelper == null) {
			dbHelper = ChatDatabase.getInstance();
		}

		if (!save2db) {
			return true;
		}

		// save to db
		boolean ok = dbHelper.insertHistoryEvent(event) > 0;
		return ok;
	}

	@Override
	public NgnDorvoRia getDorvoRia(String groupId) {
	    return this.dorvoRiaCache.findById(groupId);
	}

	/**
	 * Adds and saves the event only if no event from its day back through the recent days carries
	 * the same call code; otherwise returns false without saving.
	 */
	@Override
	public boolean addMissedCall(NgnHistoryEvent event) {
		if (!hasMissedCallWithSameCode(event)) {
			logDatetime("NgnHistoryService @addEventMissedCall code = " + event.getCallCode());
			return addEventAndSave(event);
		}
		logDatetime("NgnHistoryService @addEventMissedCall missCall has exists!");
		return false;
	}

	/**
	 * Same as addEvent with save2db true.
	 */
	@Override
	public boolean addEventAndSave(NgnHistoryEvent event) {
		return addEvent(event, true);
	}

	/**
	 * Caches the group only after the insert returns a positive row id; a failed insert leaves the
	 * cache unchanged and returns false.
	 */
	@Override
	public boolean addDorvoRia(NgnDorvoRia group) {
	    if (dbHelper == null) {
	        dbHelper = ChatDatabase.getInstance();
        }
	    long id = dbHelper.insertDorvoRia(group);
	    if (id > 0) {
            logDorvoRia("@addDorvoRia INSERTED ok for " + group.getInfo());
            this.dorvoRiaCache.addGroup(group);
            return true;
        } else {
            logDorvoRia("@addDorvoRia INSERT failded!");
            return false;
        }
	}

    /**
     * Inserts the whole list in one call and caches all groups only on a positive result. Any
     * exception from the insert is rethrown as IllegalStateException. Its message lists each
     * group's id and member key, or NULL for null entries, plus the current time in milliseconds.
     */
    @Override
    public boolean addMeetingGroups(List<NgnDorvoRia> groups) {
        if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }
        try {
            long id = dbHelper.insertMeetingGroups(groups);
            if (id > 0) {
                logDorvoRia("@addDorvoRiaS INSERT OK with size = " + groups.size());
                printMeetingGroups(groups);
                this.dorvoRiaCache.addGroups(groups);
                return true;
            }
            logDorvoRia("@addDorvoRiaS INSERT failed");
            return false;
        } catch (Exception ex) {
            String errorString = "GROUPS include NULL group information: size = " + groups.size();
            for (NgnDorvoRia group : groups) {
                if (group != null) {
                    errorString = errorString + "; gid="+group.getId() + ", members="+group.getKeyFromMemberIds();
                } else {
                    errorString =  errorString + "; NULL here";
                }
            }
            throw new IllegalStateException(ex.getMessage() + " ... "+errorString + " at "+System.currentTimeMillis());
        }
    }

    /**
     * Inserts first and caches only on a positive row id; a failed insert is only logged, as the
     * method returns nothing.
     */
    @Override
	public void addGroupChat(NgnGroupChat groupChat) {
	    if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }
        long rowId = dbHelper.insertGroupChat(groupChat);
        if (rowId > 0) {
            logDorvoRia("@addGroupChat INSERTED ok for " + groupChat.getInfo());
            this.groupChatCache.addChat(groupChat);
        } else {
            logDorvoRia("@addGroupChat INSERT failded!");
        }
	}

    /**
     * Only the "system_notification@sip" thread is re-sorted, by start time; other threads keep
     * insertion order.
     */
    public void sortSystemNotifications() {
        // The raw cast to ArrayList relies on the thread being the ArrayList that getOrCreateList
        // creates; a missing thread is skipped.
        List<NgnHistoryEvent> sticky = (List<NgnHistoryEvent>) chatEvents.getValue("system_notification@sip");
        if (sticky != null) {
            HistoryEventSorterKt.sortByStartTimeAscending((ArrayList)sticky);
        }
    }
	
	/**
	 * Removes the event from its in-memory list, drops the key when the list empties, then deletes
	 * the row and returns whether any row was deleted. Throws IllegalStateException before
	 * touching the database when no stored list, or only an empty one, exists for the event's key.
	 */
	@Override
	public boolean deleteEvent(NgnHistoryEvent event) {
		final boolean isChatMedia = event.getMediaType() == NgnMediaType.Chat;
		final HistoryNotifier historyEvents = isChatMedia ? this.chatEvents : this.callEvents;
		final String currentListKey = isChatMedia ? event.getRemoteParty() : dateKey(event);
        List<NgnHistoryEvent> list = getOrCreateList(historyEvents, currentListKey, false);
        if (list == null || list.isEmpty()) {
            AppLog.log("NgnHistoryService deleteEvent crash IllegalStateException Null ? " + (list == null));
            throw new IllegalStateException("Try to delete event but why local data-structure not found! Null ? " + (list == null));
        }
        int a = list.size();
        // Removal uses the event's equals; if nothing matches, the unchanged list is still stored
        // and the row delete still runs.
        list.remove(event);

        if (list.size() > 0) {
            historyEvents.putValue(currentListKey, list);
        } else {
            historyEvents.removeValue(currentListKey);
        }

        if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }
        int rowCount = dbHelper.deleteHistoryEvent(event);

        if(!isChatMedia) {
            AppLog.log("NgnHistoryService deleteEvent del number = " + rowCount + " before = " + a + " after = " + list.size() + " key = " + currentListKey);
        }
		return rowCount > 0;
	}

    /**
     * Moves the event to the head of its day list and updates its row, returning whether a row
     * changed. Because getOrCreateList is asked to create, the list is never null here. An empty
     * list means no stored list existed for that day, and that case returns false without any
     * update.
     */
    @Override
    public boolean updateTopCallEvent(NgnHistoryEvent event) {
        final String currentListKey = dateKey(event);
        // Notification is disabled here and re-enabled on both branches.
        callEvents.setAutoNotify(false);
        List<NgnHistoryEvent> list = getOrCreateList(this.callEvents, currentListKey, true);
        if (list == null || list.isEmpty()) {
            AppLog.log("NgnHistoryService updateTopCallHistoryEvent crash IllegalStateException Null ? " + (list == null) + " list key current = " + callEvents.getKeys() + " date key = "+currentListKey);
            callEvents.setAutoNotify(true);
            return false;
        } else {
            int rowEffect = 0;
            int a = list.size();
            // If the event is not already in the list, remove does nothing and the event is still
            // inserted, so the list grows by one; the list is changed in place and not passed to
            // putValue.
            list.remove(event);
            list.add(0, event);
            callEvents.setAutoNotify(true);
            if (dbHelper == null) {
                dbHelper = ChatDatabase.getInstance();
            }
            rowEffect = dbHelper.updateHistoryEvent(event);
            String debugMsg = "NgnHistoryService updateTopCallHistoryEvent rowEffect = ";
            debugMsg += rowEffect;
            debugMsg += (" date = "+currentListKey);
            debugMsg += (" sizeOfDate = "+ (callEvents.getValue(currentListKey) == null || ((List) callEvents.getValue(currentListKey)).isEmpty() ?  " null" : ((List) callEvents.getValue(currentListKey)).size()  ));
            debugMsg += " before = "+a;
            debugMsg += " after = "+list.size();
            debugMsg += " RemoteParty = "+event.getRemoteParty();
            AppLog.log(debugMsg);
            return rowEffect > 0;
        }
    }
	
	/**
	 * Updates only the database row. The in-memory lists are read for the log line and never
	 * changed, and the day key is looked up in the call map even for chat events.
	 */
	@Override
	public boolean updateEvent(NgnHistoryEvent event) {
		if (dbHelper == null) {
			dbHelper = ChatDatabase.getInstance();
		}
		int rowEffect = dbHelper.updateHistoryEvent(event);
		String currentListKey = dateKey(event);
        AppLog.log("NgnHistoryService updateEvent rowEffect = "+rowEffect + " date = "+currentListKey + " sizeOfDate = "+ (callEvents.getValue(currentListKey) == null || ((List) callEvents.getValue(currentListKey)).isEmpty() ?  " null" : ((List) callEvents.getValue(currentListKey)).size() ) + " RemoteParty = "+event.getRemoteParty());

		Log.e("mon", "NgnHistoryService @updateEvent row = "+rowEffect);
		return rowEffect > 0;
	}

	/**
	 * Searches the call list stored under key, a dateKey-style day string, for an event whose
	 * database id equals idDb. Returns null when none matches and throws IllegalStateException
	 * when that day has no stored list or only an empty one.
	 */
	@Override
	public NgnHistoryEvent findEventByDbId(String key, long idDb) {
	    List<NgnHistoryEvent> list = getOrCreateList(callEvents, key, false);
        if (list == null || list.isEmpty()) {
		    throw new IllegalStateException("Try to find event by date "+key+" but why local data-structure not found! Null ? " + (list == null));
        }
	    for (NgnHistoryEvent e : list) {
	        if (e.getDBId() == idDb) { return e;}

        }
	    return null;
    }

    /**
     * Deletes a batch of call events that share the first event's day. In memory, every event of
     * that day with the first event's remote party is removed, whether or not it is in eventList.
     * In the database, exactly the events in eventList are deleted. Returns true only when the
     * deleted row count equals eventList.size(); an empty eventList returns false before anything
     * changes.
     */
    @Override
	public boolean deleteCallEvents(List<NgnHistoryEvent> eventList) {
		if (eventList.size() < 1) {
			return false;
		}
		this.callEvents.setAutoNotify(false);

		NgnHistoryEvent fixEvent = eventList.get(0);
		final String currentListKey = this.dateKey(fixEvent);
		List<NgnHistoryEvent> list = getOrCreateList(this.callEvents, currentListKey, false);
        if (list == null || list.isEmpty()) {
            AppLog.log("NgnHistoryService deleteCallEvents crash IllegalStateException Null ? " + (list == null));
            throw new IllegalStateException("Try to delete some call events but why local data-structure not found! Null ? " + (list == null));
        }

        int a = list.size();
        String remoteParty = eventList.get(0).getRemoteParty();
        // Iterating from the end keeps the indexes still to visit valid as entries are removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            NgnHistoryEvent c = list.get(i);
            if (c.getRemoteParty().equals(remoteParty)) {
                list.remove(c);
            }
        }

        this.callEvents.setAutoNotify(true);
        if (list.size() > 0) {
            this.callEvents.putValue(currentListKey, list);
        } else {
            this.callEvents.removeValue(currentListKey);
        }
        if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }
        int rowCount = dbHelper.deleteHistoryEvents(eventList);
        AppLog.log("NgnHistoryService deleteCallEvents del number = " + rowCount + " before = " + a + " after = " + list.size() + " date = " + currentListKey);
        return rowCount == eventList.size();
	
	}

	/**
	 * Searches day lists for an event with the same non-empty call code, starting at the event's
	 * own day and stepping back 86400000 ms (one day) per pass. The do-while always checks the
	 * starting day. After each step the loop continues only while DateTimeUtils.isRecent accepts
	 * the new time, so the first day it rejects is never searched.
	 */
	@Override
	public boolean hasMissedCallWithSameCode(NgnHistoryEvent event) {
		Date dummy = new Date(event.getStartTime());
		String keyDate = this.dateFormat.format(dummy);
		
		// walk back one day at a time while the date is still recent
		do {
			logDatetime("NgnHistoryService @findEventWithSameCallCode date = " + keyDate);

			List<NgnHistoryEvent> list = (List<NgnHistoryEvent>) this.callEvents.getValue(keyDate);
			for (int i = 0; list != null && i < list.size(); i++) {
				NgnHistoryEvent e = list.get(i);
				if (!TextUtils.isEmpty(e.getCallCode())) {
					if (e.getCallCode().equals(event.getCallCode())) {
						return true;
					}
				}
			}
			
			dummy.setTime(dummy.getTime() - 86400000L);
			keyDate = this.dateFormat.format(dummy);
			
		} while (DateTimeUtils.isRecent(dummy.getTime()));
		
		return false;
	}
	
	/**
	 * Writes the row, then swaps the cached copy by removing it with the false flag and adding the
	 * new one; returns true regardless of the database result.
	 */
	@Override
	public boolean updateDorvoRia(NgnDorvoRia group) {
	    logDorvoRia("@updateDorvoRia for group = " + group.getInfo());
	    if (dbHelper == null) {
	        dbHelper = ChatDatabase.getInstance();
        }
        dbHelper.updateDorvoRia(group);
        this.dorvoRiaCache.removeById(group.getId(), false);
        this.dorvoRiaCache.addGroup(group);
		return true;
	}

	/**
	 * Same remove-then-add cache replacement for group chats; the database result is not checked.
	 */
	@Override
	public void updateGroupChat(NgnGroupChat groupChat) {
        logDorvoRia("@updateGroupChat for group = " + groupChat.getInfo());
        if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }
        dbHelper.updateGroupChat(groupChat);
        this.groupChatCache.removeChat(groupChat.getId(),false);
        this.groupChatCache.addChat(groupChat);
	}

    /**
     * Replaces the meeting group cache with groups in list order, under the cache's lock, with no
     * database write. Returns a map from each group id to its priority as a string, sorted by id
     * because it is a TreeMap; duplicate ids keep the last priority.
     */
    @Override
    public Map updateDorvoRiaPriorities(List<NgnDorvoRia> groups) {
        synchronized (this.dorvoRiaCache) {
            Map<String, String> priorities = new TreeMap<>();
            this.dorvoRiaCache.clear();
                for (int i = 0; i < groups.size(); i++) {
                    NgnDorvoRia group = groups.get(i);
                    this.dorvoRiaCache.addGroup(group, false);
                    priorities.put(group.getId(),""+group.getPriority());
                }
            printMeetingGroups(groups);
            this.dorvoRiaCache.refresh();
            return priorities;
        }
    }
	
	/**
	 * Empties the in-memory call map before deleting rows; returns true only if at least one row
	 * was removed, so an already empty history returns false.
	 */
	@Override
	public boolean clearCallHistory() {
		this.callEvents.clear();
		if (dbHelper == null) {
			dbHelper = ChatDatabase.getInstance();
		}
		return dbHelper.clearHistory() > 0;
	}

	/**
	 * Removes groups with the given status from cache and database and refreshes the cache; the
	 * result is false on every path, so it does not tell whether anything was removed.
	 */
	@Override
	public boolean clearMeetingGroups(String status) {
        logDorvoRia("@clearDorvoRia with status " + status);
	    this.dorvoRiaCache.removeByStatus(status);
	    if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }
        dbHelper.deleteMeetingGroupsByStatus(status);
        logDorvoRia("@notifyDorvoRia");
        this.dorvoRiaCache.refresh();
        return false;
	}

	/**
	 * Drops the whole thread for remoteParty from chatEvents and deletes its IM rows; returns
	 * whether any row was deleted.
	 */
	@Override
	public boolean deleteChatHistory(String remoteParty) {
		this.chatEvents.removeValue(remoteParty);
		if (dbHelper == null) {
			dbHelper = ChatDatabase.getInstance();
		}
		int rowCount = dbHelper.deleteImHistoryByRemote(remoteParty);
		return rowCount > 0;
	}

    /**
     * Deletes the row first, logs the deleted count, and removes the cached chat with the true
     * flag regardless of that count.
     */
    @Override
    public void deleteGroupChat(String chatId) {
        logDorvoRia("@deleteGroupChat for id = " + chatId);
        if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }
        int i = dbHelper.deleteGroupChat(chatId);
        logDorvoRia(i + "");
        this.groupChatCache.removeChat(chatId, true);
    }

	/**
	 * Returns whatever the cache removal returns for groupId; the database delete result is not
	 * checked.
	 */
	@Override
	public NgnDorvoRia deleteDorvoRia(String groupId) {
        logDorvoRia("@deleteDorvoRia for id = " + groupId);
        if (dbHelper == null) {
            dbHelper = ChatDatabase.getInstance();
        }
        dbHelper.deleteDorvoRia(groupId);
        return this.dorvoRiaCache.removeById(groupId, true);
    }

	/**
	 * Concatenates every list stored in the notifier, in getEntries order, into a new ArrayList;
	 * the stored lists are not modified.
	 */
	public static List flattenValues(HistoryNotifier historyEvent) {
		List ret = new ArrayList();
		Set set = historyEvent.getEntries();
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
		    Map.Entry entry = (Map.Entry) iterator.next();
		    ret.addAll((Collection)entry.getValue());
		}
		return ret;
	}
	
	@Override
	public synchronized int replaceDisplayName(String identity, String newDisplayName) {
		if (TextUtils.isEmpty(identity)) {
			return -1;
		}
		newDisplayName = (TextUtils.isEmpty(newDisplayName)) ? identity : newDisplayName;
		int countUpdate = 0;
		Iterator<NgnHistoryEvent> iterator = this.iterator();
		while (iterator.hasNext()) {
			NgnHistoryEvent e = iterator.next();
			String newDML = null;
			if (e.isCallEvent()) {
				if (e.isMeetingEvent()) {
					if (e.getRemoteParty().contains(identity)) {
						newDML = e.getDisplayName().replace(identity, newDisplayName);
					}
				} else {
					if (!e.getRemoteParty().contains(identity)) {
						continue;
					}
					newDML = newDisplayName;
				}

			} else {
				if (!e.getRemoteParty().endsWith( identity + "@sip")) {
					continue;
				}
				newDML = newDisplayName;
			}

			// The in-memory name is set before the update, so it changes even when the row update
			// affects nothing and is not counted.
			if (newDML != null) {
				e.setDisplayName(newDML);
				if (dbHelper == null) {
					dbHelper = ChatDatabase.getInstance();
				}
				if (dbHelper.updateHistoryEvent(e) > 0) {
					countUpdate++;
				}
			}

		}
		
		if (countUpdate > 0) {
			this.callEvents.setAutoNotify(true);
		}
		return countUpdate;
	}
	
	/**
	 * Loads call history, chat history, meeting groups and group chats in that order and returns
	 * true after all four succeed. An exception at any step is printed and returns false with
	 * loaded left false. Stores loaded before the failure keep their new contents.
	 */
	@Override
	public boolean load() {
		try {
			this.loading = true;
			this.loaded = false;
			this.dbHelper = ChatDatabase.getInstance();
			this.loadCallHistory();
			this.loadChatHistory();
            this.loadMeetingGroups();
            this.loadGroupChats();
			this.loading = false;
			this.loaded = true;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			this.loading = false;
			return false;
		}
	}
	/**
	 * Only fetches the database helper; no data is loaded.
	 */
	@Override
	public boolean start() {
		this.dbHelper = ChatDatabase.getInstance();
		return true;
	}

	/**
	 * Removes observers from both maps, then empties all four caches.
	 */
	@Override
	public boolean stop() {
		this.callEvents.deleteObservers();
		this.chatEvents.deleteObservers();
		
		this.callEvents.clear();
		this.chatEvents.clear();
        this.dorvoRiaCache.clear();
        this.groupChatCache.clear();
		//khong ngat database khi dang load du lieu
		if (!loading && dbHelper != null) {
			this.dbHelper.release();
		}
		return true;
	}
	 
	/**
	 * Yields events from snapshots taken by flattenValues when each phase starts. hasNext must run
	 * before the first next, since it creates the first snapshot. remove affects only the
	 * snapshot, not the stored lists.
	 */
	@Override
	public Iterator<NgnHistoryEvent> iterator() {
		// walks chat events first, then call events
		return new Iterator<NgnHistoryEvent>() {
			Iterator<NgnHistoryEvent> current = null;
			boolean switched = false;
			
			@Override
			public boolean hasNext() {
				if (current == null) {
					current = flattenValues(getChatEvents(HistoryServiceImpl.this)).iterator();
					switched = false;
				}
				if (current.hasNext()) {
					return true;
				}
				// switched marks that the call snapshot is already in use, so an exhausted call
				// phase ends iteration instead of rebuilding it.
				if (switched) {
					return false;
				}
				current = flattenValues(getCallEvents(HistoryServiceImpl.this)).iterator();
				switched = true;

				return current.hasNext();
			}

			@Override
			public NgnHistoryEvent next() {
				return current.next();
			}

			@Override
			public void remove() {
				current.remove();
			}
		};
	}
	
	/**
	 * Locale.US fixes the formatting locale of day keys whatever the device locale; both maps
	 * start empty and both flags start false.
	 */
	public HistoryServiceImpl() {
		this.dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

		this.dorvoRiaCache = new DorvoRiaRegistry();
        this.groupChatCache = new GroupChatRegistry();
		this.chatEvents = new HistoryNotifier(true);
		this.callEvents = new HistoryNotifier(true);
		this.loaded = false;
		this.loading = false;
	}
	
	/**
	 * Returns the observable group list held by the meeting group cache.
	 */
	@Override
	public ObservableContactList getDorvoRiaCache() {
        return this.dorvoRiaCache.getGroups();
    }

	/**
	 * Returns the stored list for key, else a new ArrayList when newly is true, or null when it is
	 * false. A new list is not stored; callers must pass it to putValue to keep it.
	 */
	private static List getOrCreateList(HistoryNotifier managerBase, String key, boolean newly) {
		List originalList = (List)managerBase.getValue(key);// get cached list
		if(originalList != null) return originalList;
		return (newly) ? new ArrayList() : null;
	}
	
	/**
	 * Formats the start time in milliseconds as yyyy/MM/dd in the formatter's default time zone,
	 * so the same instant can fall under different keys in different zones.
	 */
	private String dateKey(NgnHistoryEvent event) {
		long timeStampUTC = event.getStartTime();
    	Date date = new Date(timeStampUTC);
    	String dateStamp = dateFormat.format(date);
    	return dateStamp;
	}
	
	/**
	 * Package-level accessors the anonymous iterator uses to reach the maps of the given instance.
	 */
	static HistoryNotifier getChatEvents(HistoryServiceImpl historyService) {
		return historyService.chatEvents;
	}
	
	static HistoryNotifier getCallEvents(HistoryServiceImpl historyService) {
		return historyService.callEvents;
	}
	
	@Override
	public HistoryNotifier getCallEventsMap(){
		return this.callEvents;
	}
	
	@Override
	public HistoryNotifier getChatEventsMap(){
		return this.chatEvents;
	}
	
	/**
	 * loaded is reset to false when load starts and set true only when it completes.
	 */
	@Override
	public boolean isLoaded() {
		return this.loaded;
	}
	@Override
	public boolean isLoading() {
		return this.loading;
	}

    @Override
    public List<NgnGroupChat> getGroupChats() {
	    return this.groupChatCache.getChats().getList();
    }

    @Override
    public List<NgnDorvoRia> getMeetingGroups() {
	    return this.dorvoRiaCache.getGroups().getList();
    }

    // ---- The names the history's other users call for the members above.

	@Override
	public HistoryNotifier getHistoryNotifier() {
		return getCallEventsMap();
	}

	@Override
	public HistoryNotifier getNotifier() {
		return getCallEventsMap();
	}

	@Override
	public HistoryNotifier getMapCallHistory() {
		return getCallEventsMap();
	}

	@Override
	public HistoryNotifier getIndex() {
		return getChatEventsMap();
	}

	@Override
	public NgnHistoryEvent findEvent(String key, long idDb) {
		return findEventByDbId(key, idDb);
	}

	/** Writes each event's current state to the history. */
	@Override
	public void saveEvents(List<NgnHistoryEvent> events) {
		for (NgnHistoryEvent event : events) {
			updateEvent(event);
		}
	}

	/**
	 * Deletes only the chat thread and IM rows for the party, not its call events.
	 */
	@Override
	public boolean deleteEventsByParty(String remoteParty) {
		return deleteChatHistory(remoteParty);
	}

	/**
	 * Clears call history only; chat threads and groups are left as they are.
	 */
	@Override
	public boolean clear() {
		return clearCallHistory();
	}

	@Override
	public NgnGroupChat findGroupChat(String groupId) {
		return getGroupChat(groupId);
	}

	/**
	 * Inserts rather than updates; a failed insert is only logged.
	 */
	@Override
	public void saveGroupChat(NgnGroupChat groupChat) {
		addGroupChat(groupChat);
	}

	@Override
	public boolean add(NgnDorvoRia group) {
		return addDorvoRia(group);
	}

	@Override
	public boolean addAll(List<NgnDorvoRia> groups) {
		return addMeetingGroups(groups);
	}

	@Override
	public NgnDorvoRia get(String groupId) {
		return getDorvoRia(groupId);
	}

	@Override
	public List<NgnDorvoRia> getAll() {
		return getMeetingGroups();
	}

	@Override
	public NgnDorvoRia remove(String groupId) {
		return deleteDorvoRia(groupId);
	}

	@Override
	public boolean removeWithStatus(String status) {
		return clearMeetingGroups(status);
	}

	@Override
	public boolean update(NgnDorvoRia group) {
		return updateDorvoRia(group);
	}
	@Override
	public void saveHistoryEvent(NgnHistoryEvent event) {
		addEventAndSave(event);
	}

	@Override
	public void removeGroupChat(String chatId) {
		deleteGroupChat(chatId);
	}

	@Override
	public List<NgnGroupChat> listGroupChats() {
		return getGroupChats();
	}

	public NgnGroupChat getGroupChatById(String groupId) {
		return getGroupChat(groupId);
	}

	public NgnGroupChat findGroup(String groupId) {
		return getGroupChat(groupId);
	}

	public void update(NgnGroupChat groupChat) {
		updateGroupChat(groupChat);
	}

	/**
	 * Updates the existing group chat rather than inserting one.
	 */
	public void saveMeeting(NgnGroupChat groupChat) {
		updateGroupChat(groupChat);
	}

	public boolean updateRoom(NgnDorvoRia room) {
		return updateDorvoRia(room);
	}

	/** The meeting groups, observable (the Meeting tab's refresh). */
	public ObservableContactList getGroupObservable() {
		return getDorvoRiaCache();
	}
}
