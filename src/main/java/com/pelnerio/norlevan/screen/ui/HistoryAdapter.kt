/*
 * Shows call history in a RecyclerView as date header rows, each followed by one row per remote
 * party. loadHistoryEvents takes the date-keyed grouping from historyService, orders the groups as
 * today, yesterday, then older dates newest first, and flattens them into HistoryRow items. The
 * result replaces the shared events list on the lifecycle scope's main dispatcher under a lock on
 * events, and then notifyDataSetChanged runs under a lock on the adapter. Tapping an entry clears
 * its missed-call badge and passes the event and its children to the HistoryListener.
 */
package com.pelnerio.norlevan.screen.ui

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.bumptech.glide.RequestBuilder
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.mcu.MeetingUtils
import com.pelnerio.norlevan.screen.ScreenHome
import app.binding.CallHistoryItemBinding
import app.binding.ListHeaderSelectorBinding
import app.notification.NotificationEngine
import image.glide2.ImageLoader
import app.history.GroupedHistory
import items.HeaderItem
import app.history.HistoryEntry
import app.history.HistoryRow
import org.norlevan.ngn.model.NgnContact
import org.norlevan.ngn.model.NgnHistoryEvent
import org.norlevan.ngn.model.NgnHistoryEvent.StatusType
import org.norlevan.ngn.utils.DateTimeUtils
import service.ContactDirectory
import api.GroupChatDirectory
import app.util.DateFormatter

import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The activity must be a ScreenHome, because clearing and loading cast it to toggle the back
 * button. Construction runs a full load at once through init.
 */
class HistoryAdapter(
    val activity: Activity,
    private val lifecycle: Lifecycle,
    private val historyService: GroupChatDirectory
) : RecyclerView.Adapter<ViewHolder>(), Filterable {

    interface HistoryListener {
        fun onEventSelected(historyEvent: NgnHistoryEvent, children: ArrayList<NgnHistoryEvent>)

        fun onEventsCleared()
    }

    private var listener: HistoryListener? = null

    /**
     * Holds the flattened rows in display order, each a HeaderItem or a HistoryEntry, and is
     * guarded by synchronized(events) whenever it is replaced.
     */
    private val events = ArrayList<HistoryRow?>()

    /**
     * Replaced on every non-empty load by MeetingUtils.formatDate of today and of yesterday, then
     * matched against the grouped map's keys.
     */
    private var todayKey: String = "day_today"
    private var yesterdayKey: String = "day_yesterday"

    private val contactService: ContactDirectory = NotificationEngine.getInstance().contactService

    init {
        this.loadHistoryEvents(true)
    }

    /**
     * Clears the service and the list synchronously on the calling thread, unlike
     * loadHistoryEvents, which publishes through a coroutine.
     */
    fun clearHistory() {
        this.historyService.clear()

        (this.activity as ScreenHome).setBackButtonVisible(false)

        synchronized(events) { events.clear() }
        synchronized(this) { notifyDataSetChanged() }
    }

    fun setListener(listener: HistoryListener) {
        this.listener = listener
    }

    /**
     * Synchronized on the adapter, so overlapping loads from init, the filter thread or other
     * callers build their rows one at a time. Publication still happens later on the main thread.
     */
    @Synchronized
    fun loadHistoryEvents(showAll: Boolean) {
        // showAll only decides this emptiness check; the rows themselves are built from
        // historyService.mapCallHistory.
        val historyEvents = NotificationEngine.getInstance().meetingManager.getCallHistory(showAll)

        // With no history the list is emptied and the listener is told, but the back button is
        // left as it was.
        if (historyEvents.size == 0) {
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                synchronized(events) {
                    events.clear()
                    this@HistoryAdapter.listener?.onEventsCleared()
                }
                synchronized(this@HistoryAdapter) {
                    notifyDataSetChanged()
                }
            }
            return
        }

        val groupedMap = this.historyService.mapCallHistory
        val calendar: Calendar = Calendar.getInstance()
        // Recomputed on each load, so a reload after midnight moves the previous day's group under
        // the yesterday label.
        todayKey = MeetingUtils.formatDate(calendar.time)

        calendar.add(Calendar.DATE, -1)
        yesterdayKey = MeetingUtils.formatDate(calendar.time)

        val groups: ArrayList<GroupedHistory> = ArrayList()
        val rows: ArrayList<HistoryRow?> = ArrayList()

        if (groupedMap.size() != 0) {
            var todaysHistory: List<NgnHistoryEvent>? = null
            var yesterdaysHistory: List<NgnHistoryEvent>? = null

            @Suppress("UNCHECKED_CAST")
            for (dateEntry in groupedMap.entries as Set<Map.Entry<String, List<NgnHistoryEvent>>>) {
                val key = dateEntry.key
                val events = dateEntry.value

                // Today's and yesterday's groups are held back from sorting so they can be
                // inserted first, with labels from DateFormatter.
                if (key == todayKey) {
                    todaysHistory = events
                } else if (key == yesterdayKey) {
                    yesterdaysHistory = events
                } else {
                    val groupedHistory: GroupedHistory = GroupedHistory(
                        MeetingUtils.toTimestamp(key), key, events
                    )

                    groups.add(groupedHistory)
                }
            }

            // Only the older dates are sorted here. For example, sorted [D3, D1] becomes
            // [yesterday, D3, D1] and then [today, yesterday, D3, D1] after the two inserts below.
            Collections.sort(groups, GroupDateComparator())

            // insert yesterday's events at the start of the list
            if (yesterdaysHistory != null) {
                groups.add(
                    0, GroupedHistory(
                        DateFormatter.getYesterdayLabel(), yesterdayKey, yesterdaysHistory
                    )
                )
            }
            // insert today's events at the start of the list, ahead of yesterday's
            if (todaysHistory != null) {
                groups.add(
                    0, GroupedHistory(
                        DateFormatter.getTodayLabel(), todayKey, todaysHistory
                    )
                )
            }

            var index = 0

            for (entry in groups) {
                var history: NgnHistoryEvent? = null

                val headerItem: HeaderItem = HeaderItem(entry.title)
                rows.add(headerItem)

                // Every party in remoteParties must have a non-empty list in eventsByParty, or the
                // !! or the [0] throws. The first event of that list is the one shown.
                for (roomId in entry.remoteParties!!) {
                    history = entry.eventsByParty?.get(roomId)!![0]

                    val entryItem: HistoryEntry = HistoryEntry(
                        history,
                        entry.eventsByParty!![roomId]!!.size
                    )

                    // seen is set from hasMissedCall, so true here means the row shows the
                    // missed-call badge until it is tapped.
                    entryItem.seen = entry.hasMissedCall(entryItem.event.remoteParty)

                    index = entry.remoteParties!!.indexOf(roomId)

                    // Every party row except the group's last is marked expanded, and bind shows
                    // the bottom row only then. For example, parties [a, b, c] give true, true,
                    // false.
                    entryItem.expanded = index != entry.remoteParties!!.size - 1

                    // All of the party's events, including the displayed first one, are kept as
                    // children for onEventSelected.
                    entryItem.children.addAll(entry.eventsByParty!![roomId]!!)

                    rows.add(entryItem)
                }
            }
        }

        // The new rows replace events on the main thread. onEventsCleared is called whenever any
        // rows are published, and the back button is shown only if rows exist.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            synchronized(events) {
                events.clear()

                if (!rows.isEmpty()) {
                    events.addAll(rows)

                    this@HistoryAdapter.listener?.onEventsCleared()

                    (this@HistoryAdapter.activity as ScreenHome).setBackButtonVisible(true)
                } else {
                    (this@HistoryAdapter.activity as ScreenHome).setBackButtonVisible(false)
                }
            }
            synchronized(this@HistoryAdapter) {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The constraint is ignored. performFiltering, which Android's Filter runs on a worker thread,
     * reloads all history and returns empty FilterResults, and publishResults only refreshes the
     * views.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                loadHistoryEvents(true);

                return FilterResults()
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return events.size
    }

    /**
     * 0 is a header row and 1 is a history entry, as returned by each row's getViewType.
     * onCreateViewHolder and onBindViewHolder throw for any other value.
     */
    override fun getItemViewType(position: Int): Int {
        return events[position]!!.getViewType()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                val headerHolder: HeaderViewHolder = holder as HeaderViewHolder
                val headerItem: HeaderItem = events[position] as HeaderItem
                headerHolder.bind(headerItem)
            }
            1 -> {
                val entry: HistoryEntry = events[position] as HistoryEntry

                val itemHolder: HistoryItemViewHolder = holder as HistoryItemViewHolder

                val itemView: View = itemHolder.bind(entry, this.contactService)

                // The listener is replaced on every bind and captures the position current at bind
                // time.
                itemView.setOnClickListener {
                    onItemClick(
                        entry, position, itemView
                    )
                }
            }
            else -> throw IllegalStateException("unsupported item type")
        }
    }

    /**
     * Clearing seen and rebinding this position hides the missed-call badge before the listener
     * receives the event and its children.
     */
    private fun onItemClick(item: HistoryEntry, position: Int, view: View) {
        item.seen = false
        notifyItemChanged(position)

        listener?.onEventSelected(item.event, item.children)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            0 -> {
                val headerBingind: ListHeaderSelectorBinding =
                    ListHeaderSelectorBinding.inflate(LayoutInflater.from(this.activity), viewGroup, false)
                HeaderViewHolder(headerBingind)
            }
            1 -> {
                val historyItemBinding: CallHistoryItemBinding = CallHistoryItemBinding.inflate(
                    LayoutInflater.from(this.activity), viewGroup, false
                )
                HistoryItemViewHolder(historyItemBinding)
            }
            else -> throw IllegalStateException("unsupported item type")
        }
    }

    class HistoryItemViewHolder(private val binding: CallHistoryItemBinding?) : ViewHolder(
        /* itemView = */  binding!!.root
    ) {

        fun bind(historyItem: HistoryEntry, contactService: ContactDirectory): View {
           val historyEntry: NgnHistoryEvent = historyItem.event

            val status: StatusType? = historyEntry.status
            // Outgoing and Failed share the outbound icon, and any other or null status leaves the
            // image as it was.
            when (status) {
                StatusType.Outgoing, StatusType.Failed -> binding!!.screenTabHistoryItemAvImageViewType.setImageResource(
                    R.drawable.outbound_call
                )

                StatusType.Incoming -> binding!!.screenTabHistoryItemAvImageViewType.setImageResource(
                    R.drawable.inbound_call
                )

                StatusType.Missed -> binding!!.screenTabHistoryItemAvImageViewType.setImageResource(
                    R.drawable.missed_call
                )

                else -> {}
            }

            // The remote party must resolve to a contact, since a null result throws here.
            val contact: NgnContact = contactService.getContactByUri(historyEntry.getRemoteParty())!!

            val nameStr: StringBuilder = StringBuilder()
            nameStr.append(contact.displayName)
            // A count above 1 is appended, so a position of 3 shows the name followed by (3).
            if (historyItem.position > 1) {
                nameStr.append(" (")
                nameStr.append(historyItem.position)
                nameStr.append(")")
            }

            binding!!.screenTabHistoryItemAvTextViewRemote.text = nameStr.toString()
            val dateStr: String = DateTimeUtils.getTimeString(
                Date(
                    historyEntry.startTime
                ), false
            )

            binding!!.screenTabHistoryItemAvTextViewDate.text = dateStr

            val glideRequest: RequestBuilder<Drawable?> = ImageLoader
                .createGlide(binding!!.root.context)
                .load(contact.avatarRemoteUrl)
                .placeholder(R.drawable.call_user_contact)
            glideRequest.into(binding!!.ivAvatar)

            binding!!.tvMissingCall.visibility = if (historyItem.seen) View.VISIBLE else View.GONE

            binding!!.bottomRow.root.visibility = if (historyItem.expanded) View.VISIBLE else View.GONE

            return this.itemView
        }

    }

    class HeaderViewHolder(private val binding: ListHeaderSelectorBinding?) :
        ViewHolder(binding!!.root) {

        fun bind(headerItem: HeaderItem?) {
            binding!!.title.text = headerItem!!.title
        }
    }

}
