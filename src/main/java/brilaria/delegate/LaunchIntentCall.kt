/*
 * Forwards a possibly null package name and a user id to MetaCore.getLaunchIntent when invoked.
 */
package brilaria.delegate

import android.content.Intent
import core.client.MetaCore

class LaunchIntentCall(val packageName: String?, val userId: Int) : () -> Intent? {
    override fun invoke() = MetaCore.get().getLaunchIntent(packageName, userId)
}
