/*
 * Reads one row of build settings from a provider cursor, then saves it to the host's key-value
 * stores and to HostDataProvider. A null, empty or failing cursor logs a warning and writes
 * nothing. A non-empty cursor is closed after reading, whether reading succeeds or fails.
 */
package app.host.provider

import android.database.Cursor
import com.meta.box.assist.library.model.BuildConfigData
import com.meta.box.assist.data.model.DevEnvType
import app.net.Logger
import app.cursor.getBooleanByName
import app.cursor.getIntByName
import app.cursor.getStringByName

internal object BuildConfigCursorReader : (Cursor?)->Unit{
    override fun invoke(cursor:Cursor?)  {
        Logger.info("DataProvider init buildConfig ${cursor?.count}")
        val buildConfigData: BuildConfigData? = cursor?.let {
            if (it.count <= 0) {
                // An empty cursor is closed quietly and yields no data
                runCatching { it.close() }
                return@let null
            }
            try {
                if (assist.provider.HostAssist.isDebug) {
                    Logger.info("DataProvider read columns:" + it.columnNames.contentToString())
                }
                it.let {

                    // Only the first row is read, and any further rows are ignored.
                    it.moveToFirst()
                    // Values are passed by position, so this order must match the BuildConfigData
                    // constructor.
                    BuildConfigData(
                        it.getStringByName("envType"),
                        it.getStringByName("baseUrl"),
                        it.getBooleanByName("isLogEnable"),
                        it.getBooleanByName("isDownloadFullLib"),
                        it.getBooleanByName("isShowEvent"),
                        it.getBooleanByName("isShowCrash"),
                        it.getStringByName("metaVersionName"),
                        it.getIntByName("metaVersionCode"),
                        it.getStringByName("realVersionName"),
                        it.getIntByName("realVersionCode")
                    )
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            } finally {
                runCatching { it.close() }
            }
        }
        if (buildConfigData == null) {
            Logger.warn("buildConfig get Null")
            return
        }
        val storeFactory = HostDataProvider.getStore()
        // DevEnvType.valueOf throws IllegalArgumentException if envType names no constant. The
        // call sits outside the try above, so the exception leaves invoke before any store write.
        storeFactory.developerStore.mmkv.putString("KEY_CUR_DEV_ENV_TYPE", DevEnvType.valueOf(buildConfigData.envType).name)
        HostDataProvider.getStore().developerStore.mmkv.putBoolean("key_open_shoe_event_toggle", buildConfigData.isShowEvent)
        val propertyStore = HostDataProvider.getStore().idStore
        // The stored version grows by one on each successful read (4 becomes 5). The same number
        // is then written to HostDataProvider.buildConfigVersion.
        val version = propertyStore.lastUpdateBuildConfigDataVersion + 1
        propertyStore.lastUpdateBuildConfigDataVersion = version
        propertyStore.buildConfigData = buildConfigData
            HostDataProvider.buildConfigVersion = version
        HostDataProvider.buildConfigData = buildConfigData
        Logger.info("buildConfig: $buildConfigData")
    }
}
