/*
 * Lets other processes fetch the loaded plugin's PackageInfo, or start plugin initialization,
 * through ContentProvider.call. The query, insert, update, delete and type methods do nothing:
 * they return null or zero. A PackageInfo lookup succeeds only after pluginPackageName and
 * packageInfo have been set in the companion. ArchiveInfoUtils parses a plugin APK into a
 * PackageInfo and builds this provider's content Uri.
 */
package com.meta.bridge

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import app.net.Logger
import plugin.AppInfo
import plugin.PluginBootstrap

class PluginArchiveInfoContentProvider : ContentProvider() {


    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    /**
     * 通过IPC返回插件的[PackageInfo]，或触发插件加载
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        Logger.log("call $method $arg ${AppInfo.processName}")
        if (method == "METHOD_NAME_GET_PLUGIN_PACKAGE_INFO") {
            val info = packageInfo
            // Answers only when a non-empty arg names the stored package and a PackageInfo is set;
            // with pluginPackageName "a.b", arg "a.b" returns the bundle, while "" or "x.y" falls
            // through.
            if (!arg.isNullOrEmpty() && pluginPackageName == arg && info != null) {
                Logger.log("call ${AppInfo.processName}")
                return bundleOf(KEY_PLUGIN_PACKAGE_INFO to info)
            }
        } else if (method == "METHOD_NAME_TRACK_LOAD_PLUGIN") {
            // Initialization runs in this provider's process; the caller still gets the default
            // result below.
            PluginBootstrap.initialize()
        }
        return super.call(method, arg, extras)
    }

    internal object ArchiveInfoUtils {

        @SuppressLint("QueryPermissionsNeeded")
        fun getPackageArchiveInfo2(context: Context, pluginApkFilePath: String): PackageInfo {
            Logger.log("getPkgArchiveInfoInternal ${AppInfo.processName}")
            // Requests activities, services, providers and metadata; a null result for the path
            // becomes a NullPointerException naming it.
            val packageArchiveInfo = context.packageManager.getPackageArchiveInfo(
                pluginApkFilePath, PackageManager.GET_ACTIVITIES or
                        PackageManager.GET_SERVICES or
                        PackageManager.GET_PROVIDERS or
                        PackageManager.GET_META_DATA
            ) ?: throw NullPointerException("getPackageArchiveInfo null at $pluginApkFilePath")
            return packageArchiveInfo
        }

        /**
         * 获取用于IPC查询插件的[PackageInfo]的Uri
         */
        fun getArchiveInfoUri(context: Context): Uri {
            // The Uri resolves only if the provider's declared authority uses this same suffix.
            val authority: String = context.packageName + ".plugin.archive.info.share"
            val uri = Uri.parse("content://$authority")
            return uri
        }

    }

    companion object {

        /**
         * 插件的包名
         */
        var pluginPackageName: String = ""

        /**
         * While null, every package info lookup falls through to the default result.
         */
        var packageInfo: PackageInfo? = null

        const val KEY_PLUGIN_PACKAGE_INFO = "KEY_PLUGIN_PACKAGE_INFO"
    }
}
