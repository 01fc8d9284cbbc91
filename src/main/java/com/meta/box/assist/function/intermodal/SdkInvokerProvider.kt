/*
 * Answers fixed method names with one-entry Bundles: a constant API mode "token", and the host's
 * version code and version name taken from HostDataProvider's build config data. Any other name
 * gives null.
 */
package com.meta.box.assist.function.intermodal

import android.os.Bundle
import androidx.core.os.bundleOf
import com.meta.box.assist.data.base.BaseContentProvider
import app.host.provider.HostDataProvider

class SdkInvokerProvider : BaseContentProvider() {

    override fun handleCall(method: String): Bundle? {
        return when (method) {
            "getApiMode" -> bundleOf(
                "mode" to "token"
            )

            "getMetaAppVersionCode" -> bundleOf(
                "appVersionCode" to HostDataProvider.getBuildConfigData().metaVersionCode,
            )

            "getMetaAppVersionName" -> bundleOf(
                "appVersionName" to HostDataProvider.getBuildConfigData().metaVersionName
            )

            else -> null
        }
    }
}
