/*
 * Checks that the application Robolectric creates has already started Koin: Application and
 * Context resolve to that same instance, AppDatabase is a single shared instance, and a row
 * inserted through MetaAppDao can be read back through the database's own dao. The file
 * "assist.database" must also exist. No test calls startKoin itself, so all of this comes from the
 * app's startup.
 */
package app.di

import android.app.Application
import android.content.Context
import app.meta.db.MetaAppDao
import com.meta.box.assist.data.local.db.AppDatabase
import com.meta.box.assist.data.model.MetaAppInfoEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KoinStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // The database is resolved and closed before stopKoin, because GlobalContext has nothing
        // to resolve from once Koin is stopped.
        GlobalContext.get().get<AppDatabase>().close()
        stopKoin()
    }

    @Test
    fun appStartsKoinAndDatabaseDefinitionsResolve() = runBlocking {
        val koin = GlobalContext.get()
        assertSame(app, koin.get<Application>())
        assertSame(app, koin.get<Context>())
        val dao = koin.get<MetaAppDao>()
        dao.insert(MetaAppInfoEntity(id = 3L, packageName = "com.c"))
        // Two lookups giving the same object show that the database is defined as a single
        // instance.
        assertSame(koin.get<AppDatabase>(), koin.get<AppDatabase>())
        assertEquals("com.c", koin.get<AppDatabase>().getAppDao().findById(3L)!!.packageName)
        assertEquals(true, File(app.getDatabasePath("assist.database").path).exists())
    }
}
