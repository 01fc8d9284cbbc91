/*
 * Emits one token result for a game and the current account, as a Flow. Cached entries pair an
 * absolute expiry time with the result. A live cached entry is served without a network call;
 * otherwise the token is fetched, stored with a fresh expiry and emitted.
 */
package app.repository

import app.api.AssistApi
import app.host.provider.HostDataProvider
import com.google.gson.reflect.TypeToken
import com.meta.box.assist.data.base.DataResult
import com.meta.box.assist.data.base.DataSource
import app.net.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import storage.TokenCache
import toggle.PandoraToggle

class MetaRepository(private val api: AssistApi, private val cache: TokenCache) {
    fun requestGameToken(
        gameId: Long,
        useCache: Boolean = false,
    ): Flow<DataResult<String>> = flow {
        // The account uuid is part of the key, so each account keeps its own token for each game.
        val key =
            "cache_key_game_token_${gameId}_${HostDataProvider.getAccountData().uuid}"

        // The TypeToken keeps the nested generic Pair type so Gson-style deserialization can
        // rebuild it.
        val type = object : TypeToken<Pair<Long, DataResult<String>>>() {}.type
        val cachePair = withContext(Dispatchers.IO) {
            cache.get<Pair<Long, DataResult<String>>>(key, type)
        }
        // A missing entry gives 0, which always lies in the past and so counts as expired.
        val time = cachePair?.first ?: 0L

        Logger.d("获取缓存信息key=%s, cache=%s, expired: %d", key, cachePair, PandoraToggle.log)

        // E.g. PandoraToggle.log = 5 gives 300000 ms; without useCache this is 0, so the cache
        // is skipped.
        val expiredMs =
            if (useCache) PandoraToggle.log * 60 * 1000 else 0
        //有缓存存在并且没过期
        if (expiredMs > 0 && System.currentTimeMillis() < time && cachePair?.second != null) {
            Logger.d("读取game token的缓存")
            emit(cachePair.second!!)
            return@flow
        }

        Logger.d("未读取到game token的缓存，执行http请求")
        val dataResult = DataSource.getDataResult {
            api.getCombineToken(mapOf("gameId" to gameId))
        }

        // Failed results, and any call without useCache, are stored with an expiry of now, so
        // later reads find them expired.
        val deadTime = System.currentTimeMillis() + (if (dataResult.isSuccess()) expiredMs else 0)
        withContext(Dispatchers.IO) {
            val token = deadTime to dataResult
            cache.put(token, key)
        }
        emit(dataResult)
    }
}
