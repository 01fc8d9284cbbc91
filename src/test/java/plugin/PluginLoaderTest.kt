/*
 * Checks PluginLoader against the plugin asset assets/p4n.apk, whose timestamp is 100. It covers
 * extraction and reuse of the asset, choosing a hotfix archive over the asset, and the content
 * provider that loads the plugin and shares its package info. setUp fills AppInfo's global fields
 * and deletes the data directory before every test. loader builds a fresh loader, and hotfix
 * writes an archive plus its index where that loader's info store looks.
 */
package plugin

import android.app.Application
import android.content.pm.PackageInfo
import com.meta.bridge.PluginArchiveInfoContentProvider
import com.meta.p4n.tags.enums.initialize.ProcessType
import core.export.init.Env
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** The engine plugin's loader on the stand-in asset assets/p4n.apk (timestamp 100). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PluginLoaderTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // AppInfo is global, so every test sets each field again. ProcessType.H goes with the
        // process name set to the package name.
        AppInfo.context = app
        AppInfo.application = app
        AppInfo.processType = ProcessType.H
        AppInfo.processName = app.packageName
        AppInfo.abi = "armeabi-v7a"
        AppInfo.assetsCoreInfo = AssetsCoreInfo()
        AppInfo.apkFile = File(app.cacheDir, "host.apk").apply { writeText("host apk bytes") }
        AppInfo.dataFile = File(app.applicationInfo.dataDir, "p4n.c2e.v0")
        // Removes any install left by an earlier test, so each test's first load starts from the
        // asset.
        AppInfo.dataFile.deleteRecursively()
    }

    private fun loader() = PluginLoader { "key" }

    /** A hotfix archive: the asset plugin's entries under a newer timestamp, indexed with hash and abi. */
    private fun hotfix(loader: PluginLoader, timestamp: Long, hash: String?) {
        val asset = File(app.cacheDir, "asset.apk")
        // Copies the asset to a file because ZipFile reads only from files.
        app.assets.open("p4n.apk").use { input -> asset.outputStream().use { input.copyTo(it) } }
        val file = loader.infoStore.file
        file.parentFile!!.mkdirs()
        ZipFile(asset).use { src ->
            ZipOutputStream(file.outputStream()).use { out ->
                src.entries().asSequence().forEach { e ->
                    out.putNextEntry(java.util.zip.ZipEntry(e.name)); src.getInputStream(e).use { it.copyTo(out) }; out.closeEntry()
                }
                // The timestamp lives in the archive comment as JSON. Copying the entries
                // unchanged under a higher number therefore makes a newer plugin with the same
                // content.
                out.setComment("{\"timestamp\":$timestamp}")
            }
        }
        // Written after the zip stream has closed, so sampledSha1 hashes the complete archive. A
        // null hash stores this matching value; any other string is stored as given.
        File(file.parentFile, "p4n.h4x.i2o").writeText(JSONObject().put("hash", hash ?: file.sampledSha1()).put("abi", "all").toString())
    }

    @Test
    fun assetPluginIsExtractedCheckedAndKeptOnReload() {
        val info = AppInfo.assetsCoreInfo.info
        assertEquals(100L, info.timeStamp)
        assertEquals("1.0.100", info.version)
        val first = loader()
        first.load()
        assertEquals(100L, first.handler.timestamp)
        assertTrue(first.pluginFile.isFile)
        // The loaded handler lists exactly one native library, libcore.so.
        assertEquals(listOf("libcore.so"), first.handler.soFiles.map { it.name })
        // a second start finds the saved install intact and reuses it
        val second = loader()
        second.load()
        // The second loader resolves to the same plugin file as the first.
        assertEquals(first.pluginFile, second.pluginFile)
        // the extracted asset is checked by SHA-1: a damaged copy is extracted again
        info.file.writeText("damaged")
        // Writing over the extracted file makes its SHA-1 check fail; extracting again restores
        // it.
        assertTrue(!info.checkFileSha1())
        assertTrue(info.extractFromAssets(app))
        assertTrue(info.checkFileSha1())
    }

    @Test
    fun hotfixIsUsedOnlyWhenItsHashMatches() {
        val withGoodHash = loader()
        hotfix(withGoodHash, 200L, null)
        withGoodHash.load()
        // The matching hash lets the hotfix with timestamp 200 replace the asset.
        assertEquals(200L, withGoodHash.handler.timestamp)

        // Clears the first install so the second loader decides afresh.
        AppInfo.dataFile.deleteRecursively()
        val withBadHash = loader()
        hotfix(withBadHash, 300L, "0000")
        withBadHash.load()
        // A mismatched hash makes the loader ignore the hotfix and fall back to the asset's
        // timestamp, 100.
        assertEquals(100L, withBadHash.handler.timestamp)
    }

    @Test
    fun bootstrapLoadsOnceRunsInitMethodsAndSharesThePluginPackage() {
        // Registers the provider under this authority, so contentResolver.call reaches it.
        Robolectric.setupContentProvider(PluginArchiveInfoContentProvider::class.java, app.packageName + ".plugin.archive.info.share")
        val uri = PluginArchiveInfoContentProvider.ArchiveInfoUtils.getArchiveInfoUri(app)
        // track-load initializes the plugin once and runs its @Initialize methods
        val before = Env.initCount
        app.contentResolver.call(uri, "METHOD_NAME_TRACK_LOAD_PLUGIN", null, null)
        app.contentResolver.call(uri, "METHOD_NAME_TRACK_LOAD_PLUGIN", null, null)
        assertTrue(PluginBootstrap.loaded)
        assertTrue(PluginBootstrap.initialized)
        // Two track-load calls raise initCount by exactly one, so the plugin is initialized only
        // once.
        assertEquals(before + 1, Env.initCount)
        val loader = loader().apply { load() }
        val path = loader.pluginFile.canonicalPath
        val info = app.contentResolver.call(uri, "METHOD_NAME_GET_PLUGIN_PACKAGE_INFO", path, null)!!
            .getParcelable<PackageInfo>("KEY_PLUGIN_PACKAGE_INFO")!!
        assertEquals("meta.core", info.packageName)
        // A path other than the loaded plugin's, and an unknown method name, both return null.
        assertNull(app.contentResolver.call(uri, "METHOD_NAME_GET_PLUGIN_PACKAGE_INFO", "/other/p4n.apk", null))
        assertNull(app.contentResolver.call(uri, "unknownMethod", path, null))
    }
}
