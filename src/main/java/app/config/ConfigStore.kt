/*
 * Persists a Config in the key-value store as JSON passed through JsonUtils.codec, next to the
 * ETag it arrived with, and reads it back by reversing those steps. SDK and A/B configs use
 * separate key pairs, so each keeps its own ETag.
 */
package app.config

import app.net.JsonUtils
import app.net.KeyValueStore
import app.net.LogUtil
import com.meta.pandora.data.entity.Config

internal class ConfigStore(val kvCache: KeyValueStore) {

    /**
     * Any decode or parse failure reaches the caller, unlike the save methods, which catch and
     * only log errors.
     */
    fun loadConfig(configFile: String): Config {
        val text = kvCache.getString(configFile)
        val json = JsonUtils.codec.decode(text)
        return JsonUtils.json.decodeFromString(Config.serializer(), json)
    }

    fun saveSdkConfig(etag: String, config: Config) {
        try {
            saveConfigWithEtag("key_etag", etag, "key_config", config)
        } catch (th: Throwable) {
            if (LogUtil.instance.isDebugEnabled()) {
                LogUtil.logger().info(LogUtil.tag, "update local sdk config error:$th")
            }
        }
    }

    fun saveAbConfig(etag: String, config: Config) {
        try {
            saveConfigWithEtag("key_etag_ab", etag, "key_config_ab", config)
        } catch (th: Throwable) {
            if (LogUtil.instance.isDebugEnabled()) {
                LogUtil.logger().info(LogUtil.tag, "update local ab config error:$th")
            }
        }
    }

    fun saveConfigWithEtag(etagFile: String, etag: String, fileName: String, config: Config) {
        val configJson = JsonUtils.json.encodeToString(Config.serializer(), config)
        val cachedConfig = JsonUtils.codec.encode(configJson)
        // The config is written before its ETag, so if that write throws, no ETag is stored for
        // it.
        kvCache.putString(fileName, cachedConfig)
        kvCache.putString(etagFile, etag)
    }
}
