/*
 * Copies MetaCore's installed package names into a fresh ArrayList, or an empty one on null.
 */
package brilaria.delegate

import core.client.MetaCore

object InstalledPackagesCall : () -> ArrayList<String> {
    override fun invoke(): ArrayList<String> =
        MetaCore.get().getInstalledAppPackageNames()?.let(::ArrayList) ?: arrayListOf()
}
