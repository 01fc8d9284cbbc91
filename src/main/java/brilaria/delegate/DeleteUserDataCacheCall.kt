/*
 * Defers clearing one package's user data cache in MetaCore until invoked.
 */
package brilaria.delegate

import core.client.MetaCore

class DeleteUserDataCacheCall(val packageName: String) : () -> Unit {
    override fun invoke() {
        MetaCore.get().deleteUserDataCache(packageName)
    }
}
