package brilaria.delegate

import core.client.MetaCore

/**
 * Used only as the final fallback of BrilaRiaDelegate.version.
 */
object VersionCall : () -> String {
    override fun invoke() = MetaCore.get().version()
}
