/*
 * A short-lived full-screen Activity turns an incoming ad request into a show request for the host
 * app, then closes itself. handleIntent runs from both onCreate and onNewIntent. It maps the
 * action to an action type, package, ad key and position, and drops unknown or unmatched requests.
 * It then either calls the host client's show or starts the host's transform activity, depending
 * on the host version code. A coroutine job finishes the activity after a delay that depends on
 * the action. The activity also finishes on the first resume after any pause, and onDestroy
 * cancels the scope.
 */
package com.meta.box.assist.function.bridge

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import analytics.core.Pandora2
import app.net.Logger
import assist.provider.HostAssist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import api.monitor.AssistEvents
import api.monitor.DefaultEventParams

class AssistAdTransformActivity : Activity() {

    /**
     * The scope is lazy, so it is created on first use; onDestroy reads value and so creates it
     * just to cancel it if it was never used.
     */
    private val scope = lazy { CoroutineScope(Dispatchers.Main) }

    /**
     * Set on every pause and never cleared, so any later resume closes the activity.
     */
    private var paused: Boolean = false

    private var delayJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)

        // The immersive flags hide the status and navigation bars; from API 28 the window also
        // extends into short-edge display cutouts.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        Logger.log("AssistAdTransformActivity onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.value.cancel()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)

        Logger.log("AssistAdTransformActivity onNewIntent")
    }

    override fun onPause() {
        super.onPause()
        paused = true

        Logger.log("AssistAdTransformActivity onPause")
    }

    override fun onResume() {
        super.onResume()

        Logger.log("AssistAdTransformActivity onResume")

        if (paused) {
            finish()
        }
    }

    override fun onStop() {
        super.onStop()

        // The close event is sent on every stop, whether or not the activity is finishing.
        Pandora2.tracker.send(AssistEvents.adCloseEvent, DefaultEventParams)

        // The timer is cancelled only when finishing, so a stop without finishing leaves it
        // running.
        if (isFinishing) {
            delayJob?.cancel()
            delayJob = null
        }
    }

    override fun finish() {
        super.finish()
        Logger.log("AssistAdTransformActivity finish")
    }

    private fun handleIntent(intent: Intent?) {
        val action = intent?.action
        Logger.log("AssistAdTransformActivity handleIntent $action")
        // -1 marks an unrecognized action; delayFinish stays 8500 ms unless a branch overrides it.
        var actionType = -1
        var pkgName = ""
        var adKey = ""
        var adPos = 0
        var adPosExtra = ""
        var interstitialAdClose = 0L
        var adMatched = true
        var delayFinish = 8500L
        if (intent != null && action != null) {
            when (action) {
                "com.meta.box.assist64.ads.STARTER" -> {
                    pkgName = intent.getStringExtra("packagename") ?: ""
                    adPos = 901
                    actionType = 3
                    // The request is rejected when the package is blank or is
                    // "com.meta.box.assist64" itself.
                    adMatched = !pkgName.isBlank() && pkgName != "com.meta.box.assist64"
                    adPosExtra = intent.getStringExtra("game_pos_extra") ?: ""
                }

                "com.meta.box.assist64.ads.EMPTY" -> {
                    pkgName = intent.getStringExtra("packagename") ?: ""
                    // The position comes from the extras here, default 901, and the activity
                    // closes after 4000 ms instead of 8500.
                    adPos = intent.getIntExtra("gameAdType", 901)
                    actionType = 6
                    adMatched = !pkgName.isBlank() && pkgName != "com.meta.box.assist64"
                    delayFinish = 4000L
                    adPosExtra = intent.getStringExtra("game_pos_extra") ?: ""
                }

                "com.meta.box.assist64.mpg.cm.wrapper", "com.meta.mpg.cm.wrapper" -> {
                    // Wrapper actions carry their details in a nested Intent under EXTRA_INTENT;
                    // if it is missing, pkgName stays "" and adMatched becomes false.
                    val adIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    pkgName = adIntent?.getStringExtra("mpg_cm_pkg") ?: ""
                    adKey = adIntent?.getStringExtra("mpg_cm_key") ?: ""
                    adPos = adIntent?.getIntExtra(
                        "mpg_cm_pos",
                        1001
                    )
                        ?: 1001
                    // Positions below 1, such as 0 or -5, are replaced by 1001.
                    if (adPos < 1) {
                        adPos = 1001
                    }
                    actionType = 4
                    adMatched = !pkgName.isBlank() && pkgName != "com.meta.box.assist64"
                }

                "com.meta.box.assist64.interstitial.ad" -> {
                    // This branch leaves adMatched at true, so the package is not checked;
                    // ad_auto_close defaults to 0.
                    pkgName = intent.getStringExtra("mpg_cm_pkg") ?: ""
                    adKey = intent.getStringExtra("mpg_cm_key") ?: ""
                    adPos = intent.getIntExtra(
                        "mpg_cm_pos",
                        999113303
                    )
                    interstitialAdClose = intent.getLongExtra("ad_auto_close", 0L)
                    delayFinish = 4500L
                    actionType = 5
                }
            }
        }

        Logger.log("AssistAdTransformActivity(taskId:$taskId) handleIntent action:$action , gamePkg:$pkgName, $adKey, $adPos, $adPosExtra")

        // A null intent, a missing action or an unlisted action ends up here and closes the
        // activity.
        if (actionType == -1) {
            finish()
            return
        }

        if (!adMatched) {
            finish()
            return
        }

        // These extras carry the request to the host, including this activity's taskId.
        val adIntent = Intent().apply {
            putExtra("metaapp_act_action_type_key", actionType)
            putExtra("metaapp_act_action_type_key", actionType)
            putExtra("ad_auto_close", interstitialAdClose)
            putExtra("metaapp_assist_pkg_key", pkgName)
            putExtra("metaapp_act_ad_game_key", adKey)
            putExtra("metaapp_act_ad_pos_key", adPos)
            putExtra("metaapp_act_ad_pos_extra_key", adPosExtra)
            putExtra("metaapp_assist_act_task_id_key", taskId)
        }
        // The host version is looked up once: checkHostVersion runs only when HostAssist has not
        // been checked yet.
        val hostVersionCode = if (HostAssist.checked) {
            HostAssist.hostVersionCode
        } else {
            HostAssist.checkHostVersion()
            HostAssist.hostVersionCode
        }
        // At 4200000 or above, the extras go through the host client's show together with this
        // activity; below that, an explicit intent targets the host's HostTransformActivity.
        if (hostVersionCode >= 4200000) {
            Logger.log("AssistAdTransformActivity showAd")
            HostAssist.getClient().show(actionType, adIntent.extras, this)
        } else {
            Logger.log("AssistAdTransformActivity startActivity")
            val startActivityResult = adIntent.run {
                setClassName(
                    "com.meta.box",
                    "com.meta.box.function.assist.bridge.HostTransformActivity"
                )
            }
            // If startActivity throws, for example when the host activity is absent, the failure
            // is logged and the activity closes at once without scheduling a timer.
            val isSuccess = runCatching {
                startActivity(startActivityResult)
                Logger.log("AssistAdTransformActivity startActivity success")
            }
            if (isSuccess.isFailure) {
                Logger.log("AssistAdTransformActivity startActivity failed")
                finish()
                return
            }
        }
        // The previous timer is cancelled so each new intent restarts it; for example, STARTER at
        // 0 s followed by EMPTY at 3 s closes the activity at 7 s.
        delayJob?.cancel()
        delayJob = scope.value.launch {
            delay(delayFinish)
            Logger.log("AssistAdTransformActivity delayFinishJob finish")
            finish()
        }
    }
}
