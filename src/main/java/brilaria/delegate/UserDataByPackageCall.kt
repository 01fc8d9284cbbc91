/*
 * Fetches MetaCore's user data for one package as a List, returning null on exceptions or null
 * results.
 */
package brilaria.delegate

import core.client.MetaCore

class UserDataByPackageCall (private val packageName: String) : () -> List<String>? {
    override fun invoke() =
        kotlin.runCatching {
            MetaCore.get().getUserDataByPackage(packageName)
        }.getOrNull()?.toList()

}
