/*
 * Wraps a single value behind an interface. Value is the data-class implementation, so equality
 * follows the wrapped value.
 */
package app.value

interface ValueHolder<T> {
    val value: T

    companion object {
        val UNIT: Unit = Unit
    }

    data class Value<T>(
        override val value: T
    ) : ValueHolder<T>
}
