package brilaria.delegate

/**
 * Calling BrilaRiaFactory() builds a new BrilaRiaDelegate on every invoke.
 */
object BrilaRiaFactory : () -> IBrilaRiaDelegate {
    override fun invoke() = BrilaRiaDelegate()
}
