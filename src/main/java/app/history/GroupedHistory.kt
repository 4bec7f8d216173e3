/*
 * Groups history events by remote party when constructed, recording parties in first-seen order
 * and which of them had a missed call.
 */
package app.history

import org.norlevan.ngn.model.NgnHistoryEvent

class GroupedHistory(
    val title: String?,
    val subtitle: String?,
    private val events: List<NgnHistoryEvent>?
) : HistoryRow() {
    override fun getViewType() = viewType
    private var missedParties : MutableSet<String>? = null
    val remoteParties: ArrayList<String>? = ArrayList()
    private val viewType = 1
    /**
     * Keep below missedParties and remoteParties: groupEvents writes both, and initializers run in
     * declaration order.
     */
    val eventsByParty = groupEvents()

    private fun groupEvents(): HashMap<String, ArrayList<NgnHistoryEvent>> {
        val map = HashMap<String, ArrayList<NgnHistoryEvent>>()
        var lastParty = "@_#_@"
        var entry :ArrayList<NgnHistoryEvent>? = null

        if(missedParties == null) missedParties = HashSet()

        events!!.forEach {
            val remoteParty = it.remoteParty

            if(it.status == NgnHistoryEvent.StatusType.Missed )
                missedParties!!.add(remoteParty!!)

            // On a party change, the run so far is filed under the previous party and any existing
            // list reopened, so parties A,A,B,A give A three events and B one.
            if(remoteParty != lastParty) {
                entry?.run { map.put(lastParty, this) }
                entry = map.get(remoteParty)
                if(entry == null) {
                    entry = ArrayList()
                    remoteParties!!.add(remoteParty)
                }
            }
            entry!!.add(it);
            lastParty = remoteParty!!;
        }
        entry?.run { map.put(lastParty, this) }
        return map
    }

    fun hasMissedCall(remoteParty: String): Boolean {
        return missedParties!!.contains(remoteParty)
    }
}
