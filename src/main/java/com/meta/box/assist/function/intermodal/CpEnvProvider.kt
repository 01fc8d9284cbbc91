/*
 * Reports the package's developer environment through the provider's call channel, reading the
 * stored DevEnvType from the KvStores instance that Koin's global context resolves. Two method
 * names return the same setting in two shapes, under the same key "currentEnv": one as an integer
 * code and one as a lowercase string. Any other method name yields null.
 */
package com.meta.box.assist.function.intermodal

import android.os.Bundle
import com.meta.box.assist.data.base.BaseContentProvider
import com.meta.box.assist.data.model.DevEnvType
import app.kvstore.KvStores
import org.koin.core.context.GlobalContext

class CpEnvProvider : BaseContentProvider() {

    override fun handleCall(method: String): Bundle? {
        return when (method) {
            "getCurrentEnv" -> {
                //当前包环境
                // 0. dev/test
                // 1. pre
                // 2. online
                val envType = GlobalContext.get().get<KvStores>().developerStore.getDevEnvType()
                // Dev and Test both fall into the else branch and become 0, so this method cannot
                // tell them apart; for example, Test gives 0.
                val currentEnv = when (envType) {
                    DevEnvType.Pre -> 1
                    DevEnvType.Online -> 2
                    else -> 0
                }
                Bundle().apply { putInt("currentEnv", currentEnv) }
            }

            "getCurrentEnvironment" -> {
                //当前包环境
                // online: 正式服
                // pre: 预发
                // test: 测试
                // dev: 开发
                val envType = GlobalContext.get().get<KvStores>().developerStore.getDevEnvType()
                // This when has no else, so it must list every DevEnvType case to compile; a new
                // case has to be added here, while the integer mapping above would send it to 0.
                val currentEnv = when (envType) {
                    DevEnvType.Online -> "online"
                    DevEnvType.Pre -> "pre"
                    DevEnvType.Dev -> "dev"
                    DevEnvType.Test -> "test"
                }
                Bundle().apply { putString("currentEnv", currentEnv) }
            }

            else -> null
        }
    }
}
