/*
 * Defers InstallManager.accept for one package and its signatures until the wrapper is invoked.
 */
package brilaria.delegate

import android.content.pm.Signature
import core.client.InstallManager

class AcceptCheckCall(private val packageName: String, private val signatures: Array<Signature>) : () -> Boolean {
    override fun invoke() = InstallManager.get().accept(packageName, signatures)
}
