/*
 * Answers kernel value queries by tag. Both h4x request types return the developer environment
 * name in lowercase, the user UUID comes from account data, and the request prefix depends on the
 * stored developer environment type. Tags with no branch return null.
 */
package app.startup2

import app.host.provider.HostDataProvider
import com.meta.box.assist.data.model.DevEnvType
import app.runtime.DevEnvLabel
import java.util.Locale
import app.kvstore.KvStores
import org.koin.core.context.GlobalContext

class ValueGetHandler(private val receiver: DevEnvLabel) : (String) -> Any? {
    override fun invoke(tag: String): Any? {
        var value: Any? = null
        when (tag) {
            // h4x请求类型
            "getGameAdH4xReqType" -> value = receiver.getDevEnvName().lowercase(Locale.ROOT)
            "getGameForceUpdateH4xReqType" -> value = receiver.getDevEnvName().lowercase(Locale.ROOT)
            "getUserUUID" -> value = HostDataProvider.getAccountData().uuid
            "getRequestPrefix" -> {
                // Dev, Test and Pre all return one prefix and only Online returns another. This
                // branch returns directly instead of assigning value.
                when(GlobalContext.get().get<KvStores>().developerStore.getDevEnvType()) {
                    DevEnvType.Dev -> return "http://pre-hotfix.example"
                    DevEnvType.Test -> return "http://pre-hotfix.example"
                    DevEnvType.Pre -> return "http://pre-hotfix.example"
                    DevEnvType.Online -> return "https://hotfix.example"
                }
            }
        }
        return value
    }
}
