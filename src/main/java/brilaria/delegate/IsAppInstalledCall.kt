/*
 * Defers MetaCore's installed check for one package; BrilaRiaDelegate may answer locally instead.
 */
package brilaria.delegate

import core.client.MetaCore

class IsAppInstalledCall(val packageName: String) : () -> Boolean {
    override fun invoke() =
        MetaCore.get().isAppInstalled(packageName)

}
