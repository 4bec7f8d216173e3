package util.range

/**
 * Int counterpart of [LongProgression]: the values from start towards endInclusive by step.
 */
abstract class IntProgression(start: Int, endInclusive: Int, step: Int) : Iterable<Int> {

    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
    }

    val first: Int = start

    // last value actually reached when stepping from start towards endInclusive
    val last: Int = progressionLastElement(start.toLong(), endInclusive.toLong(), step.toLong()).toInt()

    private val step: Int = step

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)
}
