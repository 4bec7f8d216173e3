/*
 * Closed range over a Comparable type, with both bounds inclusive, that is empty whenever start is
 * greater than endInclusive.
 */
package util.range

interface ComparableRange<T: Comparable<T>> {
    val endInclusive: T

   val start: T

    /**
     * Returns `true`if this value is in the range specified by the minimum and maximum values of the range.
     */
    operator fun contains(value: T): Boolean = value >= start && value <= endInclusive

    fun isEmpty(): Boolean = start > endInclusive
}
