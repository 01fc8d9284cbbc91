/*
 * Defers InstallManager.disableLocalDex2OatRedirect until invoked, through one shared stateless
 * object.
 */
package brilaria.delegate

import core.client.InstallManager

object DisableDex2OatCall : () -> Unit {
    override fun invoke() = InstallManager.get().disableLocalDex2OatRedirect()
}
