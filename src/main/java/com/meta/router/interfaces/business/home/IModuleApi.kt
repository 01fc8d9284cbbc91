package com.meta.router.interfaces.business.home

/** A module that ModulesMgr hands out by interface class. */
interface IModuleApi
