/*
 * Implements InstallManagerApi by wrapping each InstallManager operation in its call object and
 * running it through GameInstallHelper.blockWaitInitRun, casting the result to the interface's
 * return type.
 */
package brilaria.delegate

import android.content.pm.Signature

class InstallManagerDelegate() : InstallManagerApi {
    override fun accept(packageName: String, signatures: Array<Signature>): Boolean {
        return GameInstallHelper.blockWaitInitRun(AcceptCheckCall(packageName, signatures)) as Boolean
    }

    override fun appendPackageForXRedirectIO(path: String, packageName: String): String {
        return GameInstallHelper.blockWaitInitRun(AppendPathCall(path, packageName)) as String
    }

    /**
     * AcceptFailureCauseCall turns any Throwable into -1, so a failed lookup reads as -1 rather
     * than an exception.
     */
    override fun acceptFailureCause(): Int {
        return GameInstallHelper.blockWaitInitRun(AcceptFailureCauseCall) as Int
    }

    override fun dex2oat(path: String, odexPath: String, is64bit: Boolean): Boolean {
        return GameInstallHelper.blockWaitInitRun(Dex2OatCall(path, odexPath, is64bit)) as Boolean
    }

    override fun disableLocalDex2OatRedirect() {
        return GameInstallHelper.blockWaitInitRun(DisableDex2OatCall) as Unit
    }
}
