/*
 * Looks up the platform's IHwApiCacheManagerEx from three sources and builds a dynamic proxy
 * around the first non-null one.
 */
package app.util2

import android.common.HwFrameworkFactory
import android.common.IHwApiCacheManagerEx
import java.lang.reflect.Proxy

object CacheManagerProxy {

    fun install() {
        // If every source yields null, casting null to the non-null type throws, runCatching turns
        // the lookup into null, and no proxy is built.
        val cacheManager = kotlin.runCatching {
            listOfNotNull(
                HwFrameworkFactory.getHwApiCacheManagerEx(),
                SdkConfig.invokeStaticMethod("huawei.android.common.HwFrameworkFactoryImpl", "getHwApiCacheManagerEx") as IHwApiCacheManagerEx?,
                SdkConfig.invokeStaticMethod("huawei.android.app.HwApiCacheMangerEx", "getDefault") as IHwApiCacheManagerEx?
            ).firstOrNull() as IHwApiCacheManagerEx
        }.getOrNull()
        if (cacheManager != null) {
            Proxy.newProxyInstance(
                cacheManager.javaClass.classLoader,
                cacheManager.javaClass.interfaces
            ) { proxy, method, args ->
                val isGetApplicationInfoAsUser = method?.name == "getApplicationInfoAsUser"
                // Only getApplicationInfoAsUser has its failures swallowed and returns null to the
                // caller; any other method is forwarded, and its exceptions propagate.
                if (isGetApplicationInfoAsUser) {
                    kotlin.runCatching {
                        method.invoke(cacheManager, *(args ?: arrayOf()))
                    }.getOrNull()
                } else {
                    method?.invoke(cacheManager, *(args ?: arrayOf()))
                }
            }
        }
    }

}
