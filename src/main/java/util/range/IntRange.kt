/*
 * Int progression with step one that also acts as a ComparableRange, mapping start and
 * endInclusive onto the progression's first and last.
 */
package util.range

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), ComparableRange<Int> {

    override operator fun contains(value: Int): Boolean = start <= value && value <= endInclusive

    /**
     * All empty ranges are equal whatever their bounds, so 5..2 equals 1..0; hashCode returns -1
     * for every empty range to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean =  other is IntRange && (isEmpty() && other.isEmpty() || start == other.start && endInclusive == other.endInclusive)

    override val endInclusive: Int get() = last

    override val start: Int get() = first

    override fun hashCode(): Int = if (isEmpty()) -1 else 31 * start + endInclusive

    override fun isEmpty(): Boolean = start > endInclusive

    override fun toString(): String = "$start..$endInclusive"

    companion object
    {
        val EMPTY : IntRange = IntRange(1, 0)
    }
}
