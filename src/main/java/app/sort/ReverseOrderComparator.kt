/*
 * Orders comparables descending by swapping operands to compareTo; reversed() returns the
 * ascending singleton.
 */
package app.sort

object ReverseOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(first: Comparable<Any>, next: Comparable<Any>): Int {
        return next.compareTo(first)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return NaturalOrderComparator
    }
}
