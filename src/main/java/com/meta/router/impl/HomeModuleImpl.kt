/*
 * Implements the home module by sending a request through the host assist client.
 */
package com.meta.router.impl

import android.content.Context
import app.runtime.ServiceLocator
import assist.provider.HostAssist
import com.meta.router.interfaces.business.home.IHomeModule

class HomeModuleImpl : IHomeModule {

    override fun goHome(context: Context) {
        // Sends message code 1 tagged with this process's name under the assist package key.
        HostAssist.getClient().send(1, mapOf(
            "metaapp_assist_pkg_key" to ServiceLocator.currentProcessName
        ))
    }
}
