package items

import app.history.HistoryRow

/**
 * A date header row of the call history list.
 */
class HeaderItem(val title: String?) : HistoryRow() {
    override fun getViewType() = 0
}
