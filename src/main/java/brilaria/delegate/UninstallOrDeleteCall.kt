/*
 * Defers MetaCore.uninstallOrDelete for one package, forwarding its deleteData flag unchanged when
 * invoked.
 */
package brilaria.delegate

import core.client.MetaCore

class UninstallOrDeleteCall(
    private val packageName: String,
    private val deleteData: Boolean
) : () -> Unit {
    override fun invoke() = MetaCore.get().uninstallOrDelete(packageName, deleteData)

}
