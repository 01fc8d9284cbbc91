package util.sequence

fun <T> Iterator<T>.asSequence(): Sequence<T> {
    val sequence: Sequence<T> = object : Sequence<T> {
        // Every iterator() call returns this same iterator, so only one pass is possible.
        override fun iterator(): Iterator<T> = this@asSequence
    }
    // wrap so that the sequence can be iterated only once
    return if (sequence is ConstrainedOnceSequence<*>) sequence else ConstrainedOnceSequence(sequence)
}

internal fun <T : Any> generateSequence(seed: T?, nextFunction: (T) -> T?): Sequence<T> =
    if (seed == null)
        /**
         * A null seed gives an empty sequence without calling nextFunction.
         */
        EmptySequence
    else
        GeneratorSequence({ seed }, nextFunction)
