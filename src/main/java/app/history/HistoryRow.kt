/*
 * Base type for history list rows; each subclass reports its view type.
 */
package app.history

abstract class HistoryRow {
    abstract fun getViewType(): Int

    companion object
}
