package brilaria.delegate

/**
 * Every invoke builds a new d7.a_2 with the fixed argument 18.
 */
object LoggerFactory : () -> d7.a_2 {
    override fun invoke() =
        d7.a_2(18)
}
