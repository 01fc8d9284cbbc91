/*
 * Opens the app's named MMKV instances eagerly when constructed, and builds the store wrappers
 * over them lazily on first access. Some wrappers share an instance: commonKv backs idStore and
 * commonSettingsStore, and developerKv backs developerStore and pandoraIdStore. The keys of each
 * pair therefore share one namespace.
 */
package app.kvstore

import com.meta.box.assist.data.kv.AnalyticKV
import com.meta.box.assist.data.kv.DownloadKV
import com.tencent.mmkv.MMKV

class KvStores {
    /**
     * MMKV must be initialized before this class is constructed, because each instance opens in a
     * field initializer.
     */
    val commonKv = MMKV.mmkvWithID("id_common")
    val metaAppKv = MMKV.mmkvWithID("id_meta_app")
    val analyticsKv = MMKV.mmkvWithID("analytics")
    val analyticsGameKv = MMKV.mmkvWithID("id_analytics_game")
    val developerKv = MMKV.mmkvWithID("id_developer")
    val downloadKv = MMKV.mmkvWithID("id_download")
    val metaGameKv = MMKV.mmkvWithID("id_meta_game")


    val idStore by lazy { MmkvPropertyStore(commonKv) }
    private val analyticKV by lazy { AnalyticKV(analyticsKv, analyticsGameKv) }
    val developerStore by lazy { DeveloperKV(developerKv) }
    private val metaAppStore by lazy { MetaAppKV(metaAppKv) }
    val downloadKV by lazy { DownloadKV(downloadKv) }
    private val gameStore by lazy { GameInfoStore(metaGameKv) }
    val pandoraIdStore by lazy { PandoraIdStore(developerKv) }
    val commonSettingsStore by lazy { CommonSettingsStore(commonKv) }



    /**
     * Java callers see this method as getAnalyticKVInstance. The next two accessors are renamed
     * with the same Instance suffix.
     */
    @JvmName("getAnalyticKVInstance")
    fun getAnalyticKV(): AnalyticKV = analyticKV
    @JvmName("getMetaAppStoreInstance")
    fun getMetaAppStore(): MetaAppKV = metaAppStore
    @JvmName("getGameStoreInstance")
    fun getGameStore(): GameInfoStore = gameStore



}
