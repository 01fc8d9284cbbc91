/*
 * Exercises the developer screen end to end under Robolectric. The host's AssistActivity intent
 * with action type 2 starts DeveloperActivity, whose NavHostFragment shows DeveloperEnvFragment.
 * The tests then tap rows, type the unlock password, pick from the select dialog, install a local
 * APK and launch or delete recently played games. Each test opens the screen through open(), which
 * installs HostRig first, and Koin is stopped after each test so no instance carries over. APKs
 * are built on the fly with aapt, keytool and jarsigner, so those tools and the framework resource
 * APK must be present where the tests run.
 */
package com.meta.box.assist.ui.developer

import adapter.DeveloperItemAdapter
import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.kvstore.KvStores
import com.meta.box.assist.HostRig
import com.meta.box.assist.R
import com.meta.box.assist.data.local.db.AppDatabase
import com.meta.box.assist.data.model.BooleanSelectConfigItem
import com.meta.box.assist.data.model.MyGameInfoEntity
import com.meta.box.assist.data.model.ShowConfigItem
import com.meta.box.assist.data.model.SingleSelectConfigItem
import com.meta.box.assist.databinding.FragmentDeveloperEnvBinding
import com.meta.box.assist.function.bridge.AssistActivity
import com.meta.box.assist.ui.dialog.SimpleDialogFragment
import com.meta.box.assist.ui.dialog.SimpleSelectTxtDialogFragment
import com.meta.box.assist.ui.view.GameLoadingView
import core.client.InstallManager
import core.client.MetaCore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import analytics.core.PandoraRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** The developer screen as the host opens it (AssistActivity, action type 2) and a user taps and types on it. */
@RunWith(RobolectricTestRunner::class)
class DeveloperScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: DeveloperActivity
    private lateinit var fragment: DeveloperEnvFragment
    /**
     * The binding is re-bound from the fragment's current view on each read, so it always matches
     * the view now shown.
     */
    private val binding get() = FragmentDeveloperEnvBinding.bind(fragment.requireView())
    private val rows get() = binding.recyclerView.adapter as DeveloperItemAdapter

    companion object {
        /**
         * PandoraRig.serve() runs once, before any test in the class.
         */
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun settle() {
        // Idles the main looper ten times with 20 ms real sleeps in between, about 200 ms in all.
        // This gives background work time to post its results back to the main thread.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    /**
     * Order matters here: host state first, then the unlock flag, then the AssistActivity launch,
     * then the DeveloperActivity built from the intent it started.
     */
    private fun open(unlocked: Boolean = true) {
        HostRig.install()
        // Clearing isFirstOpen skips the password gate. passwordGate opens with the flag still
        // set.
        if (unlocked) GlobalContext.get().get<KvStores>().developerStore.isFirstOpen = false
        val host = Intent(app, AssistActivity::class.java).putExtra("metaapp_act_action_type_key", 2)
        val assist = Robolectric.buildActivity(AssistActivity::class.java, host).setup().get()
        // AssistActivity answers action type 2 by starting DeveloperActivity. That started intent
        // is then used to build the real DeveloperActivity.
        val started = shadowOf(assist).nextStartedActivity
        assertEquals(DeveloperActivity::class.java.name, started.component!!.className)
        activity = Robolectric.buildActivity(DeveloperActivity::class.java, started).setup().get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The nav host's primary fragment is the one under test. settle() lets its rows load
        // before any assertion.
        fragment = navHost.childFragmentManager.primaryNavigationFragment as DeveloperEnvFragment
        settle()
    }

    /** Scrolls the row with this title into view and taps it. */
    private fun tap(list: RecyclerView, title: String) {
        // A row is found by its toString text containing "name=<title>,", so the title must match
        // exactly up to the comma. A missing title gives position -1, and the later !! fails.
        val position = (list.adapter as DeveloperItemAdapter).items.indexOfFirst { it.toString().contains("name=$title,") }
        list.scrollToPosition(position)
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind the scrolled-to row,
        // so findViewHolderForAdapterPosition returns a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    /** The screen opens with its title, rows and host version; back finishes it. */
    @Test
    fun hostOpensTheScreenWithItsRows() {
        open()
        assertEquals("32助手开发者选项", binding.titleBar.requireViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(binding.recyclerView.isShown)
        assertFalse(binding.etDevLock.isShown)
        // Show rows are mapped from name to value. The ABI row reads armeabi-v7a and the version
        // rows read 5.40.0 and 5400000.
        val shown = rows.items.filterIsInstance<ShowConfigItem>().associate { it.name to it.value }
        assertEquals("armeabi-v7a", shown["Build ABI"])
        assertEquals("5.40.0", shown["VersionName"])
        assertEquals("5400000", shown["VersionCode"])
        // The title bar's back button finishes the activity.
        binding.titleBar.requireViewById<View>(R.id.ib_back).performClick()
        assertTrue(activity.isFinishing)
    }

    /** While the first-open flag is set a wrong password is refused; the code's own one unlocks for good. */
    @Test
    fun passwordGate() {
        open(unlocked = false)
        assertFalse(binding.recyclerView.isShown)
        // After 300 ms of main-looper time the soft keyboard is showing for the password field.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val keyboard = shadowOf(app.getSystemService(InputMethodManager::class.java))
        assertTrue(keyboard.isSoftInputVisible)
        // The field is checked as text changes, with no submit step. A wrong password gives a
        // toast and the list stays hidden. The accepted one shows the list, hides the field and
        // keyboard, and clears isFirstOpen so later opens skip the gate.
        binding.etDevLock.setText("123456")
        settle()
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(binding.recyclerView.isShown)
        binding.etDevLock.setText("869233")
        settle()
        assertTrue(binding.recyclerView.isShown)
        assertFalse(binding.etDevLock.isShown)
        assertFalse(keyboard.isSoftInputVisible)
        assertFalse(GlobalContext.get().get<KvStores>().developerStore.isFirstOpen)
    }

    /** Env, boolean, single-select (through the select dialog) and jump rows. */
    @Test
    fun rowsDoTheirJobs() {
        open()
        // The global env row only shows a toast saying switching is not supported inside the
        // plugin, and it switches nothing.
        tap(binding.recyclerView, "全局环境")
        assertEquals("不支持插件中切换", ShadowToast.getTextOfLatestToast())

        val switched = mutableListOf<Any>()
        // Three extra rows are appended straight into the view model's state so each row kind can
        // be tapped: an enabled boolean, a disabled boolean and a single-select with three
        // choices.
        fragment.viewModel.devEnvState.value = fragment.viewModel.devEnvState.value.let { state ->
            state.copy(list = state.list + listOf(
                BooleanSelectConfigItem("开关", false) { switched += it },
                BooleanSelectConfigItem("锁定", false, enable = false) { switched += it },
                SingleSelectConfigItem("环境选择", "Online", listOf("Online", "Pre", "Dev")) { switched += it }
            ))
        }
        settle()
        tap(binding.recyclerView, "开关")
        // The disabled row shows a toast instead of calling back. So switched gets only true from
        // the enabled row, then "Dev" from the dialog.
        tap(binding.recyclerView, "锁定")
        assertEquals("当前环境不能修改", ShadowToast.getTextOfLatestToast())
        tap(binding.recyclerView, "环境选择")
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Tapping the single-select row opens exactly one SimpleSelectTxtDialogFragment in the nav
        // host's child fragments.
        val dialog = navHost.childFragmentManager.fragments.filterIsInstance<SimpleSelectTxtDialogFragment>().single()
        val choices = dialog.binding.recyclerView
        choices.measure(0, 0); choices.layout(0, 0, 1000, 1000)
        // Position 2 is "Dev". Picking it both calls the row's callback and updates the row's
        // curSelectTxt.
        choices.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        settle()
        assertEquals(listOf<Any>(true, "Dev"), switched)
        assertTrue(rows.items.any { it is SingleSelectConfigItem && it.curSelectTxt == "Dev" })

        // Jump rows start system settings screens, checked by their intent actions.
        tap(binding.recyclerView, "系统应用详情页")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        tap(binding.recyclerView, "应用权限管理页")
        assertEquals("android.intent.action.MANAGE_APP_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)

        // The crash row's exception propagates out of performClick and tap, so runCatching catches
        // it and its message can be checked.
        assertEquals("test java crash", runCatching { tap(binding.recyclerView, "测试JavaCrash") }.exceptionOrNull()!!.message)
    }

    /** A small real APK made with the build's aapt; with an abi, it carries a native library for that ABI only. */
    private fun apk(pkg: String, label: String, abi: String? = null): File {
        val dir = Files.createTempDirectory("apk").toFile()
        // The manifest sets versionCode 3 and versionName 1.2, and label holds the application
        // label as given.
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="3" """ +
                """android:versionName="1.2"><application android:label="$label"/></manifest>"""
        )
        val plain = File(dir, "plain.apk")
        run(dir, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", plain.name)
        // With an ABI, the aapt output's entries are copied into a new zip and a 64-byte
        // zero-filled lib/<abi>/libgame.so is added. Without one, the aapt output is used as is.
        val apk = if (abi == null) plain else File(dir, "lib.apk").also { out ->
            ZipOutputStream(out.outputStream()).use { zip ->
                ZipFile(plain).use { src -> src.entries().asSequence().forEach { zip.putNextEntry(ZipEntry(it.name)); src.getInputStream(it).copyTo(zip) } }
                zip.putNextEntry(ZipEntry("lib/$abi/libgame.so")); zip.write(ByteArray(64))
            }
        }
        // keytool and jarsigner are taken from the running JDK's bin directory, while aapt is
        // looked up on the PATH.
        val bin = System.getProperty("java.home") + "/bin/"
        // A throwaway RSA key valid for two days is generated in the temp directory, and jarsigner
        // signs the APK in place with it.
        run(dir, bin + "keytool", "-genkeypair", "-keystore", "ks", "-storepass", "secret", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=test", "-validity", "2")
        run(dir, bin + "jarsigner", "-keystore", "ks", "-storepass", "secret", apk.name, "k")
        return apk
    }

    /**
     * Each tool must exit with 0, and its output and errors are discarded.
     */
    private fun run(dir: File, vararg command: String) =
        assertEquals(0, ProcessBuilder(*command).directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor())

    /** Taps "安装本地Apk", picks the file in the content picker and waits for the code's toast. */
    private fun install(file: File): String {
        // Registers plenty of free blocks on the data directory so storage queries there report
        // room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000)
        // Toasts are reset so the loop below sees only the install's own toast.
        ShadowToast.reset()
        tap(binding.recyclerView, "安装本地Apk")
        // The row starts a GET_CONTENT picker for APKs. The result is fed back with the file's Uri
        // as if the user had picked it.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("application/vnd.android.package-archive", pick.type)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Up to 300 settle rounds, about 60 seconds of real time at roughly 200 ms each, are
        // allowed before failing with "no toast".
        for (i in 0 until 300) {
            settle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
        }
        error("no toast")
    }

    /** A picked APK (a "/" in its label) is copied, parsed, stored with a new local id and installed in the engine. */
    @Test
    fun installsALocalApk() {
        open()
        // The label holds a "/", and the success toast shows it unchanged.
        assertEquals("安装成功: AC/DC", install(apk("com.demo.game", "AC/DC")))
        // The stored row is looked up by package name. The first local APK gets the id -64000.
        val stored = runBlocking { GlobalContext.get().get<AppDatabase>().getAppDao().findByPackageName("com.demo.game") }!!
        assertEquals(-64000L, stored.id)
        assertTrue(MetaCore.get().isAppInstalled("com.demo.game"))
        // The new game appears first in the played list.
        assertEquals("com.demo.game", fragment.myPlayedAdapter.items.first().packageName)
    }

    /** The played list from the database; an unfinished game is refused, a fitting one launches, another is offered for delete. */
    @Test
    fun recentlyPlayed() {
        // Half is half loaded, while Fit and X86 are fully loaded.
        val dao = GlobalContext.get().get<AppDatabase>().myGameDaoLazy.value
        for ((id, name, percent) in listOf(Triple(7L, "Half", 0.5f), Triple(8L, "Fit", 1f), Triple(9L, "X86", 1f))) {
            runBlocking { dao.insert(MyGameInfoEntity(gameId = id, name = name, packageName = "com.${name.lowercase()}", loadPercent = percent)) }
        }
        // The engine holds the two finished games, as after the host's downloads.
        for ((pkg, abi) in listOf("com.fit" to null, "com.x86" to "x86")) {
            // Each base.apk goes under virtual/data/app/<package> in the app's data dir before
            // InstallManager accepts it with a signature. com.x86 carries only an x86 library,
            // which does not match the build's armeabi-v7a ABI.
            apk(pkg, pkg, abi).copyTo(File(app.applicationInfo.dataDir, "virtual/data/app/$pkg/base.apk"))
            assertTrue(InstallManager.get().accept(pkg, arrayOf(Signature("cafe01"))))
        }
        open()
        val played = binding.rvRecentlyPlayed
        // The played list is laid out at 1080x400 so its rows get bound view holders.
        played.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        played.layout(0, 0, 1080, 400)
        // All three database games are listed whether finished or not. Order is not checked, only
        // the set.
        val names = fragment.myPlayedAdapter.items.map { it.name }
        assertEquals(setOf("Half", "Fit", "X86"), names.toSet())
        val half = played.findViewHolderForAdapterPosition(names.indexOf("Half"))!!.itemView
        // Half's loading view shows its 0.5 load fraction.
        assertEquals(0.5f, half.requireViewById<GameLoadingView>(R.id.loading).progress)

        fun tapGame(name: String) {
            played.findViewHolderForAdapterPosition(fragment.myPlayedAdapter.items.indexOfFirst { it.name == name })!!.itemView.performClick()
            // After each tap, 700 ms of clock time passes so the next tap is not swallowed as a
            // quick repeat.
            repeat(5) { settle() }
            ShadowSystemClock.advanceBy(Duration.ofMillis(700))
        }
        tapGame("Half")
        // The unfinished game is refused with a toast, while Fit launches and becomes active in
        // the engine.
        assertEquals("未完成安装", ShadowToast.getTextOfLatestToast())
        tapGame("Fit")
        assertTrue(MetaCore.get().isAppActive("com.fit"))
        // X86 opens a single dialog titled with the .so mismatch. Its right button removes the
        // game from the engine and from the list.
        tapGame("X86")
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val dialog = navHost.childFragmentManager.fragments.filterIsInstance<SimpleDialogFragment>().single()
        assertEquals("so文件不匹配", dialog.binding.title.text.toString())
        dialog.binding.btnRight.performClick()
        repeat(5) { settle() }
        assertFalse(MetaCore.get().isAppInstalled("com.x86"))
        assertEquals(setOf("Half", "Fit"), fragment.myPlayedAdapter.items.map { it.name }.toSet())
    }
}
