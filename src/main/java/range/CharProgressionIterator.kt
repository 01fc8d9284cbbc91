/*
 * Iterates characters from start toward end by a signed step and yields nothing when the step
 * points away from end.
 */
package range

import java.util.NoSuchElementException

internal class CharProgressionIterator(
    start: Char,
    end: Char,
    private val step: Int
) : CharIterator() {
    private val last = end.code
    /**
     * With step 1, 'a' to 'e' starts with remaining true; with step -1 the same bounds start
     * false, and next is set to last.
     */
    private var remaining = if (step > 0) start.compareTo(end) <= 0 else start.compareTo(end) >= 0
    private var next = if (remaining) start.code else last


    override fun hasNext(): Boolean {
        return remaining
    }

    override fun nextChar(): Char {
        val current = next
        // Reaching last ends the iteration: that character is returned once, and any later call
        // throws.
        if (current == last) {
            if (!remaining) throw NoSuchElementException()
            remaining = false
        } else {
            next += step
        }
        return current.toChar()
    }

}
