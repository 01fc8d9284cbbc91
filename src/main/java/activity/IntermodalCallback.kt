/*
 * Receives cross-process invocations through an IInvoker stub and routes each action to
 * IntermodalLifecycle. It stores the payment client binder and runs one recharge polling loop at a
 * time, backed by a URI observer. It forwards pay results and pay-parameter broadcasts on the main
 * dispatcher. Unknown or null actions do nothing.
 */
package activity

import android.content.Intent
import android.os.Bundle
import app.callback.IInvoker
import assist.provider.HostAssist
import lorvorio.LorvoRio
import timber.log.Timber
import app.host.provider.HostDataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 跨进程回调（IInvoker 接口实现），按 action 分发给 IntermodalLifecycle 处理。
 */
class IntermodalCallback(private val lifecycle: IntermodalLifecycle) : IInvoker.InvokerStub() {

    override fun onInvoke(action: String?, what: Int, arg: String?, extras: Bundle?) {
        Timber.d("IntermodalLifecycle v1 v2 callback action:$action, what:$what, arg:$arg, extras:$extras")
        // A null action returns before any branch runs.
        when (action ?: return) {
            "onDestroyView" -> {
                Timber.d("onDestroyView $what, $arg, ${extras?.getInt("payVersion")}")
            }
            "onStartThirdPay" -> {
            }
            "setClient" -> {
                val binder = extras?.getBinder("metaapp_assist_binder_key")
                // If the binder lives in this process, queryLocalInterface yields the local
                // IInvoker; otherwise, a proxy wraps the remote binder. With no binder, payClient
                // becomes null.
                val invoker = binder?.queryLocalInterface("com.meta.box.assist.library.callback.IInvoker")
                    .takeIf { it is IInvoker } as? IInvoker
                    ?: binder?.let { IInvoker.InvokerStub.InvokerProxy(it) }
                lifecycle.payClient = invoker

            }
            "rechargeLoop" -> {
                with(lifecycle) {
                    // Polling starts only with an order argument and a nonzero what. Missing
                    // extras fall back to 1200000 ms (20 minutes) total and a 1000 ms interval.
                    if (arg != null && what != 0) {
                        val loopTotalTime =
                            extras?.getLong("loopTotalTime", 1200000L) ?: 1200000L
                        val interval =
                            extras?.getLong("interval", 1000L) ?: 1000L
                        val cpOrderId = extras?.getString("cpOrderId")
                        val v1Action = extras?.getString("v1OldAction")
                        // A loop already running is torn down first. Its observer is removed using
                        // the previous callback's orderCode, or the new arg if that callback is
                        // not a RechargeLoopCallback, so two loops never poll at once.
                        loopJob?.let {
                            HostDataProvider.removePayObserver(
                                emptyCallback,
                                gamePackage,
                                (emptyCallback as? RechargeLoopCallback)?.orderCode ?: arg
                            )
                            it.cancel(null)
                            loopJob = null
                        }
                        RechargeLoopCallback(
                            lifecycle,
                            what,
                            v1Action,
                            cpOrderId,
                            arg
                        ).apply {
                            // Kept on the lifecycle so the next rechargeLoop call can unregister
                            // this exact observer.
                            emptyCallback = this
                        }.also {
                            val loopQueryPayUrl = HostDataProvider.buildLoopQueryPayUrl(gamePackage, arg)
                            // Registers the callback for changes on the pay-query URI built for
                            // this game package and order.
                            HostDataProvider.observeUri(
                                context = application,
                                path = loopQueryPayUrl,
                                uri = HostAssist.getAssistUri(loopQueryPayUrl),
                                callback = it
                            )
                            // The new Job is stored so a later rechargeLoop can cancel it.
                            loopJob = getScope().launch(block = RechargeLoop(loopTotalTime, interval, lifecycle, arg, what, v1Action, cpOrderId))
                        }
                    }
                }
            }
            "notificationGamePayResultV1" -> {
                with(lifecycle) {
                    getScope().launch(Dispatchers.Main) {
                        // what is treated as a flag, where only 1 means true.
                        notifyPayResultV1(arg, what == 1)
                    }
                }
            }
            "notificationGamePayResultV2" -> {
                with(lifecycle) {
                    getScope().launch(Dispatchers.Main) {
                        notifyPayResultV2(arg)
                    }
                }
            }
            "notificationGamePayResultOld" -> {
                with(lifecycle) {
                    getScope().launch(Dispatchers.Main) {
                        notifyPayResultOld(arg, extras)
                    }
                }
            }
            "sendToGameGetServerPayParams",
            -> {
                // 以广播转发支付参数
                with(lifecycle) {
                    getScope().launch(Dispatchers.Main) {
                        // Without extras nothing is sent, and nothing is broadcast while
                        // startedActivity is null.
                        if (extras != null){
                            val intent = Intent(LorvoRio.payNotifyAction)
                            intent.putExtras(extras)
                            startedActivity?.sendBroadcast(intent)
                        }
                    }
                }
            }
        }
    }
}
