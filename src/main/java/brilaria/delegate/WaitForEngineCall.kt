/*
 * Runs MetaCore.waitForEngine, capturing any exception in the returned Result instead of throwing.
 */
package brilaria.delegate

import core.client.MetaCore

object WaitForEngineCall : () -> Result<Unit> {
    override fun invoke() = kotlin.runCatching {
        MetaCore.get().waitForEngine()
    }
}
