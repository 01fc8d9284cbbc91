/*
 * Defers InstallManager.dex2oat with the stored package, path and isArt flag, returning its
 * Boolean result.
 */
package brilaria.delegate

import core.client.InstallManager

class Dex2OatCall(
    private val packageName: String,
    private val path: String,
    private val isArt: Boolean,
) : () -> Boolean {
    override fun invoke() =
        InstallManager.get().dex2oat(packageName, path, isArt)

}
