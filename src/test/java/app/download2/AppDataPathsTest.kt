package app.download2

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDataPathsTest {
    @After
    fun stop() = stopKoin()

    /** The app-data zip of a game lies in the internal download dir (API 24 and later). */
    @Test
    fun dataZipFileUnderDownloadDir() {
        val app = RuntimeEnvironment.getApplication()
        startKoin { modules(module { single<Application> { app } }) }
        assertEquals(File(app.filesDir, "download/tr_app_data/com.example.game.zip"), AppDataPaths.dataZipFile("com.example.game"))
    }
}
