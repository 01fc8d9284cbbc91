/*
 * Builds a new ProcessDelegate per invoke; MetaDelegates.processProvider caches the first.
 */
package brilaria.delegate

object ProcessFactory : () -> ProcessDelegate {
    override fun invoke() = ProcessDelegate()
}
