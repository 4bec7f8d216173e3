/*
 * Long arithmetic progression iterated from first to last by step, whose construction rejects a
 * zero step and Long.MIN_VALUE.
 */
package util.range

abstract class LongProgression(start: Long, endInclusive: Long, step: Long)   : Iterable<Long> {

    init {
        // These checks run before the property initializers below, so an invalid step never
        // reaches progressionLastElement.
        if (step == 0L) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Long.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Long.MIN_VALUE to avoid overflow on negation.")
    }

    val first : Long = start

    // last value actually reached when stepping from start towards endInclusive
    val last : Long = progressionLastElement(start, endInclusive, step)

    private val step : Long = step

    override fun iterator(): LongIterator = LongProgressionIterator(first, last, step)

    companion object
}
