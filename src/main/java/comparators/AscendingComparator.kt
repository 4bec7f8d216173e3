/*
 * Orders comparables naturally, smallest first; reversed() returns the DescendingComparator
 * singleton instead of wrapping.
 */
package comparators

internal object AscendingComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return a.compareTo(b)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return DescendingComparator
    }
}
