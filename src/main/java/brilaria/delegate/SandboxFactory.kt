/*
 * Builds a new SandboxDelegate per invoke; MetaDelegates.sandboxProvider caches the first.
 */
package brilaria.delegate

object SandboxFactory : () -> SandboxDelegate {
    override fun invoke() = SandboxDelegate()
}
