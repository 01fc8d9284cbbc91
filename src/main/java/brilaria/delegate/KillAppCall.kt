/*
 * Kills one package through MetaCore, always for user 0 since userId is fixed.
 */
package brilaria.delegate

import core.client.MetaCore

class KillAppCall(val packageName: String) : () -> Unit {
    private val userId: Int = 0
    override fun invoke() =
        MetaCore.get().killApp(packageName, userId)
}
