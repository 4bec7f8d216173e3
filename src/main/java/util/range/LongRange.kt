/*
 * Step-one long range exposing first and last as start and endInclusive, with inclusive membership
 * on both ends.
 */
package util.range

class LongRange(start: Long, endInclusive: Long) : LongProgression(start, endInclusive, 1), ComparableRange<Long> {

    override operator fun contains(value: Long): Boolean = first <= value && value <= last

    override fun equals(other: Any?): Boolean = other is LongRange && (isEmpty() && other.isEmpty() || first == other.first && last == other.last)

    override val endInclusive: Long get() = last

    override val start: Long get() = first

    /**
     * Folds each 64-bit bound to 32 bits with x xor (x ushr 32); for example, 0..1 gives 31*0+1 =
     * 1, and empty ranges all give -1 to match equals.
     */
    override fun hashCode(): Int = if (isEmpty()) -1 else (31 * (first xor (first ushr 32)) + (last xor (last ushr 32))).toInt()

    override fun isEmpty(): Boolean = first > last

    override fun toString(): String = "$first..$last"

    companion object
    {
        val EMPTY : LongRange = LongRange(1, 0)
    }
}
