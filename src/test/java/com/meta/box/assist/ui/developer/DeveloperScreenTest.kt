package com.meta.box.assist.ui.developer

import adapter.DeveloperItemAdapter
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.kvstore.KvStores
import app.di.module as vmModule
import app.download.declareDownloader
import com.meta.box.assist.HostRig
import com.meta.box.assist.R
import com.meta.box.assist.data.model.BooleanSelectConfigItem
import com.meta.box.assist.data.model.ShowConfigItem
import com.meta.box.assist.data.model.SingleSelectConfigItem
import com.meta.box.assist.databinding.FragmentDeveloperEnvBinding
import com.meta.box.assist.function.bridge.AssistActivity
import com.meta.box.assist.ui.dialog.SimpleSelectTxtDialogFragment
import org.junit.After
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
import org.robolectric.shadows.ShadowToast

/** The developer screen as the host opens it (AssistActivity, action type 2) and a user taps and types on it. */
@RunWith(RobolectricTestRunner::class)
class DeveloperScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: DeveloperActivity
    private lateinit var fragment: DeveloperEnvFragment
    private val binding get() = FragmentDeveloperEnvBinding.bind(fragment.requireView())
    private val rows get() = binding.recyclerView.adapter as DeveloperItemAdapter

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun settle() {
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    private fun open(unlocked: Boolean = true) {
        HostRig.install()
        // TEMP until the start joins them
        if (GlobalContext.get().getOrNull<developer.env.DeveloperEnvViewModel>() == null) GlobalContext.get().loadModules(listOf(vmModule))
        declareDownloader(app)
        analytics.core.PandoraRig.start(app)
        assist.provider.HostAssist.application = app
        if (unlocked) GlobalContext.get().get<KvStores>().developerStore.isFirstOpen = false
        val host = Intent(app, AssistActivity::class.java).putExtra("metaapp_act_action_type_key", 2)
        val assist = Robolectric.buildActivity(AssistActivity::class.java, host).setup().get()
        val started = shadowOf(assist).nextStartedActivity
        assertEquals(DeveloperActivity::class.java.name, started.component!!.className)
        activity = Robolectric.buildActivity(DeveloperActivity::class.java, started).setup().get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        fragment = navHost.childFragmentManager.primaryNavigationFragment as DeveloperEnvFragment
        settle()
    }

    /** Scrolls the row with this title into view and taps it. */
    private fun tap(list: RecyclerView, title: String) {
        val position = (list.adapter as DeveloperItemAdapter).items.indexOfFirst { it.toString().contains("name=$title,") }
        list.scrollToPosition(position)
        println("TAP $title at $position of ${list.adapter!!.itemCount}")
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    /** Job 1: the screen opens with its title, rows and host version; back finishes it. */
    @Test
    fun hostOpensTheScreenWithItsRows() {
        open()
        assertEquals("32助手开发者选项", binding.titleBar.requireViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(binding.recyclerView.isShown)
        assertFalse(binding.etDevLock.isShown)
        val shown = rows.items.filterIsInstance<ShowConfigItem>().associate { it.name to it.value }
        assertEquals("armeabi-v7a", shown["Build ABI"])
        assertEquals("5.40.0", shown["VersionName"])
        assertEquals("5400000", shown["VersionCode"])
        binding.titleBar.requireViewById<View>(R.id.ib_back).performClick()
        assertTrue(activity.isFinishing)
    }

    /** Job 2: while the first-open flag is set a wrong password is refused; the code's own one unlocks for good. */
    @Test
    fun passwordGate() {
        open(unlocked = false)
        assertFalse(binding.recyclerView.isShown)
        binding.etDevLock.setText("123456")
        settle()
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(binding.recyclerView.isShown)
        binding.etDevLock.setText("869233")
        settle()
        assertTrue(binding.recyclerView.isShown)
        assertFalse(binding.etDevLock.isShown)
        assertFalse(GlobalContext.get().get<KvStores>().developerStore.isFirstOpen)
    }

    /** Job 3 and 6: env, boolean, single-select (through the select dialog) and jump rows. */
    @Test
    fun rowsDoTheirJobs() {
        open()
        tap(binding.recyclerView, "全局环境")
        assertEquals("不支持插件中切换", ShadowToast.getTextOfLatestToast())

        val switched = mutableListOf<Any>()
        fragment.viewModel.devEnvState.value = fragment.viewModel.devEnvState.value.let { state ->
            state.copy(list = state.list + listOf(
                BooleanSelectConfigItem("开关", false) { switched += it },
                BooleanSelectConfigItem("锁定", false, enable = false) { switched += it },
                SingleSelectConfigItem("环境选择", "Online", listOf("Online", "Pre", "Dev")) { switched += it }
            ))
        }
        settle()
        tap(binding.recyclerView, "开关")
        tap(binding.recyclerView, "锁定")
        assertEquals("当前环境不能修改", ShadowToast.getTextOfLatestToast())
        tap(binding.recyclerView, "环境选择")
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val dialog = navHost.childFragmentManager.fragments.filterIsInstance<SimpleSelectTxtDialogFragment>().single()
        val choices = dialog.binding.recyclerView
        choices.measure(0, 0); choices.layout(0, 0, 1000, 1000)
        choices.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        settle()
        assertEquals(listOf<Any>(true, "Dev"), switched)
        assertTrue(rows.items.any { it is SingleSelectConfigItem && it.curSelectTxt == "Dev" })

        tap(binding.recyclerView, "系统应用详情页")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        tap(binding.recyclerView, "应用权限管理页")
        assertEquals("android.intent.action.MANAGE_APP_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
    }
}
