package app.download2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppDataPathsTest {
    /** The app-data zip of a game lies in the internal download dir (API 24 and later). */
    @Test
    fun dataZipFileUnderDownloadDir() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(File(app.filesDir, "download/tr_app_data/com.example.game.zip"), AppDataPaths.dataZipFile("com.example.game"))
    }
}
