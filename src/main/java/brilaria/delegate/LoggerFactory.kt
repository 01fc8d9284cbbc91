package brilaria.delegate

/**
 * Every invoke builds a new ArrayList with the fixed argument 18.
 */
object LoggerFactory : () -> java.util.ArrayList<Any> {
    override fun invoke() =
        java.util.ArrayList<Any>(18)
}
