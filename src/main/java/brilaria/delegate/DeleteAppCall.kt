/*
 * Asks MetaCore to delete an app but keep its data, reporting false on exceptions or null.
 */
package brilaria.delegate

import core.client.MetaCore

class DeleteAppCall(val packageName: String) : () -> Boolean {
    override fun invoke() = kotlin.runCatching {
        MetaCore.get().deleteAppButSaveUserData(packageName)
    }.getOrNull() == true
}
