/*
 * Queries the provider's device path and passes the cursor to DeviceDataCursorReader.
 */
package app.host.provider

import android.app.Application

internal class DeviceInit(private val application: Application) : () -> Unit {
    override fun invoke() {
        HostDataProvider.queryWithBlock(application, "device", DeviceDataCursorReader)
    }
}
