package util.sequence

/**
 * Yields values until initializer or getNextValue returns null.
 */
internal class GeneratorSequence<T : Any>(
    private val initializer: () -> T?,
    private val getNextValue: (T) -> T?
) : Sequence<T> {

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        private var nextState: Int = -2 // -2 for initial unknown, -1 for next unknown, 0 for done, 1 for continue
        private var nextItem: T? = null

        private fun calcNext() {
            // initializer runs once; later values come from the previous item.
            nextItem = if (nextState == -2)
                initializer()
            else
                getNextValue(nextItem!!)
            // Null ends the sequence; state 0 stops any further calls to either function.
            nextState = if (nextItem == null) 0 else 1
        }

        override fun next(): T {
            if (nextState < 0) {
                calcNext()
            }
            if (nextState == 0) throw NoSuchElementException()
            val result = nextItem as T
            // Do not clean nextItem -- need to keep state for getting next value
            // nextState = -1 mark state as yielded, next value not computed yet
            nextState = -1
            return result
        }

        override fun hasNext(): Boolean {
            // The computed item is cached, so repeated hasNext calls do not advance.
            if (nextState < 0) {
                calcNext()
            }
            return nextState == 1
        }
    }
}
