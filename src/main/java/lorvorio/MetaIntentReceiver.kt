/*
 * Handles the inbound request broadcasts registered by LorvoRio.init and routes each one to the
 * host client or the lifecycle. Login requests either answer at once with account data or fetch a
 * game token first. Pay requests start a v1 or v2 payment on the currently started activity and
 * report failures back through the lifecycle. The remaining actions forward a fill map, an assist
 * URI or a real-name age. Dispatch compares against LorvoRio's action fields, so those fields must
 * be filled before any broadcast arrives.
 */
package lorvorio

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import activity.ClientMethodCaller
import activity.IntermodalLifecycle
import app.util2.GsonUtils
import assist.provider.HostAssist
import com.meta.box.assist.data.model.AgentPayV1Params
import com.meta.box.assist.data.model.JsonDataBean
import com.meta.box.assist.data.model.NotificationGameResult
import timber.log.Timber

class MetaIntentReceiver(metaApp: Application, private val lifecycle: IntermodalLifecycle) : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        Timber.d("IntermodalReceiver Receiver: received")

        val action = intent?.action

        Timber.d("IntermodalReceiver 调起支付 %s", action)
        // A null intent gives a null action, which matches none of the non-null action strings and
        // falls to else, so the intent!! calls inside the branches cannot fail.
        when (intent?.action) {
            LorvoRio.loginReqAction -> {
                val gameId = intent!!.getStringExtra("gameId")
                val refreshToken = intent.getBooleanExtra("refreshToken", false)
                Timber.d("IntermodalReceiver 登录请求,gameId: $gameId")

                // The shared SessionBroadcaster is created on the first login request in either
                // mode and is reused afterwards.
                if (SessionBroadcaster.instance == null) {
                    SessionBroadcaster.instance = SessionBroadcaster()
                }

                val sessionBroadcaster = SessionBroadcaster.instance!!

                // Without a gameId the response carries account data and a null token. With a
                // gameId, the response is sent from TokenResultHandler once getGameToken invokes
                // it.
                if (gameId.isNullOrEmpty()) {
                    Timber.d("session_mode")
                    SessionBroadcaster.broadcastLogin(
                        context,
                        LorvoRio.loginRespAction,
                        null
                    )
                    return
                }

                Timber.d("token_mode")
                sessionBroadcaster.serviceLazy.value.getGameToken(refreshToken, gameId,
                    TokenResultHandler(sessionBroadcaster, context)
                )
            }
            LorvoRio.payInitAction -> {
                Timber.d("IntermodalReceiver 调起支付")
                val jsonDataStr = intent!!.getStringExtra("extra_pay_json_data") ?: ""
                // 新v1，参数分散在Intent
                if (jsonDataStr.isEmpty()) {
                    // With no started activity, neither payment path runs and no result is
                    // reported.
                    lifecycle.startedActivity?.let { activity ->
                        try {
                            val productName = intent.getStringExtra("extra_name")
                            val productCode = intent.getStringExtra("extra_code")
                            // A missing count or price throws at !!, and a non-numeric one throws
                            // NumberFormatException; both land in the catch, which reports a v1
                            // failure. For example, extra_count "2" and extra_price "100" give
                            // pCount 2 and pPrice 100.
                            val count = intent.getStringExtra("extra_count")!!.toInt()
                            val price = intent.getStringExtra("extra_price")!!.toInt()

                            val brandContentParams = AgentPayV1Params(
                                pPrice = price,
                                pName = productName,
                                pCode = productCode,
                                pCount = count,
                            ).apply { gamePackageName = lifecycle.gamePackage }

                            val client = HostAssist.getClient()
                            client.payV1(
                                activity = activity,
                                gamePackage = lifecycle.gamePackage,
                                gameId = lifecycle.gameId,
                                jsonDataStr = GsonUtils.gson.toJson(brandContentParams),
                                observer = lifecycle.floatNoticeFactory.value,
                            )
                            // isPaying is set only after payV1 returns without throwing.
                            lifecycle.isPaying = true
                        } catch (e: Throwable) {
                            lifecycle.notifyPayResultV1(
                                "传入参数错误",
                                false,
                            )
                        }
                    }
                } else {
                    lifecycle.startedActivity?.let { activity ->
                        // v2 调起支付
                        try {
                            val client = HostAssist.getClient()
                            // The v2 JSON is passed through without being parsed.
                            client.payV2(
                                activity = activity,
                                gamePackage = lifecycle.gamePackage,
                                gameId = lifecycle.gameId,
                                jsonDataStr = jsonDataStr,
                                observer = lifecycle.floatNoticeFactory.value,
                            )
                            lifecycle.isPaying = true
                        } catch (e: Throwable) {
                            // A v2 failure is reported as a serialized NotificationGameResult with
                            // result false and a null order id and code.
                            lifecycle.notifyPayResultV2(
                                GsonUtils.gson.toJson(
                                    NotificationGameResult()
                                        .apply {
                                            val bean = JsonDataBean()
                                            bean.cpOrderId = null
                                            bean.result = false
                                            code = null
                                            message = "传入参数错误"
                                            this.jsonData = bean
                                        },
                                ),
                            )
                        }

                    }
                }
            }

            LorvoRio.payFillAction -> {
                try {
                    // A missing or non-HashMap extra becomes null and is still handed to
                    // ClientMethodCaller. The call is applied only when lifecycle.payClient
                    // exists, and any exception is logged rather than rethrown.
                    val extraMap = intent!!.getSerializableExtra("extra_map") as? HashMap<*, *>
                    val method = ClientMethodCaller(extraMap)
                    lifecycle.payClient?.let {
                        method(it)
                    }
                } catch (e: Throwable) {
                    Timber.e(e, "IntermodalReceiver payFill failed")
                }
            }

            LorvoRio.sdkSchemaAction -> {
                val asssitUri = intent!!.getStringExtra("extra_web_schema")
                // Only a non-empty schema is dispatched, under action code 8 with the URI in the
                // params map.
                if (!TextUtils.isEmpty(asssitUri)) {
                    val client = HostAssist.getClient()
                    if (!asssitUri.isNullOrEmpty()) {
                        client.dispatchAction(
                            code = 8,
                            params = mapOf("metaapp_assist_uri_key" to asssitUri)
                        )
                    }
                }
            }

            LorvoRio.realNameUpdateAction -> {
                // An absent extra_age arrives as -1 and is forwarded unchanged in the event.
                val age = intent!!.getIntExtra("extra_age", -1)
                Timber.d("调用实名认证 age $age")
                HostAssist.getClient().sendEvent(
                    "RealNameUpdateEvent",
                    params = mapOf("age" to age)
                )
            }
            else -> {
                // Unmatched or null actions are only logged.
                Timber.d("IntermodalReceiver Receiver:$action not implementation")
            }
        }
    }
}
