/*
 * Opens the app's Room database under the name assist.database and checks two of its DAOs. App
 * records are found by id and by package name, along with the smallest and largest ids.
 * Played-game rows keep their partial updates and deletes after the database is closed and opened
 * again. tearDown closes the database and stops Koin after each test.
 */
package com.meta.box.assist.data.local.db

import android.app.Application
import androidx.room.Room
import app.meta.db.exists
import com.meta.box.assist.data.model.DeleteMyGameInfo
import com.meta.box.assist.data.model.MetaAppInfoEntity
import com.meta.box.assist.data.model.MyGameInfoEntity
import com.meta.box.assist.data.model.UpdateMyGameInfoLoadPercent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder(app, AppDatabase::class.java, "assist.database").build()

    @After
    fun tearDown() {
        db.close()
        stopKoin()
    }

    @Test
    fun metaAppInsertQueryUpdate() = runBlocking {
        val dao = db.getAppDao()
        // An empty table gives null for the smallest id, not zero.
        assertNull(dao.getMinId())
        val first = MetaAppInfoEntity(id = 7L, packageName = "com.a")
        dao.insert(first)
        dao.insert(MetaAppInfoEntity(id = 9L, packageName = "com.b"))
        assertTrue(dao.exists(7L))
        assertEquals(7L, dao.getMinId())
        assertEquals(9L, dao.getMaxId())
        assertEquals("com.a", dao.findById(7L)!!.packageName)
        // first is changed in place and passed to update, so the row is matched by its id. The new
        // cdnUrl is then read back through the package name.
        first.cdnUrl = "https://cdn/a.apk"
        dao.update(first)
        assertEquals("https://cdn/a.apk", dao.findByPackageName("com.a")!!.cdnUrl)
    }

    @Test
    fun myGameInsertUpdateDeleteAcrossReopen() = runBlocking {
        val dao = db.myGameDaoLazy.value
        dao.insert(MyGameInfoEntity(gameId = 1L, name = "one", packageName = "com.one"))
        dao.insert(MyGameInfoEntity(gameId = 2L, name = "two"))
        // The partial update names game 1 and sets only its load percent to 0.5 and its update
        // time to 100. Game 2 is then removed by its id alone.
        dao.updateLoadPercent(UpdateMyGameInfoLoadPercent(1L, 0.5f, 100L))
        dao.delete(DeleteMyGameInfo(2L))
        db.close()
        // The same name opens the same file, so what the first instance wrote must be on disk and
        // not only held in memory.
        val reopened = Room.databaseBuilder(app, AppDatabase::class.java, "assist.database").build()
        val games = reopened.myGameDaoLazy.value.getAll()
        assertEquals(1, games.size)
        assertEquals(0.5f, games[0].loadPercent)
        assertEquals(100L, games[0].updateTime)
        assertEquals(0, reopened.myGameDaoLazy.value.countByGameId(2L))
        reopened.close()
    }
}
