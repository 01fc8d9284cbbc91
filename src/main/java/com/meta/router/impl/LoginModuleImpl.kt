/*
 * Login module implementation that adds no members to ILoginModule.
 */
package com.meta.router.impl

import com.meta.router.interfaces.business.login.ILoginModule

class LoginModuleImpl : ILoginModule
