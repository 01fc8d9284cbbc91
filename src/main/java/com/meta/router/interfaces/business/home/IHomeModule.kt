/*
 * Module API with a single call, goHome, taking an Android Context.
 */
package com.meta.router.interfaces.business.home

import android.content.Context

interface IHomeModule : IModuleApi {
    fun goHome(context: Context)
}
