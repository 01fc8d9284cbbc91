/*
 * Defers MActivityManager.killAllApps until invoked, through one shared stateless object.
 */
package brilaria.delegate

import core.client.MActivityManager

object KillAllAppsCall : () -> Unit {
    override fun invoke() = MActivityManager.get().killAllApps()
}
