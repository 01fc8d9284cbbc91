/*
 * Derives package-scoped broadcast action names and connects the host and the running game in both
 * directions. init must run first: it fills every action field from the context's package name,
 * registers a MetaIntentReceiver for the five inbound request actions, and starts observing the
 * host's "realName/age" URI. Age changes from that observer reach RealNameResultCallback, which
 * broadcasts realNameNotifyAction using the stored appContext.
 */
package lorvorio

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import activity.IntermodalLifecycle
import app.host.provider.HostDataProvider
import app.host.provider.OpenUriAction
import assist.provider.HostAssist
import timber.log.Timber
import app.global.StartupHolder

object LorvoRio {
    /**
     * Stays null until init runs, and RealNameResultCallback sends nothing while it is null.
     */
    var appContext: Context? = null
    var packageName: String = ""
    var loginReqAction: String = ""
    var loginRespAction: String = ""
    var payInitAction: String = ""
    var payFillAction: String = ""
    var payNotifyAction: String = ""
    var payFinishNotifyAction: String = ""
    var sdkSchemaAction: String = ""
    var realNameUpdateAction: String = ""
    var realNameNotifyAction: String = ""

    fun init(context: Context, metaApp: Application, lifecycle: IntermodalLifecycle) {
        appContext = context
        packageName = context.packageName
        // Each action is the package name plus a fixed suffix, so for package "a.b" the login
        // request action is "a.b_META_LOGIN_REQ".
        loginReqAction = packageName + "_META_LOGIN_REQ"
        loginRespAction = packageName + "_META_LOGIN_RESP"
        payInitAction = packageName + "_META_PAY_INIT"
        payFillAction = packageName + "_META_PAY_FILL"
        payNotifyAction = packageName + "_META_PAY_NOTIFY"
        payFinishNotifyAction = packageName + "_META_PAY_FINISH_NOTIFY"
        sdkSchemaAction = packageName + "_META_SDK_SCHEMA"
        realNameUpdateAction = packageName + "_META_REAL_NAME_UPDATE"
        realNameNotifyAction = packageName + "_META_REAL_NAME_NOTIFY"
        // Only inbound requests are registered here; the response and notify actions are only sent
        // from this code.
        val actionFilters = IntentFilter().apply {
            addAction(loginReqAction)
            addAction(payInitAction)
            addAction(payFillAction)
            addAction(sdkSchemaAction)
            addAction(realNameUpdateAction)
        }
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(MetaIntentReceiver(metaApp, lifecycle), actionFilters, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(MetaIntentReceiver(metaApp, lifecycle), actionFilters)
        }

        val uri = HostAssist.getAssistUri("realName/age")
        HostDataProvider.observeUri(
            metaApp,
            "realName/age",
            uri,
            OpenUriAction(metaApp, uri, RealNameResultCallback)
        )
    }

    private object RealNameResultCallback : Function1<Int, Unit> {
        /**
         * error() throws IllegalStateException when StartupHolder.startup is unset, so this
         * callback must not fire before startup; a missing uuid is sent as an empty uid.
         */
        override fun invoke(age: Int) {
            Timber.d(
                "收到实名认证变化: %s , 进程: %s， 当前进程: %s",
                age,
                (StartupHolder.startup ?: error("startup has not been started")).processType,
                (StartupHolder.startup ?: error("startup has not been started")).processName
            )
            val uuid = HostDataProvider.getAccountData().uuid
            val intent = Intent(realNameNotifyAction)
            intent.putExtra("uid", uuid ?: "")
            intent.putExtra("age", age)
            appContext?.sendBroadcast(intent)
        }
    }
}
