/*
 * Queries the provider's installation path and passes the cursor to InstallationReader.
 */
package app.host.provider

import android.app.Application

internal class InstallationInit (private val application: Application) : () -> Unit {
    override fun invoke() {
        HostDataProvider.queryWithBlock(application,"installation",InstallationReader)
    }
}
