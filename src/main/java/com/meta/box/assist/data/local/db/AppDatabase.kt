package com.meta.box.assist.data.local.db

import app.meta.db.MetaAppDao
import app.meta.db.MetaAppDaoDelegate
import app.meta.db.MyGameDao
import app.meta.db.MyGameDaoDelegate
import x0.o_2

abstract class AppDatabase : o_2() {
    abstract fun getMetaAppDao(): MetaAppDao

    @JvmField
    val metaAppDaoLazy = b4.a_2.f {
        MetaAppDaoDelegate(getMetaAppDao())
    }

    abstract fun getMyGameDao(): MyGameDao

    @JvmField
    val myGameDaoLazy = b4.a_2.f {
        MyGameDaoDelegate(getMyGameDao())
    }

    /**
     * Hands out the MetaAppDaoDelegate wrapper rather than the DAO returned by getMetaAppDao().
     */
    fun getAppDao(): MetaAppDao = metaAppDaoLazy.value
}
