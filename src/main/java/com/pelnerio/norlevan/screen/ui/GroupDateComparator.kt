/*
 * Sorts GroupedHistory items by the date that MeetingUtils parses from each group's subtitle, with
 * compare delegating to compareGroups.
 */
package com.pelnerio.norlevan.screen.ui

import app.history.GroupedHistory
import com.pelnerio.norlevan.mcu.MeetingUtils
import java.text.ParseException
import java.util.Comparator
import java.util.Date

// Orders history groups by date, newest first.
class GroupDateComparator : Comparator<GroupedHistory?> {
    private fun compareDates(lhd: Date, rhd: Date): Int {
        // Compares epoch milliseconds in reverse, so a later lhd yields -1 and the later date
        // sorts first.
        return if (lhd.time > rhd.time) -1 else if (lhd.time == rhd.time) 0 else 1
    }

    fun compareGroups(lhs: GroupedHistory?, rhs: GroupedHistory?): Int {
        try {
            val lhd: Date = MeetingUtils.parseDate(lhs?.subtitle)
            val rhd: Date = MeetingUtils.parseDate(rhs?.subtitle)

            return compareDates(lhd, rhd)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // Reached only after a ParseException, and lhs is then ordered before rhs.
        return -1
    }

    override fun compare(o1: GroupedHistory?, o2: GroupedHistory?): Int {
        return compareGroups(o1, o2)
    }
}
