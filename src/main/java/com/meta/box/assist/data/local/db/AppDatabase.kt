/*
 * A Room database with two DAOs, each wrapped in a delegate that is built lazily on first access.
 * getAppDao returns the wrapped app DAO.
 */
package com.meta.box.assist.data.local.db

import app.meta.db.MetaAppDao
import app.meta.db.MetaAppDaoDelegate
import app.meta.db.MyGameDao
import app.meta.db.MyGameDaoDelegate
import androidx.room.RoomDatabase

abstract class AppDatabase : RoomDatabase() {
    abstract fun getMetaAppDao(): MetaAppDao

    @JvmField
    val metaAppDaoLazy = lazy {
        MetaAppDaoDelegate(getMetaAppDao())
    }

    abstract fun getMyGameDao(): MyGameDao

    @JvmField
    val myGameDaoLazy = lazy {
        MyGameDaoDelegate(getMyGameDao())
    }

    fun getAppDao(): MetaAppDao = metaAppDaoLazy.value
}
