/*
 * Defers MetaCore.isAppActive for one package until invoked; exceptions propagate.
 */
package brilaria.delegate

import core.client.MetaCore

class IsAppActiveCall(val packageName: String) : () -> Boolean {
    override fun invoke()=
        MetaCore.get().isAppActive(packageName)

}
