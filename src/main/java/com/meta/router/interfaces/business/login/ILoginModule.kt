/*
 * Marker module API for login that declares no members of its own.
 */
package com.meta.router.interfaces.business.login

import com.meta.router.interfaces.business.home.IModuleApi

interface ILoginModule : IModuleApi
