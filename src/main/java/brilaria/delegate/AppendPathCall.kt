/*
 * Defers InstallManager.appendPackageForXRedirectIO for one path and package until invoked,
 * returning its string.
 */
package brilaria.delegate

import core.client.InstallManager

class AppendPathCall(private val path: String, private val packageName: String) : () -> String {
    override fun invoke() = InstallManager.get().appendPackageForXRedirectIO(path, packageName)
}
