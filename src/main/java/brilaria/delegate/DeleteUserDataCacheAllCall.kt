/*
 * Defers MetaCore.deleteUserDataCacheAll until invoked; exceptions from it propagate to the
 * caller.
 */
package brilaria.delegate

import core.client.MetaCore

object DeleteUserDataCacheAllCall : () -> Unit {
    override fun invoke() {
        MetaCore.get().deleteUserDataCacheAll()
    }

}
