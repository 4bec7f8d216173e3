/*
 * Orders comparables largest first by swapping arguments; reversed() returns the
 * AscendingComparator singleton.
 */
package comparators

internal object DescendingComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return AscendingComparator
    }
}
