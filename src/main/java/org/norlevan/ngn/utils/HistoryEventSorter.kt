/*
 * Sorts a history event list in place by startTime, oldest first.
 */
package org.norlevan.ngn.utils

import org.norlevan.ngn.model.NgnHistoryEvent

fun ArrayList<NgnHistoryEvent>.sortByStartTimeAscending() {
    sortWith(object : Comparator<NgnHistoryEvent> {
        private fun compareLongsDesc(x: Long, y: Long) =
            if (x > y) {
                -1
            } else if (x == y) {
                0
            } else {
                1
            }

        // The arguments are swapped into a descending comparison, so the net order is ascending: a
        // start of 5 sorts before 9.
        private fun compareByStart(o1: NgnHistoryEvent, o2: NgnHistoryEvent) =
            compareLongsDesc(o2.startTime, o1.startTime)

        override fun compare(p1: NgnHistoryEvent, p2: NgnHistoryEvent) = compareByStart(p1, p2)
    })
}
