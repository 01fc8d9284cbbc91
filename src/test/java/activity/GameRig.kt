package activity

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.Signature
import android.os.Process
import analytics.core.Pandora
import analytics.core.PandoraRig
import app.assist.ipc.HostCalls
import app.assist.ipc.HostCalls.call
import app.host.provider.HostDataProvider
import app.kvstore.KvStores
import com.meta.box.assist.HostRig
import com.meta.box.function.assist.bridge.HostMainServer
import com.meta.box.function.assist.provider.DataProvider
import core.client.InstallManager
import core.client.MActivityManager
import core.client.MetaCore
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A game's activity as the engine runs it: it answers with the game's package. */
class GameActivity : Activity() {
    override fun getPackageName(): String = intent?.`package` ?: super.getPackageName()
}

/**
 * The started app with the host's part (its provider with the account row, its main server linked through
 * IAssistService code 1 on the app's binder) and the engine's application creator that the start's VirtualAppInit set, then games launched
 * through the engine stand-in.
 */
class GameRig(val app: Application, healGame: Boolean = false, guest: Boolean = false, bindIdCard: Boolean = true) {
    val host: DataProvider = HostRig.install()
    val hostServer = HostMainServer()
    val kv: KvStores = GlobalContext.get().get()

    init {
        // The analytics SDK and the server calls that the start wired, against the local server stand-in
        // (PandoraRig.serve before the start).
        PandoraRig.start(app)
        host.put("account", HostRig.account {
            put("uuid", "u-1"); put("isGuest", guest); put("isHealGameOpen", healGame); put("isBindIdCard", bindIdCard)
        })
        // What the start's AccountInitAction does once the host is there.
        HostDataProvider.registerAccountObserver(app, true)
        HostCalls.client().call(1) { writeInt(1); writeString("com.meta.box"); writeInt(1); writeStrongBinder(hostServer) }
    }

    /** Installs the game into the engine and starts it; the activity the engine started is then created and resumed. */
    fun launch(pkg: String, gameId: Long): ActivityController<GameActivity> {
        val apk = File(app.applicationInfo.dataDir, "virtual/data/app/$pkg/base.apk").apply { parentFile!!.mkdirs() }
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(1); it.closeEntry() }
        InstallManager.get().accept(pkg, arrayOf(Signature("3082")))
        kv.getGameStore().saveGameInfo(pkg, gameId, "box")
        // The engine's game process: the system sees the game as the process and its task on top.
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(pkg, Process.myPid(), arrayOf(pkg)).apply {
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }))
        am.setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(pkg, "$pkg.Main") }))
        check(MActivityManager.get().startActivity(MetaCore.get().getLaunchIntent(pkg, 0), 0) == 0)
        return Robolectric.buildActivity(GameActivity::class.java, shadowOf(app).nextStartedActivity).setup().also { settle() }
    }

    /** The events of this kind (with this text) in the batches the server got, each as JSON text (waits up to 5 s for one). */
    fun events(kind: String, with: String = ""): List<String> {
        val bodies = {
            PandoraRig.server.requests("/log/").flatMap { it.body.split("},{") }.filter { "\"pd_kind\":\"$kind\"" in it && with in it }
        }
        PandoraRig.await(5000) { Pandora.core.flushEvents(); bodies().isNotEmpty() }
        return bodies()
    }

    /** Sets the host's answer under path (realName, guideLogin ...): code, then status, dialog kind and deadline. */
    fun answer(path: String, code: Int, status: Int, dialog: String, deadline: Long) =
        host.put(path, HostRig.result(code, argInt = status, argStr = dialog, argLong = deadline))

    fun hostMessages(action: String) = synchronized(hostServer.messages) { hostServer.messages.filter { it.first == action } }

    /** Runs the main looper and lets the IO coroutines finish. */
    fun settle(rounds: Int = 10) {
        repeat(rounds) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(30)
        }
    }
}
