/*
 * Holds the A/B test map, keeps it as JSON in a key-value store under "key_abtest_list", and
 * derives four vid sets from it. Construction restores the stored map into abTestHolder and
 * rebuilds the sets. After that, onConfigChanging writes an incoming map to storage and
 * onConfigChanged rebuilds the sets from it. The four VidGroup getters render those sets as
 * comma-joined strings. updateRemoteAbTest hands vids to UpdateRemoteAbTestTask, which reads
 * remoteApi and paramsSource from this manager.
 */
package abtest

import com.meta.pandora.data.entity.ABTest
import app.config.ConfigStore
import app.config.PandoraApi
import analytics.core.CommonParamsBuilder
import analytics.core.Pandora
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import app.net.JsonUtils
import app.net.KeyValueStore
import app.net.LockedSet
import app.net.LogUtil
import kotlin.coroutines.CoroutineContext

class ABTestManager(kvCache: KeyValueStore) : CoroutineScope {

    /**
     * The CoroutineScope factory adds a Job when the context has none, so this scope gets its own
     * Job and runs on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext = CoroutineScope(Pandora.ioDispatcher).coroutineContext

    internal var remoteApi: PandoraApi? = null
    var paramsSource: CommonParamsBuilder? = null

    private val cacheStore = ConfigStore(
        kvCache = kvCache,
    )

    internal val abTestHolder = AbTestHolder()

    internal val joinedVidSet = LockedSet<String>()

    internal val newMemberJoinedVidSet = LockedSet<String>()

    internal val allVidSet = LockedSet<String>()

    internal val newMemberVidSet = LockedSet<String>()

    // The names the initializer and the config poller use.
    internal var api: PandoraApi?
        get() = remoteApi
        set(value) { remoteApi = value }
    var tracker: CommonParamsBuilder?
        get() = paramsSource
        set(value) { paramsSource = value }
    internal val configHolder get() = abTestHolder

    /** A vid set as the common params carry it: the vids joined with commas. */
    class VidGroup(private val vids: LockedSet<String>) {
        class Group(val value: String)

        /**
         * Reads the set when called, not when the VidGroup is made, so two vids 3 and 7 become one
         * string such as "3,7".
         */
        fun getGroup() = Group(vids.copy().set.joinToString(","))
    }

    val abGroup get() = VidGroup(allVidSet)
    val newAbGroup get() = VidGroup(newMemberVidSet)
    val switchAbGroup get() = VidGroup(joinedVidSet)
    val switchNewAbGroup get() = VidGroup(newMemberJoinedVidSet)

    internal suspend fun updateRemoteAbTest(vids: Set<String>) = UpdateRemoteAbTestTask(this, vids).run()

    fun onConfigChanging(map: Map<String, ABTest>) = saveLocalAbTests(map)

    fun onConfigChanged(map: Map<String, ABTest>) = updateVidSets(map)

    init {
        runCatching {
            val text = cacheStore.kvCache.getString("key_abtest_list")
            // An empty stored string means nothing was saved and restores as an empty map. A
            // decode failure is logged in debug and also falls back to an empty map below.
            if (text.isEmpty()) {
                return@runCatching emptyMap<String, ABTest>()
            }
            return@runCatching JsonUtils.json.decodeFromString(
                MapSerializer(String.serializer(), ABTest.serializer()),
                text,
            )
        }.onFailure {
            if (LogUtil.isDebugEnabled()) {
                LogUtil.logger.warn(LogUtil.TAG, "get local abtest list error:$it")
            }
        }.run {
            // Holder and sets are reset even after a failure, so both start from the same map.
            val map = getOrNull() ?: emptyMap()
            abTestHolder.replaceAll(map)
            updateVidSets(map)
            if (LogUtil.isDebugEnabled()) {
                LogUtil.logger.info(LogUtil.TAG, "restore local abtest list:$map")
            }
        }
    }

    private fun updateVidSets(map: Map<String, ABTest>) {
        if (LogUtil.isDebugEnabled()) {
            LogUtil.logger.info(LogUtil.TAG, "update abtest vid sets")
        }
        // Keys are ignored, and duplicate vids across tests collapse. For example, test A (vid
        // "1", new member day, has_join 1) and test B (vid "2", neither) give all {1,2}, new
        // member {1}, joined {1} and new member joined {1}.
        val tests = map.values

        val vids = linkedSetOf<String>()
        val newMemberVids = linkedSetOf<String>()
        val joinedVids = linkedSetOf<String>()
        val newMemberJoinedVids = linkedSetOf<String>()

        tests.forEach {
            vids += it.vid
            if (it.is_new_member_day) {
                newMemberVids += it.vid
            }
            // Only has_join equal to 1 counts as joined, so any other value leaves the vid out.
            if (it.has_join == 1) {
                joinedVids += it.vid
            }
            if (it.is_new_member_day && it.has_join == 1) {
                newMemberJoinedVids += it.vid
            }
        }

        allVidSet.replaceAll(vids)
        newMemberVidSet.replaceAll(newMemberVids)
        joinedVidSet.replaceAll(joinedVids)
        newMemberJoinedVidSet.replaceAll(newMemberJoinedVids)
    }

    fun saveLocalAbTests(map: Map<String, ABTest>) {
        runCatching {
            val text = JsonUtils.json.encodeToString(
                MapSerializer(String.serializer(), ABTest.serializer()),
                map,
            )
            // This stored text is what init decodes on the next construction. Serialization or
            // store failures are logged only in debug and are otherwise dropped.
            cacheStore.kvCache.putString("key_abtest_list", text)
            if (LogUtil.isDebugEnabled()) {
                LogUtil.logger.info(LogUtil.TAG, "update local abtest list:$text")
            }
        }.onFailure {
            if (LogUtil.isDebugEnabled()) {
                LogUtil.logger.warn(LogUtil.TAG, "update local abtest list error:$it")
            }
        }
    }
}
