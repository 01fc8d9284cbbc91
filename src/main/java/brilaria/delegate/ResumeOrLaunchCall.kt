/*
 * Defers MetaCore.resumeOrLaunchApp for one package, returning its Boolean when invoked.
 */
package brilaria.delegate

import core.client.MetaCore

class ResumeOrLaunchCall(val packageName: String) : () -> Boolean {
    override fun invoke() =
        MetaCore.get().resumeOrLaunchApp(packageName)

}
