/*
 * Queries the provider's buildConfig path and passes the cursor to BuildConfigCursorReader.
 */
package app.host.provider

import android.app.Application

internal class BuildConfigInit (private val  application:Application) : () -> Unit {
    override fun invoke() {
        HostDataProvider.queryWithBlock(application,"buildConfig", BuildConfigCursorReader)
    }
}
