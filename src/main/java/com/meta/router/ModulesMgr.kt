/*
 * Maps a requested module interface to a fresh implementation instance.
 */
package com.meta.router

import com.meta.router.impl.HomeModuleImpl
import com.meta.router.impl.LoginModuleImpl
import com.meta.router.interfaces.business.home.IHomeModule
import com.meta.router.interfaces.business.home.IModuleApi
import com.meta.router.interfaces.business.login.ILoginModule

object ModulesMgr {

    /**
     * Builds a new instance on each call and returns null for interfaces it does not recognise.
     */
    operator fun <T : IModuleApi> get(clazz: Class<T>): IModuleApi? {
        return when {
            // Checked first, so a class assignable to both interfaces resolves to the home module.
            IHomeModule::class.java.isAssignableFrom(clazz) -> HomeModuleImpl()
            ILoginModule::class.java.isAssignableFrom(clazz) -> LoginModuleImpl()
            else -> null
        }
    }
}
