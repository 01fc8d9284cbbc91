/*
 * Lazily skips the first count elements of another sequence. Skipping happens on the iterator's
 * first hasNext or next, so the source is untouched until iteration starts. Chained drops fold
 * into one DropSequence by adding counts.
 */
package util.sequence

internal class DropSequence<T>(private val sequence: Sequence<T>, private val count: Int) :
    Sequence<T>, DropTakeSequence<T> {
    init {
        count >= 0 || throw IllegalArgumentException("count must be non-negative, but was $count.")
    }

    override fun iterator(): Iterator<T> {

        return DropIterator(this)
    }

    private class DropIterator<T>(drop: DropSequence<T>) : Iterator<T> {
        private val iterator: Iterator<T> = drop.sequence.iterator()

        /**
         * Counts down to zero while elements are skipped and stays there afterwards.
         */
        private var left: Int = drop.count

        override fun hasNext(): Boolean {
            while (left > 0 && iterator.hasNext()) {
                iterator.next()
                left--
            }
            return iterator.hasNext()
        }

        override fun next(): T {
            while (left > 0 && iterator.hasNext()) {
                iterator.next()
                left--
            }
            return iterator.next()
        }
    }

    override fun drop(n: Int): Sequence<T> {
        val count = count + n
        // If the sum overflows Int and turns negative (for example Int.MAX_VALUE plus 1), this
        // sequence is wrapped instead of adding.
        return if (count < 0) DropSequence(this, n) else DropSequence(sequence, count)
    }
}
