package activity

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import app.callback.IInvoker
import app.floatball.InvokeWithTrue
import app.ipc.MainProcessInterface
import app.ipc.OtherProcessInterface
import app.net.Logger
import app.tasks.SwitchTask
import assist.StateReporter
import com.meta.box.assist.ui.floatingball.FloatNoticeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import lorvorio.LorvoRio

/**
 * Pay bridge of a game process: LorvoRio's receiver turns the game SDK's broadcasts into host
 * requests, the host answers through IntermodalCallback, and the results go back to the game as
 * broadcasts. The ad-free notice slides in over the started activity when the host reports the
 * game's ad-free count ("onAdFreeCountUpdateByGame", passed on by the main process).
 */
class IntermodalLifecycle(val metaApp: Application) : ActivityLifecycleBase() {

    val application: Application get() = metaApp
    var payClient: IInvoker? = null
    var loopJob: Job? = null
    var emptyCallback: () -> Unit = {}
    var isPaying = false
    private val scope = MainScope()

    /** The observer handed to the host with each pay request: the host answers through it. */
    val floatNoticeFactory: Lazy<IntermodalCallback> = lazy { IntermodalCallback(this) }

    /** Registered with the main process, which passes on the host's ad-free count updates for this game. */
    private val noticeCallback = object : OtherProcessInterface.OtherProcessStub() {
        override fun call(method: String, intArg: Int, stringArg: String?, extras: Bundle?) {
            if (method == "onAdFreeCountUpdateByGame") scope.launch { showFloatNotice(intArg) }
        }
    }

    fun getScope(): CoroutineScope = scope

    override fun onApplicationCreated(application: Application) {
        if (isGameProcess()) {
            LorvoRio.init(application, metaApp, this)
            runCatching {
                val binder = application.contentResolver.call(StateReporter.MAIN_PROCESS_URI, "getMainProcessBinder", null, null)
                    ?.getBinder("EXTRAS_KEY_BINDER")
                MainProcessInterface.MainProcessProxy(binder!!).registerCallback(Process.myPid(), gamePackage, noticeCallback)
            }.onFailure { Logger.error("IntermodalLifecycle register $it") }
        }
    }

    fun notifyPayResultV1(message: String?, succeed: Boolean) {
        isPaying = false
        sendPayResult(Intent(LorvoRio.payFinishNotifyAction).putExtra("extra_pay_result", succeed).putExtra("extra_pay_message", message))
    }

    fun notifyPayResultV2(json: String?) {
        isPaying = false
        sendPayResult(Intent(LorvoRio.payFinishNotifyAction).putExtra("extra_pay_json_data", json))
    }

    fun notifyPayResultOld(action: String?, extras: Bundle?) {
        isPaying = false
        sendPayResult(Intent(action ?: LorvoRio.payNotifyAction).apply { extras?.let { putExtras(it) } })
    }

    /** The host reported the order paid; the game hears of it when the host asks for a notify call. */
    fun onLoopQuery(mode: Int, v1Action: String?, cpOrderId: String?, orderCode: String) {
        Logger.log("onLoopQuery mode:$mode, v1Action:$v1Action, cpOrderId:$cpOrderId, orderCode:$orderCode")
        isPaying = false
    }

    private fun sendPayResult(intent: Intent) {
        (startedActivity ?: LorvoRio.appContext)?.sendBroadcast(intent.setPackage(gamePackage.ifEmpty { null }))
    }

    /** Shows the notice with the remaining ad-free count (below 0: unlimited). */
    private fun showFloatNotice(count: Int) {
        val activity = startedActivity ?: return
        val layout = RelativeLayout(activity)
        val noticeView = FloatNoticeView(activity).apply { setCount(count) }
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            android.graphics.PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP }
        activity.windowManager.addView(layout, params)
        AttachViewAction(noticeView, layout).invoke()
        noticeView.noticeLayout.post(
            SwitchTask(noticeView.noticeLayout, 6, InvokeWithTrue(DetachViewAction(this, noticeView, activity, layout)))
        )
    }
}
