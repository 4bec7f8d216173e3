/*
 * Wraps one history event and its row position, with child events and seen and expanded flags.
 */
package app.history

import org.norlevan.ngn.model.NgnHistoryEvent

class HistoryEntry(
    val event: NgnHistoryEvent,
    val position: Int
) : HistoryRow() {

    override fun getViewType() = 1
    var seen = false
    val children = ArrayList<NgnHistoryEvent>()
    var expanded = true
}
