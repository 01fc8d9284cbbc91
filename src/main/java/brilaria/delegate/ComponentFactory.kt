/*
 * Builds a new ComponentDelegate per invoke; MetaDelegates.componentProvider caches the first.
 */
package brilaria.delegate

object ComponentFactory : () -> ComponentDelegate {
    override fun invoke() = ComponentDelegate()
}
