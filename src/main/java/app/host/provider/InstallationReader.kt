/*
 * Turns a cursor from the host into InstallationData. When that works, it stores the data in the
 * id store and in HostDataProvider under a version one higher than the last stored. A null, empty
 * or unreadable cursor only logs a warning and changes nothing, and a cursor that is passed in is
 * closed whether or not the read succeeds.
 */
package app.host.provider

import android.database.Cursor
import app.cursor.getLongByName
import app.cursor.getStringByName
import app.net.Logger
import com.meta.box.assist.library.model.InstallationData

/** Reads the host's installation row and keeps it, like DeviceDataCursorReader. */
internal object InstallationReader : (Cursor?) -> Unit {

    override fun invoke(cursor: Cursor?) {
        val installationData: InstallationData? = cursor?.let {
            if (it.count <= 0) {
                // The empty cursor is closed here because the finally block below is not reached
                // on this path.
                runCatching { it.close() }
                return@let null
            }
            try {
                it.moveToFirst()
                InstallationData(
                    installationId = it.getStringByName("installationId"),
                    channelId = it.getStringByName("channelId"),
                    apkChannelId = it.getStringByName("apkChannelId"),
                    metaTracking = it.getStringByName("metaTracking"),
                    metaVerseVersion = it.getStringByName("metaVerseVersion"),
                    superGameId = it.getLongByName("superGameId"),
                    metaVerseEngineVersion = it.getStringByName("metaVerseEngineVersion")
                )
            } catch (e: Throwable) {
                // Any exception while reading yields null, so both stores keep their previous
                // data.
                null.also { e.printStackTrace() }
            } finally {
                runCatching { it.close() }
            }
        }
        if (installationData == null) {
            Logger.warn("InstallationData get Null")
            return
        }
        val propertyStore = HostDataProvider.getStore().idStore
        // The version counts stored updates. For example, a stored 4 becomes 5, and the same 5 is
        // written to HostDataProvider.
        val version = propertyStore.lastUpdateInstallationDataVersion + 1
        propertyStore.lastUpdateInstallationDataVersion = version
        propertyStore.installationData = installationData
        HostDataProvider.installationVersion = version
        HostDataProvider.installationData = installationData
        Logger.info("InstallationData $installationData")
    }
}
