/*
 * Keeps the chat history for each remote party on top of the shared history store. It adds,
 * deletes, re-stamps and searches message events, and tracks which incoming messages are still
 * unseen and which message ids are pending. Changes are written to the store, mostly while holding
 * a lock on the store object, and are then broadcast to observers as a Bundle keyed "add",
 * "update", "delete", "clear" or "type". Reads walk the store's index, which maps a party to its
 * list of events. The per-party unseen id sets are built from that index at construction and kept
 * current by the update, mark-seen, add-unseen and clear methods.
 */
package com.pelnerio.norlevan.im;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.ngn.utils.DateTimeUtils;
import org.norlevan.ngn.utils.HistoryNotifier;

import app.ar.ChatUtils;
import app.chat.EventDirection;
import app.download.DownloadItem;
import app.download.Downloader;
import app.download.DownloaderRegistry;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import search.SearchFilter;
import app.util.MediaFileHelper;
import app.util.UiHelper;
import api.GroupChatDirectory;

/**
 * Observers receive one Bundle per change: "add", "update" and "delete" carry the event, "clear"
 * carries the party id, and "type" is "unseen" or "seen" for counter changes.
 */
public class ImHistoryManager extends Observable {

    final String tag = ImHistoryManager.class.getCanonicalName();
    private static Map registry = new TreeMap();
    private Downloader downloadTask;
    /**
     * Maps a remote party to a TreeSet of unique ids of its unseen messages, so adding the same id
     * twice counts once; sets may stay in the map while empty.
     */
    HashMap unseenByParty;

    // singleton accessor
    private static ImHistoryManager instance;
    private GroupChatDirectory store;

    /**
     * Position bookkeeping written only by getPagedMessages.
     */
    private int lastPosition;
    /**
     * A concurrent set of message ids; add and remove report a change only when the set actually
     * changed.
     */
    private Set pendingIds;
    /**
     * Bound to the main looper so download callbacks update event state and notify observers on
     * the UI thread.
     */
    private Handler mainHandler;

    private ImHistoryManager() {
        // init data store
        store = NotificationEngine.getInstance().getHistoryService();

        pendingIds = new ConcurrentSkipListSet<String>();
        mainHandler = new Handler(Looper.getMainLooper());
        // The index must be assigned before buildUnseenIndex, because that method reads every
        // event through getAllEvents, which flattens this index.
        index = store.getIndex();
        buildUnseenIndex();
    }

    private void notifyUnseen() {
        setChanged();
        Bundle data = new Bundle();
        data.putString("type", "unseen");
        notifyObservers(data);
    }

    private void notifySeen() {
        setChanged();
        Bundle data = new Bundle();
        data.putString("type", "seen");
        notifyObservers(data);
    }

    private void notifyUpdate(NgnHistorySMSEvent input) {
        setChanged();
        Bundle data = new Bundle();
        data.putSerializable("update", input);
        notifyObservers(data);

    }


    /**
     * Walks the whole party list and keeps the last Draft it meets, so with several drafts the one
     * latest in list order wins; returns null when the party has no list or no draft.
     */
    private NgnHistorySMSEvent findDraft(String partyId) {
        NgnHistorySMSEvent draft = null;
        List list = (List) index.get(partyId);
        if (list != null && !list.isEmpty()) {
            for (Iterator iterator = list.iterator(); iterator
                    .hasNext(); ) {
                NgnHistoryEvent event = (NgnHistoryEvent) iterator.next();
                NgnHistorySMSEvent evt = (NgnHistorySMSEvent) event;
                if (NgnHistoryEvent.StatusType.Draft == evt.getStatus()) {
                    draft = evt;
                }
            }
        }
        return draft;
    }

    /**
     * Double-checked creation: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two threads from both constructing it.
     */
    public static ImHistoryManager getInstance() {
        if (instance == null) {
            synchronized (ImHistoryManager.class) {
                if (instance == null) {
                    instance = new ImHistoryManager();
                }

            }
        }
        return instance;

    }

    private HistoryNotifier index;

    /**
     * Rebuilds the unseen sets from scratch by scanning every event; only events not yet seen
     * whose status is Incoming or WaitingDownload count, and each is filed under its remote party.
     * Ends by broadcasting "unseen".
     */
    private void buildUnseenIndex() {
        List list = this.getAllEvents();

        unseenByParty = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            NgnHistorySMSEvent evt = (NgnHistorySMSEvent) list.get(i);
            // type 8 entries are system notifications and never count as unseen
            if (!evt.isSeen() && ((evt.getStatus() == NgnHistoryEvent.StatusType.Incoming) || (evt.getStatus() == NgnHistoryEvent.StatusType.WaitingDownload))
                    && evt.getImType() != 8) {

                String remote = evt.getRemoteParty();
                if (unseenByParty.keySet().contains(remote)) {
                    ((Set) unseenByParty.get(remote)).add(evt.getUniqueId());
                } else {
                    unseenByParty.put(remote, new TreeSet());
                    ((Set) unseenByParty.get(remote)).add(evt.getUniqueId());
                }
            }
        }
        notifyUnseen();
    }


    /**
     * Decides whether a date separator is needed before newItem. It returns false when the index
     * or the party's list is empty, so the first message of a party always gets one.
     */
    private boolean isSameDayAsHistory(NgnHistorySMSEvent newItem) {
        int s = index.size();
        if (s == 0)
            return false;

        //find item in index
        List itemList = getMessagesByParty(newItem.getRemoteParty());
        if (itemList.isEmpty())
            return false;

        // A normal message is compared only with the last event in the party list, while a system
        // notification must match the day of an existing type-8 event to count as the same day.
        if (!newItem.isSystemNotification()) {
            //neu la normal th? get last item in DB => check same day or not
            NgnHistorySMSEvent lastMessage = (NgnHistorySMSEvent) itemList.get(itemList.size() - 1);
            return DateTimeUtils.isSameDay(new Date(newItem.getStartTime()), new Date(lastMessage.getStartTime()));
        } else {
            //neu la notification item th? loop all notification item, if has day aldready => return true;
            for (Iterator iterator = itemList.iterator(); iterator.hasNext(); ) {
                NgnHistoryEvent event = (NgnHistoryEvent) iterator.next();
                NgnHistorySMSEvent evt = (NgnHistorySMSEvent) event;
                if ((evt.getImType() == 8)
                        && DateTimeUtils.isSameDay(new Date(newItem.getStartTime()), new Date(evt.getStartTime()))) {
                    return true;

                }
            }

        }
        return false;
    }


    private void notifyDelete(NgnHistorySMSEvent message) {
        setChanged();
        Bundle data = new Bundle();
        data.putSerializable("delete", message);
        notifyObservers(data);
    }

    private void notifyClear(String partyId) {
        setChanged();
        Bundle data = new Bundle();
        data.putString("clear", partyId);
        notifyObservers(data);
    }


    private void notifyAdd(NgnHistorySMSEvent message) {
        setChanged();
        Bundle data = new Bundle();
        data.putSerializable("add", message);
        notifyObservers(data);
    }


    /**
     * Only drops the static reference; the next getInstance builds a new manager, which reloads
     * the index and rebuilds the unseen sets from the store.
     */
    public void reset() {
        instance = null;
    }

    /**
     * Consumes the party's draft: the draft is deleted from the store and its text returned, or ""
     * when there is none.
     */
    public String takeDraftContent(String jid) {
        String res = "";
        NgnHistorySMSEvent draft = findDraft(jid);
        if (draft != null) {
            deleteMessage(draft);
            res = draft.getContent();
        }
        return res;
    }

    /**
     * IMService is told about the change only when the id was really present.
     */
    public boolean removePending(String msgId) {
        boolean res = pendingIds.remove(msgId);
        if (res)
            IMService.onPendingChanged();
        return res;
    }

    /**
     * Type-8 events are deleted from the store without a "delete" broadcast, so observers are not
     * told about removed system notifications.
     */
    public synchronized boolean deleteMessage(NgnHistorySMSEvent event) {
        boolean res = false;
        synchronized (store) {
            res = store.deleteEvent(event);
        }
        if (event.getImType()!=8)
            notifyDelete(event);
        return res;
    }

    /**
     * Searches only the given party's list, so an id stored under another party is reported as not
     * found and nothing is deleted.
     */
    public synchronized boolean removeMessageById(String fromJid, String msgId) {
        NgnHistorySMSEvent msg = findMessageInParty(fromJid, msgId);
        if (msg == null) {
            HistoryServiceImpl.logHistory("IM_HISTORY", "@removeMessageById not found message: fromJid=" + fromJid + ", msgId=" + msgId);
            return false;
        }
        HistoryServiceImpl.logHistory("IM_HISTORY", "@removeMessageById fromJid=" + fromJid + ", msgId=" + msgId + ", msg ok ? " + (msg != null));

        boolean res = false;
        synchronized (store) {
            res = store.deleteEvent(msg);
        }
        notifyDelete(msg);
        return res;
    }

    /**
     * Re-stamps the matching event with the current time and Cancelled status. It then deletes and
     * re-adds it so it moves to its new time position, which may also insert a date separator, and
     * finally broadcasts "update". Any exception is printed and the method returns false.
     */
    public synchronized boolean cancelMessage(String msgId) {
        try {
            List list = this.getAllEvents();
            for (int i = 0; i < list.size(); i++) {
                NgnHistorySMSEvent evt = (NgnHistorySMSEvent) list.get(i);
                if (evt.getUniqueId().equals(msgId)) {
                    evt.setStartTime(System.currentTimeMillis());
                    evt.setStatus(NgnHistoryEvent.StatusType.Cancelled);
                    deleteMessage(evt);
                    addMessage(evt);
                    notifyUpdate(evt);
                    return true;

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Marks the party's messages seen and then broadcasts "seen" so counters refresh.
     */
    public void markAllSeen(String partyId) {
        markPartySeen(partyId);
        notifySeen();
    }

    /**
     * Duplicate ids are not added again and do not trigger onPendingChanged.
     */
    public boolean addPending(String msgId) {
        boolean res = pendingIds.add(msgId);
        if (res)
            IMService.onPendingChanged();
        return res;
    }

    /**
     * Starts from all events when the filter names no party, or from that party's list. In
     * advanced mode it narrows by an inclusive time range and by IM type. Finally it keeps events
     * whose content contains the keyword, ignoring case.
     */
    public List searchMessages(SearchFilter filter) {
        List results = new ArrayList();

        List messageSet = new ArrayList();
        if (filter.getRemoteParty() == null || filter.getRemoteParty().trim().length() == 0) {
            messageSet.addAll(getAllEvents());
        } else {
            messageSet.addAll(getMessagesByParty(filter.getRemoteParty()));
        }


        // In non-advanced mode no type filter runs, so every IM type, type 8 included, reaches the
        // keyword match.
        if (filter.isAdvanced()) {
            if (filter.isDateRange()) {
                List tmpItems = new ArrayList();
                tmpItems.addAll(messageSet);
                messageSet.clear();
                for (Iterator it = tmpItems.iterator(); it.hasNext(); ) {
                    NgnHistoryEvent event = (NgnHistoryEvent) it.next();
                    // Both bounds are inclusive: with fromTime 100 and toTime 200, events at 100
                    // and at 200 are kept.
                    if (event.getStartTime() >= filter.getFromTime() && event.getStartTime() <= filter.getToTime())
                        messageSet.add(event);
                }
            }


            // IM types to keep; 1 and 0 are always included
            List filterTypes = new ArrayList();
            filterTypes.add(Integer.valueOf(1));
            filterTypes.add(Integer.valueOf(0));

            // Other types, 3, 8 and 10 among them, are never in this list, so an advanced search
            // drops them. With only video included, the kept types are 0, 1 and 4.
            if (filter.isIncludeLocation())
                filterTypes.add(Integer.valueOf(2));
            if (filter.isIncludeVideo())
                filterTypes.add(Integer.valueOf(4));
            if (filter.isIncludeLink())
                filterTypes.add(Integer.valueOf(5));
            if (filter.isIncludeSound())
                filterTypes.add(Integer.valueOf(6));

            List tmpItems = new ArrayList();
            tmpItems.addAll(messageSet);
            messageSet.clear();
            for (Iterator it = tmpItems.iterator(); it.hasNext(); ) {
                NgnHistoryEvent event = (NgnHistoryEvent) it.next();
                // getImType is boxed to Integer here, so the contains check matches the Integer
                // values added above.
                if (filterTypes.contains(((NgnHistorySMSEvent) event).getImType())) {
                    messageSet.add(event);
                }
            }
        }
        for (Iterator it = messageSet.iterator(); it.hasNext(); ) {
            NgnHistoryEvent event = (NgnHistoryEvent) it.next();
            NgnHistorySMSEvent msg = (NgnHistorySMSEvent) event;
            if (msg.getContent().toLowerCase().contains(filter.getKeyword().toLowerCase())) {
                results.add(msg);
            }
        }

        return results;
    }


    /**
     * Messages come first, then contacts. The contact match lowercases both the names and the
     * keyword, so it is case-insensitive.
     */
    public List searchAll(SearchFilter filter) {
        List rs = new ArrayList();
        List msgRs = searchMessages(filter);
        List<NgnContact> ctRs = new ArrayList();
        if (filter.isIncludeContacts()) {
            // Contacts are matched on display name or user id against the same keyword, without
            // any date or type filter.
            for (Object item : NotificationEngine.getInstance().getContactService().getContactList().getList()) {
                NgnContact c = (NgnContact) item;
                if (c.getDisplayName().toLowerCase().contains(filter.getKeyword().toLowerCase()) ||
                        c.getUserId().toLowerCase().contains(filter.getKeyword().toLowerCase()))
                    ctRs.add(c);
            }
        }
        rs.addAll(msgRs);
        rs.addAll(ctRs);
        return rs;
    }

    /**
     * Sets the status to Delivered and moves startTime to endTime before re-adding the event.
     * For example, with endTime 1000 the event is stored at 1000, so startTime is not below
     * endTime.
     */
    public synchronized boolean markDelivered(String mid) {
        try {
            // Scans every party; the first event whose non-empty unique id equals mid is updated.
            // Deleting before re-adding lets storeMessage place it by its new start time and
            // recheck the date separator.
            List list = this.getAllEvents();
            for (int i = 0; i < list.size(); i++) {
                NgnHistorySMSEvent evt = (NgnHistorySMSEvent) list.get(i);
                if ((evt != null)) {
                    String msgId = evt.getUniqueId();
                    if (!TextUtils.isEmpty(msgId) && msgId.equals(mid)) {
                        deleteMessage(evt);
                        evt.setStatus(NgnHistoryEvent.StatusType.Delivered);
                        evt.setStartTime(evt.getEndTime());
                        addMessage(evt);
                        notifyUpdate(evt);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Only an Incoming event that is already marked seen is removed from its party's unseen set.
     * Other statuses leave the sets unchanged, and nothing is broadcast here.
     */
    public synchronized boolean updateMessage(NgnHistorySMSEvent message) {
        if ((message.getStatus() == NgnHistoryEvent.StatusType.Incoming) && message.isSeen()) {
            // drop it from the unseen set
            String remote = message.getRemoteParty();
            if (unseenByParty.keySet().contains(remote)) {
                ((Set) unseenByParty.get(remote)).remove(message.getUniqueId());
                HistoryServiceImpl.logHistory("IM_HISTORY", "IMHistoryServices @updateMessage = " + ((Set) unseenByParty.get(remote)).size());
            }
        }
        boolean res = false;
        synchronized (store) {
            res = store.updateEvent(message);
        }
        return res;
    }

    /**
     * Sets the status, persists it through updateMessage and then broadcasts "update".
     */
    public void updateStatus(NgnHistorySMSEvent msg, NgnHistoryEvent.StatusType state) {
        msg.setStatus(state);
        updateMessage(msg);
        notifyUpdate(msg);
    }


    /**
     * Rejects any message whose startTime is below endTime. A message that markDelivered has
     * re-stamped (startTime = endTime) still takes further state changes. Sent is
     * ignored once the message is Delivered or Seen, so a status never moves back. Any other new
     * state is refused.
     */
    public boolean updateMessageState(String msgId, NgnHistoryEvent.StatusType newState) {
        HistoryServiceImpl.logHistory("IM_HISTORY", "IM_HISTORY @updateMessageState: mid=" + msgId + ", newState=" + newState.name());
        boolean ok = false;

        // This list is used only as the monitor for the update block below.
        List list = this.getAllEvents();
        NgnHistorySMSEvent msg = findMessage(msgId);

        HistoryServiceImpl.logHistory("IM_HISTORY", "IM_HISTORY @updateMessageState: find msg ? " + (msg == null ? "null" : msg.getMessageInDetails()));

        if (msg == null) {
        } else {
            //make sure time of msg must be sent time
            if (msg.getStartTime() < msg.getEndTime()) {
                Log.e(tag, "OPPs, startT = " + msg.getStartTime() + ", endT= " + msg.getEndTime() + ", msgId = " + msgId);
                return false;
            }

            if (newState==NgnHistoryEvent.StatusType.Cancelled
                    || newState==NgnHistoryEvent.StatusType.Failed
                    || newState==NgnHistoryEvent.StatusType.Waiting
                    || (newState==NgnHistoryEvent.StatusType.Sent && (msg.getStatus() != NgnHistoryEvent.StatusType.Delivered && msg.getStatus() != NgnHistoryEvent.StatusType.Seen))
                    || newState==NgnHistoryEvent.StatusType.Delivered
                    || newState==NgnHistoryEvent.StatusType.Seen ) {
                // safe to do now
            } else
                return false;


            HistoryServiceImpl.logHistory("IM_HISTORY", "IM_HISTORY ok to do more now with prefered msg state! NewState=" + newState + ", yes ? " + msg.needBurning() + ", details=" + msg.getMessageInDetails());
            synchronized (list) {
                // Seen is written straight to the store and broadcast. If the message burns after
                // reading, BurnManager is told only after the Seen status is stored.
                if (newState == NgnHistoryEvent.StatusType.Seen) {
                    msg.setStatus(newState);
                    store.updateEvent(msg);
                    if (msg.needBurning()) {
                        BurnManager.getInstance().checkBurnAfterSeenSignal(msg.getRemoteParty(), msg.getUniqueId());
                    }
                    notifyUpdate(msg);

                } else {
                    updateStatus(msg, newState);
                }
                ok = true;
            }

        }
        return ok;
    }

    /**
     * On a match the event gets the new id and Outgoing status, is persisted and broadcast, and
     * true is returned; an unknown old id returns false.
     */
    public boolean replaceUniqueId(String oldMsgId, String newId) {

        NgnHistorySMSEvent msg = findMessage(oldMsgId);

        if (msg == null) {
        } else {
            msg.setUniqueId(newId);
            msg.setStatus(NgnHistoryEvent.StatusType.Outgoing);
            updateMessage(msg);
            notifyUpdate(msg);
            return true;
        }
        return false;
    }

    /**
     * For each not-yet-seen event of the party, except ones marked for burning, it sets seen,
     * persists the event, sends a seen signal for that id and drops the id from the unseen set.
     * Burning messages therefore stay unseen. When no unseen messages remain for any party, the
     * unseen notification is cleared.
     */
    public void markPartySeen(String receiver) {
        List<String> sentSeenIds = new ArrayList<String>();
        List list = (List) index.get(receiver);
        if (list == null)
            list = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            NgnHistorySMSEvent evt = (NgnHistorySMSEvent) list.get(i);
            if (!evt.isSeen() && !evt.needBurning()) {
                evt.setSeen(true);

                // updateMessage clears only Incoming events from the unseen set, so the explicit
                // removal below also covers WaitingDownload entries.
                updateMessage(evt);
                //flush seen status cached
                IMService.getInstance().sendSeenSignalTo(receiver, evt.getUniqueId());
                if (unseenByParty.keySet().contains(receiver)) {
                    ((Set) unseenByParty.get(receiver)).remove(evt.getUniqueId());
                    HistoryServiceImpl.logHistory("IM_HISTORY", "IMHistoryServices @updateSeenAllMessages = " + ((Set) unseenByParty.get(receiver)).size());
                }
            }
        }
        //sending 1 seen signal for remoteJid of uniqueParty
        if (sentSeenIds.size() > 0)
            IMService.getInstance().sendSeenSignalTo(receiver, sentSeenIds.get(0));
        int total = getTotalUnseen();
        if (total == 0) {
            NotificationEngine.getInstance().clearUnseenNotification();
        }

    }

    /**
     * Stored as a Draft event, for which storeMessage adds no date separator; getLastMessage skips
     * drafts, and takeDraftContent consumes them.
     */
    public void saveDraft(String jid, String draft) {
        NgnHistorySMSEvent smsEvent = new NgnHistorySMSEvent(jid, NgnHistoryEvent.StatusType.Draft);
        smsEvent.setContent(draft);
        addMessage(smsEvent);
    }

    /**
     * The processing flag makes a second call for the same event return at once while its download
     * is in flight. The flag is cleared in onFailure and onComplete.
     */
    public void downloadAttachment(NgnHistorySMSEvent event, boolean saveToStorage) {
        if (event.isProcessingFileAttach())
            return;

        event.setProcessingFileAttach(true);
        // Direction is taken before the status becomes WaitingDownload, and the callbacks use this
        // value to restore Incoming or Outgoing.
        final boolean outgoing = EventDirection.isOutgoing(event);
        event.setStatus(NgnHistoryEvent.StatusType.WaitingDownload);

        notifyUpdate(event);

        String remoteParty = event.getRemoteParty();
        DownloaderRegistry dl = DownloaderRegistry.getInstance(AppContext.getContext());
        // One downloader is used per remote party; the field keeps only the most recent one.
        downloadTask = dl.getDownloader(remoteParty);
        downloadTask.enqueue(event, new DownloadItem.DownloadListener() {
            @Override
            public void onFailure(Context context, NgnHistorySMSEvent event) {
                event.setProcessingFileAttach(false);
                if (!outgoing)
                    event.setStatus(NgnHistoryEvent.StatusType.Incoming);
                else
                    event.setStatus(NgnHistoryEvent.StatusType.Outgoing);
                notifyUpdate(event);
            }

            @Override
            public void onComplete(Context context, NgnHistorySMSEvent msg, String downloadedFile) {
                msg.setProcessingFileAttach(false);
                msg.setLocalPath(downloadedFile);

                //check d3ay du info
                File f = new File(downloadedFile);
                if (f.exists()) {
                    msg.setFileName(f.getName());
                    msg.setFileSize(f.length());
                    if (TextUtils.isEmpty(msg.getFileMime()))
                        msg.setFileMime(UiHelper.guessMimeType(context, f.getAbsolutePath()));
                    //check audio duration
                    if (msg.getImType() == 3) {
                        boolean savedDuration = false;
                        int d = 0;
                        try {
                            d = Integer.parseInt(msg.getInfo());
                            savedDuration = true;
                        } catch (Exception ex) {
                        }
                        if (!savedDuration || d == 0) {
                            try {
                                MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(downloadedFile));
                                msg.setInfo(String.valueOf((double) ((mediaPlayer.getDuration() + 500L) / 1000f)));
                                mediaPlayer.release();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }

                // The file details are persisted before the main-thread step that restores the
                // status and notifies observers.
                updateMessage(msg);
                mainHandler.post(new Runnable() {

                    public void run() {
                        // A value above 100 is what marks the download as finished for the
                        // progress display.
                        msg.setDownloadPercent(101);
                        if (!outgoing)
                            msg.setStatus(NgnHistoryEvent.StatusType.Incoming);
                        else
                            msg.setStatus(NgnHistoryEvent.StatusType.Outgoing);
                        notifyUpdate(msg);
                        if (saveToStorage) {
                            File targetDir = null;
                            String prefix = "";

                            // Only type 4, saved as video with prefix "MOV", and type 10, saved as
                            // file with prefix "FILE", are copied out; other types leave after the
                            // update.
                            if (msg.getImType() == 4) {
                                targetDir = AppContext.getVideoDir();
                                prefix = "MOV";
                            } else if (msg.getImType() == 10) {
                                targetDir = AppContext.getFileDir();
                                prefix = "FILE";
                            }

                            if (targetDir == null)
                                return;

                            DateFormat df = new SimpleDateFormat("yyyyMMdd");
                            String filename = msg.getFileName();
                            // Takes the text after the last dot as the extension. "clip.mp4" gives
                            // "mp4"; a name without a dot is used whole.
                            String ext = filename.substring(filename.lastIndexOf('.') + 1);
                            // Builds prefix_yyyyMMdd_uniqueId.ext from today's date. For example,
                            // a video with id abc and file clip.mp4 becomes MOV_yyyyMMdd_abc.mp4
                            // with the date filled in.
                            String targetName = String.format(prefix + "_%s_%s.%s", df.format(new Date(System.currentTimeMillis())).toString(), msg.getUniqueId(), ext);
                            MediaFileHelper.saveMediaFile(msg.getLocalPath(), targetDir.getAbsolutePath(), targetName, msg.getUniqueId(), msg.getImType());
                        }
                    }
                });
            }

            @Override
            public void onProgress(final int i, NgnHistorySMSEvent event) {
                mainHandler.post(new Runnable() {

                    public void run() {
                        event.setDownloadPercent(i);
                    }

                });
            }

        });
    }

    public synchronized boolean addMessage(NgnHistorySMSEvent event) {
        return storeMessage(event, true);
    }

    /**
     * Under the store lock it ensures the conversation exists and adds a date separator event when
     * the message is not a draft and starts a new day. It starts any needed download for incoming
     * attachments and then adds the event. Each of these steps is broadcast with "add", except the
     * download, which broadcasts "update".
     */
    public synchronized boolean storeMessage(NgnHistorySMSEvent event, boolean insertToStream) {
        HistoryServiceImpl.logHistory("IM_HISTORY", "@addMessage " + event.getMessageInDetails());

        boolean res = false;
        synchronized (store) {
            ChatEngine.ensureConversation(event.getRemoteParty());

            //check isSameDayWithLastMessage or not.
            if (event.getStatus() != NgnHistoryEvent.StatusType.Draft && !isSameDayAsHistory(event)) {
                NgnHistorySMSEvent notiEvent = ChatSession.createNumericEvent(event.getRemoteParty(), event.getStartTime());
                store.addEvent(notiEvent, false);
                notifyAdd(notiEvent);
            }


            // download file mp3, png, ...
            if (!EventDirection.isOutgoing(event)
                    && ChatUtils.needsDownload(event)) {
                // The download starts before the event is stored, so its "update" broadcast
                // reaches observers before the event's own "add".
                downloadAttachment(event, false);
            }


            res = store.addEvent(event, insertToStream);
            notifyAdd(event);
        }


        HistoryServiceImpl.logHistory("IM_HISTORY", "@addMessage res ? " + res);

        return res;
    }

    /**
     * Records the id as unseen for its party, creating the party's set on first use. No broadcast
     * is sent, so callers refresh counters themselves.
     */
    public void addUnseen(NgnHistorySMSEvent evt) {
        String remote = evt.getRemoteParty();
        if (unseenByParty.keySet().contains(remote)) {
            ((Set) unseenByParty.get(remote)).add(evt.getUniqueId());
            HistoryServiceImpl.logHistory("IM_HISTORY", "IMHistoryServices @addNewUnseenMessage = " + ((Set) unseenByParty.get(remote)).size());

        } else {
            unseenByParty.put(remote, new TreeSet());
            ((Set) unseenByParty.get(remote)).add(evt.getUniqueId());
            HistoryServiceImpl.logHistory("IM_HISTORY", "IMHistoryServices @addNewUnseenMessage init unseen = " + ((Set) unseenByParty.get(remote)).size());
        }

    }


    /**
     * Unseen tracking for the party is dropped and broadcast before the stored events are deleted.
     * Any exception makes the method return false.
     */
    public synchronized boolean clearConversation(String fromJid) {
        try {
            //clear flag for unseen contact jid set
            unseenByParty.remove(fromJid);
            notifyUnseen();

            boolean res = false;
            synchronized (store) {
                res = store.deleteEventsByParty(fromJid);
            }

            notifyClear(fromJid);
            return res;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Linear scan over every party's events, returning the first id match. Any exception during
     * the scan ends it with null.
     */
    public NgnHistorySMSEvent findMessage(String mid) {
        try {
            List list = this.getAllEvents();
            for (int i = 0; i < list.size(); i++) {
                NgnHistorySMSEvent evt = (NgnHistorySMSEvent) list.get(i);
                if (evt.getUniqueId().equals(mid))
                    return evt;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Same lookup limited to one party's list; an unknown party gives null.
     */
    public NgnHistorySMSEvent findMessageInParty(String partyId, String mid) {
        try {
            List list = (List) index.get(partyId);
            if (list == null)
                list = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                NgnHistorySMSEvent evt = (NgnHistorySMSEvent) list.get(i);
                if (evt.getUniqueId().equals(mid))
                    return evt;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Returns the live concurrent set, so changes made through it skip the onPendingChanged
     * notification.
     */
    public Set getPendingIds() {
        return pendingIds;
    }

    /**
     * Returns the last event in list order that is neither a system notification (type 8) nor a
     * draft, or null when none remains.
     */
    public NgnHistorySMSEvent getLastMessage(String partyId) {

        NgnHistorySMSEvent event = null;
        List list = (List) index.get(partyId);
        if (list != null && !list.isEmpty()) {
            for (Iterator iterator = list.iterator(); iterator
                    .hasNext(); ) {
                NgnHistoryEvent histEvt = (NgnHistoryEvent) iterator.next();
                NgnHistorySMSEvent evt = (NgnHistorySMSEvent) histEvt;
                if (evt.getImType() == 8)
                    continue;
                if (NgnHistoryEvent.StatusType.Draft != evt.getStatus()) {
                    event = evt;
                }
            }
        }

        return event;
    }


    public static String currentChatJid;
    /**
     * Number of events requested per page by getPagedMessages.
     */
    final int pageSize = 40;

    /**
     * Passing 0 resets lastPosition. Afterwards lastPosition becomes one past the list index of
     * the page's last event, or size minus one when the page is empty but the party has events.
     */
    public List getPagedMessages(String partyId, int i) {
        HistoryServiceImpl.logHistory("IM-HISTORY", "@getListMessage > " + partyId + ", " + i);
        Log.e("mon", "getListMessage " + i);
        if (i == 0)
            this.lastPosition = 0;
        else if (lastPosition == 0)
            this.lastPosition = i;

        List list = (List) index.get(partyId);
        if (list == null)
            list = new ArrayList();
        List resultList = getMessagesPage(partyId, i, pageSize);

        if (resultList.size() > 0)
            lastPosition = list.indexOf(resultList.get(resultList.size() - 1)) + 1;
        else if (list.size() > 0)
            lastPosition = list.size() - 1;
        return resultList;
    }

    /** Every stored event, newest first. */
    public List getRecentMessages() {
        // Sorts a copy, so the index lists keep their own order; the comparator reverses the
        // arguments to put the latest start time first.
        List list = new ArrayList(getAllEvents());
        java.util.Collections.sort(list, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return Long.compare(((NgnHistoryEvent) b).getStartTime(), ((NgnHistoryEvent) a).getStartTime());
            }
        });
        return list;
    }

    public HistoryNotifier getIndex() {
        return index;
    }

    /**
     * Returns a list of all events in the history.
     *
     * @return a list of all events
     */
    public List getAllEvents() {
        return HistoryServiceImpl.flattenValues(index);
    }


    /**
     * Returns the list of events by remote party.
     *
     * @param remoteParty the remoteParty identifying events to return
     * @return a list of all events by remoteParty
     */
    public List getMessagesByParty(String remoteParty) {
        // Returns the index's own list when present, so callers that modify it change the index;
        // an unknown party gets a fresh empty list.
        List res = (List) index.get(remoteParty);
        if (res != null)
            return res;
        return new ArrayList();
    }


    /**
     * Returns a paged list of events by remote party.
     *
     * @param remoteParty    the remoteParty identifying events to return
     * @param latestPosition number of newest events to skip
     * @return a list of all events by remoteParty
     */
    public List getMessagesPage(String remoteParty, int latestPosition, int pageSize) {
        List res = new ArrayList();
        List list = (List) index.get(remoteParty);
        if (list == null)
            list = new ArrayList();


        Log.e("mon", "latestPosition=" + latestPosition + " size==" + list.size());

        // Skipping as many events as the list holds, or more, yields an empty page.
        if (latestPosition >= list.size())
            return res;

        // Counts back from the newest end. With 100 events, pageSize 40 and latestPosition 0,
        // begin is 61 and end is 100, so the page holds indexes 61 to 99. With latestPosition 10,
        // the page runs from 51 to 89. Both bounds are clamped at 0.
        int begin = list.size() - pageSize - latestPosition + 1;
        int end = list.size() - latestPosition;
        if (begin < 0)
            begin = 0;
        if (end < 0)
            end = 0;

        Log.e("mon", "getMessagesByRemoteParty begin=" + begin + " end=" + end + " size==" + list.size());

        List subList = list.subList(begin, end);

        for (Iterator it = subList.iterator(); it
                .hasNext(); ) {
            NgnHistoryEvent event = (NgnHistoryEvent) it.next();
            // Events whose remote party differs from the requested one are left out of the page.
            if (event.getRemoteParty().equals(remoteParty))
                res.add((NgnHistorySMSEvent) event);
        }
        return res;
    }

    /**
     * Size of the party's unseen set, or 0 when the party has none.
     */
    public int getUnseenCount(String partyId) {
        if (unseenByParty.containsKey(partyId))
            return ((Set) unseenByParty.get(partyId)).size();
        return 0;
    }

    /**
     * Sums every party's unseen set; empty sets left in the map add nothing.
     */
    public int getTotalUnseen() {
        int total = 0;
        Collection list = unseenByParty.values();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Set set = (Set) it.next();
            total += set.size();
        }
        HistoryServiceImpl.logHistory("IM_HISTORY", "IMHistoryServices @getTotalUnseen = " + total);
        return total;
    }
}
