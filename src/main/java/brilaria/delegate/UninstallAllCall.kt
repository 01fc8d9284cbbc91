/*
 * Defers MetaCore.uninstallAll until invoked, passing the deleteData flag through unchanged.
 */
package brilaria.delegate

import core.client.MetaCore

class UninstallAllCall(private val deleteData: Boolean) : () -> Unit {
    override fun invoke() = MetaCore.get().uninstallAll(deleteData)

}
