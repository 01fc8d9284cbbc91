/*
 * Returns a new empty ArrayList with initial capacity 18 on each invoke.
 */
package brilaria.delegate

object LoggerFactory : () -> java.util.ArrayList<Any> {
    override fun invoke() =
        java.util.ArrayList<Any>(18)
}
