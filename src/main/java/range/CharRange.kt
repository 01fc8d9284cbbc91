/*
 * Closed character range in which every empty range, with start after end, equals every other
 * empty range.
 */
package range

class CharRange(
    override val start: Char,
    override val endInclusive: Char,
) : ClosedRange<Char> {

    protected constructor():this(0.toChar(),0.toChar())

    fun containsChar(c: Char): Boolean {
        return start <= c && c <= endInclusive
    }

    override fun equals(other: Any?): Boolean {
        // Empty ranges compare equal whatever their bounds, so hashCode gives them all the same
        // value.
        return other is CharRange && (isEmpty() && other.isEmpty()
                || start == other.start && endInclusive == other.endInclusive)
    }

    override fun hashCode(): Int {
        // For example, 'a'..'b' hashes to 31 * 97 + 98 = 3105.
        return if (isEmpty()) -1 else (31 * start.code + endInclusive.code)
    }

    override fun isEmpty(): Boolean {
        return start > endInclusive
    }

    override fun toString(): String {
        return "$start..$endInclusive"
    }

    companion object {
        init {
            CharRange(1.toChar(), 0.toChar())
        }
    }

}
