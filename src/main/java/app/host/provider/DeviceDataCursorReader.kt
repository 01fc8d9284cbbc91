/*
 * Reads one row of device identifiers from a provider cursor and saves it to the id store and to
 * HostDataProvider. A null, empty or failing cursor logs a warning and changes nothing. A
 * non-empty cursor is closed after reading, whether reading succeeds or fails.
 */
package app.host.provider

import android.database.Cursor
import com.meta.box.assist.library.model.DeviceData
import app.net.Logger
import app.cursor.getBooleanByName
import app.cursor.getIntByName
import app.cursor.getStringByName

internal object DeviceDataCursorReader : (Cursor?)->Unit {

    override fun invoke(cursor:Cursor?) {
        val deviceData: DeviceData? = cursor?.let {
            if (it.count <= 0) {
                // An empty cursor is closed quietly and yields no data
                runCatching { it.close() }
                return@let null
            }
            try {
                if (assist.provider.HostAssist.isDebug) {
                    Logger.info("DataProvider read columns:${it.columnNames.contentToString()}")
                }
                it.let {

                    // Only the first row is used.
                    it.moveToFirst()
                    // Values are passed by position, so this order must match the DeviceData
                    // constructor.
                    DeviceData(
                        it.getStringByName("onlyId"),
                        it.getStringByName("smId"),
                        it.getStringByName("imei"),
                        it.getStringByName("androidId"),
                        it.getStringByName("oaid")
                    )
                }
            } catch (e: Throwable) {
                null.also { e.printStackTrace() }
            } finally {
                runCatching { it.close() }
            }
        }
        if (deviceData == null) {
            Logger.warn("DeviceData get Null")
            return
        }
        val propertyStore = HostDataProvider.getStore().idStore
        // The version counter grows by one per successful read (2 becomes 3) and is copied to
        // HostDataProvider.deviceVersion.
        val version = propertyStore.lastUpdateDeviceDataVersion + 1
        propertyStore.lastUpdateDeviceDataVersion = version
        propertyStore.deviceData = deviceData
            HostDataProvider.deviceVersion = version
        HostDataProvider.deviceData = deviceData
        Logger.info("DeviceData $deviceData")
    }
}
