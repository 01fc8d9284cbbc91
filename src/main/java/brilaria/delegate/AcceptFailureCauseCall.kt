/*
 * Reads InstallManager's accept failure cause, printing any Throwable's stack trace and returning
 * -1 instead.
 */
package brilaria.delegate

import core.client.InstallManager

object AcceptFailureCauseCall : () -> Int {
    override fun invoke() = try {
        InstallManager.get().acceptFailureCause()
    } catch (e: Throwable) {
        e.printStackTrace()
        -1
    }
}
