/*
 * Holds the SDK's settings as values read from a Builder when the config is built; only callback
 * and appInfoProvider stay writable. The set of server addresses is chosen once from region and
 * env. OVERSEAS gets OverseasEnvUrls and any other region gets StandardEnvUrls, while env comes
 * from the EnvType's mapping.
 */
package analytics.core

import app.net.MemoryProvider
import com.meta.pandora.data.entity.CommonParams
import com.meta.pandora.data.entity.Event

/**
 * The SDK's settings, built once by the initializer from a Builder. env follows envType, and the
 * server addresses follow env and region.
 */
class PandoraConfig(builder: Builder) {

    /** Ordinals name the per-environment stores: 0 release, 1 sandbox, 2 debug. */
    enum class PandoraEnvType { ReleaseEnv, SandboxEnv, DebugEnv }

    /**
     * ONLINE maps to the release store, PRE to sandbox and TEST to debug.
     */
    enum class EnvType(val env: PandoraEnvType) {
        ONLINE(PandoraEnvType.ReleaseEnv), PRE(PandoraEnvType.SandboxEnv), TEST(PandoraEnvType.DebugEnv)
    }

    enum class Region(val regionName: String) { CHINA("cn"), OVERSEAS("os") }

    /** Network-type cache read by CommonParamsBuilder; the query is asked at most every 10 s. */
    open class NetworkTypeProvider(private val query: () -> String?) {
        /**
         * These start as null and 0, so there is no cached value until a reader stores one.
         */
        var networkType: String? = null
        var lastUpdateTime: Long = 0L
        /**
         * Runs the query on every call and caches nothing itself.
         */
        fun queryNetworkType(): String? = query()
    }

    class ProcessInfo(val processType: String)

    /**
     * The defaults are CHINA, ONLINE, the DEFAULT endpoint and the MAIN process, with A/B tests,
     * conditional init, a new session per launch and flush on background all on.
     */
    class Builder {
        var region: Region = Region.CHINA
        var envType: EnvType = EnvType.ONLINE
        var endpoint: PandoraEndpoint = PandoraEndpoint.DEFAULT
        var packageName: String? = null
        var debug: Boolean = false
        var crashOnError: Boolean = false
        var monitorEnabled: Boolean = false
        var abTestEnabled: Boolean = true
        var conditionalInitEnabled: Boolean = true
        var newSessionEachLaunch: Boolean = true
        var flushOnBackground: Boolean = true
        var isMainProcess: Boolean = true
        var processType: ProcessType = ProcessType.MAIN
        var callback: (() -> Unit)? = null
        var eventParams: ((Event, CommonParams) -> Unit)? = null
        var paramsAdder: ((CommonParams) -> Unit)? = null
        var abTestParams: ((CommonParams) -> Unit)? = null
        var memoryProvider: NetworkTypeProvider? = null
        var resourceMonitor: MemoryProvider? = null
    }

    val region = builder.region
    val env: PandoraEnvType = builder.envType.env
    /**
     * Fixed at build time; changing the Builder afterwards does not move this config to other
     * addresses.
     */
    internal val endpoint: EnvUrls =
        if (region == Region.OVERSEAS) EnvUrls.OverseasEnvUrls(env) else EnvUrls.StandardEnvUrls(env)
    /**
     * A null package name becomes an empty string.
     */
    val packageName: String = builder.packageName.orEmpty()
    val debug = builder.debug
    val crashOnError = builder.crashOnError
    val monitorEnabled = builder.monitorEnabled
    val abTestEnabled = builder.abTestEnabled
    val conditionalInitEnabled = builder.conditionalInitEnabled
    val newSessionEachLaunch = builder.newSessionEachLaunch
    val flushOnBackground = builder.flushOnBackground
    val isMainProcess = builder.isMainProcess
    private val processType = builder.processType
    /**
     * The type string is the enum name, for example MAIN or GAME.
     */
    val processInfo = ProcessInfo(processType.name)
    var callback: (() -> Unit)? = builder.callback
    val eventParamsFilter = builder.eventParams
    val commonParamsHook = builder.paramsAdder
    val baseCommonParamsHook = builder.abTestParams
    val memoryProvider = builder.memoryProvider
    val resourceMonitor = builder.resourceMonitor
    var appInfoProvider: DeviceProfile? = null

    fun getProcessType(): ProcessType = processType
}
