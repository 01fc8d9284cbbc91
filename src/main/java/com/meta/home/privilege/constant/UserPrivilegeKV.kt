/*
 * Checks whether the current account holds a privilege for a game package by passing the account
 * data, the package and a privilege code string to HostDataProvider.isRemoveAdByGame. The three
 * entry points differ only in the log line and in the code: the first two query "32", and the mod
 * check queries "2".
 */
package com.meta.home.privilege.constant

import androidx.annotation.Keep
import app.host.provider.HostDataProvider
import app.net.Logger

/**
 * 用户特权
 * 32 去广告
 * 2 解锁MOD
 */
@Keep
class UserPrivilegeKV {
    companion object {
        @JvmStatic
        @Keep
        fun isAdFreePrivilege(pkg: String): Boolean {
            Logger.log("ad_free_内核调用查询")
            return HostDataProvider.isRemoveAdByGame(
                HostDataProvider.getAccountData(),
                pkg,
                "32"
            )
        }

        @JvmStatic
        fun isAdFreePrivilegeByBrilaRia(pkg: String): Boolean {
            Logger.log("ad_free_内核调用增加次数")
            return HostDataProvider.isRemoveAdByGame(
                HostDataProvider.getAccountData(),
                pkg,
                "32"
            )
        }

        @JvmStatic
        fun isAdFreePrivilegeByMod(pkg: String): Boolean {
            Logger.log("ad_free_mod调用查询")
            return HostDataProvider.isRemoveAdByGame(
                HostDataProvider.getAccountData(),
                pkg,
                "2"
            )
        }
    }
}
