/*
 * Orders comparables by their own compareTo; reversed() hands back the descending singleton.
 */
package app.sort

object NaturalOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(first: Comparable<Any>, next: Comparable<Any>): Int {
        return first.compareTo(next)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return ReverseOrderComparator
    }
}
