/*
 * Shows a draggable floating ball over a game's activities. A tap expands it, and a tap while
 * expanded sends a quit report and message 1 to the host. A touch outside collapses it. Vertical
 * drags move every holder view's window y, which getYOffset also returns, so a later refresh keeps
 * the position. MotionStateListener resizes the ball after each transition and schedules the
 * auto-collapse on collapseHandler. Activities whose class is listed in quitWhitelist are passed
 * over by refreshViews.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.floatball

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import analytics.core.Pandora2
import api.monitor.AssistEvents
import assist.provider.HostAssist
import com.meta.box.assist.R
import com.meta.box.assist.databinding.FloatBallBinding
import app.net.Logger
import assist.StateReporter
import kotlin.math.abs

internal class GameFloatManager(
    private val app: Application,
    private val metaApp: Application
) : ActivityFloatManager() {
    /**
     * Built on first use and then reused, so every event sends the same map instance.
     */
    private val eventParamsLazy: Lazy<HashMap<String, String>> =
        lazy {
            hashMapOf(
                "gameid" to gameId.toString(),
                "packagename" to gamePackage
            )
        }
    private val holder: FloatWindowHolder = object : FloatWindowHolder() {

        override fun getYOffset(): Int {
            return currentY
        }

        override fun prepare() {

        }

        override fun createView(): View {
            // The collapseHandler is created here, before any touch can arrive. It also carries the
            // auto-collapse posted by MotionStateListener.
            collapseHandler = Handler(Looper.getMainLooper())
            val binding = FloatBallBinding.inflate(LayoutInflater.from(metaApp))
            this@GameFloatManager.binding = binding
            // Rounds 30 dp to pixels, e.g. density 2.75 gives 82.5 + 0.5 = 83. minY takes the same
            // value, so dragging can never lift the ball above its start.
            currentY = (app.resources.displayMetrics.density * 30 + 0.5f).toInt()
            minY = currentY
            binding.motionLayout.addTransitionListener(MotionStateListener(this@GameFloatManager))
            binding.root.setOnTouchListener(touchListener)
            return binding.root
        }
    }

    lateinit var binding: FloatBallBinding
    // Kept apart from the base class's cover-check handler: clearing this one must not stop that 1 s loop.
    lateinit var collapseHandler: Handler

    private var currentY = 0
    private var minY = 30

    private val quitWhitelist = mutableSetOf(
        "com.bytedance.sdk.openadsdk.activity.TTDelegateActivity"
    )

    override fun getHolder(): FloatWindowHolder {
        return holder
    }

    /**
     * Sets the width to 28 dp when collapsed and 78 dp when expanded; at density 3 these become 84
     * and 234 px.
     */
    fun setBallWidth(small: Boolean) {
        val binding = binding
        val size = if (small) 28f else 78f
        val width = binding.motionLayout.layoutParams
        val newWidth = (size * metaApp.resources.displayMetrics.density + 0.5f).toInt()
        // Assigning layoutParams requests a layout, so it is skipped when the width already
        // matches.
        if (width.width != newWidth) {
            width.width = newWidth
            binding.motionLayout.layoutParams = width
        }
    }

    private val touchListener = object : View.OnTouchListener {
        // Only advanced while dragging, so moves before the slop is crossed add up from the down
        // point.
        private var lastRawY = 0f

        private var dragging = false

        private val touchSlop = ViewConfiguration.get(metaApp).scaledTouchSlop

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    Logger.log("setOnTouchListener ACTION_DOWN action:%s", event)
                    lastRawY = event.rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    Logger.log("setOnTouchListener ACTION_MOVE action:%s", event)
                    var offset = event.rawY - lastRawY
                    // The first move beyond the slop starts the drag with the slop taken off, so
                    // the ball does not jump. With a slop of 24, a move of +30 shifts it by 6.
                    if (!dragging) {
                        if (abs(offset) > touchSlop) {
                            dragging = true
                            offset = if (offset > 0) {
                                offset - touchSlop
                            } else {
                                offset + touchSlop
                            }
                        }
                    }
                    if (dragging) {
                        // adjust y
                        currentY += offset.toInt()
                        if (currentY < minY) {
                            currentY = minY
                        }
                        val screenHeight = metaApp.resources.displayMetrics.heightPixels
                        // The bottom clamp applies only in portrait; in landscape y may go past
                        // the height.
                        if (currentY > screenHeight && metaApp.resources.displayMetrics.widthPixels < screenHeight) {
                            currentY = screenHeight
                        }
                        if (windowManager != null) {
                            val activity = currentActivity
                            if (activity != null && !activity.isFinishing) {
                                val windowManager = getCurrentWindowManager()
                                val holder = holder
                                for ((index, view) in holder.views.withIndex()) {
                                    val layoutParams = view.layoutParams
                                    // Views added by refreshViews carry FloatLayoutParams, and
                                    // those are patched in place only when x or y actually
                                    // changed.
                                    if (layoutParams is FloatWindowHolder.FloatLayoutParams) {
                                        val newY = currentY
                                        if (layoutParams.x != 0 || layoutParams.y != newY) {
                                            layoutParams.x = 0
                                            layoutParams.y = newY
                                            runCatching {
                                                windowManager.updateViewLayout(
                                                    view,
                                                    layoutParams
                                                )
                                            }
                                        }
                                    } else {
                                        // Other views get fresh params, whose y comes from
                                        // currentY through getYOffset.
                                        runCatching {
                                            val params = holder.createParams(index, activity)
                                            windowManager.updateViewLayout(view, params)
                                        }
                                    }
                                }
                            }
                        }
                        lastRawY = event.rawY
                    }
                }

                MotionEvent.ACTION_UP -> {
                    Logger.log("setOnTouchListener ACTION_UP action:%s", event)
                    if (dragging) {
                        dragging = false
                    } else {
                        if (binding.motionLayout.currentState != R.id.floating_ball_end) {
                            setBallWidth(false)
                            binding.motionLayout.transitionToState(R.id.floating_ball_end)
                            val eventParams = getEventParams()
                            val builder = Pandora2.createEvent(AssistEvents.ballEnd)
                            builder.event.params?.put(eventParams)
                            builder.send()
                        } else {
                            val eventParams = getEventParams()
                            val builder = Pandora2.createEvent(AssistEvents.ballQuit)
                            builder.event.params?.put(eventParams)
                            builder.send()
                            StateReporter.report(
                                gamePackage,
                                gameId,
                                processName,
                                "QUIT_GAME_BY_FLOATING_BALL",
                                null
                            )
                            HostAssist.getClient().send(
                                1,
                                mapOf("metaapp_assist_pkg_key" to gamePackage)
                            )
                        }
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    Logger.log("setOnTouchListener ACTION_CANCEL action:%s", event)
                    if (dragging) {
                        dragging = false
                    }
                }

                // Delivered because of FLAG_WATCH_OUTSIDE_TOUCH. Any pending auto-collapse is
                // dropped before collapsing at once.
                MotionEvent.ACTION_OUTSIDE -> {
                    Logger.log("setOnTouchListener ACTION_OUTSIDE action:%s", event)
                    if (binding.motionLayout.currentState != R.id.floating_ball_start) {
                        val eventParams = getEventParams()
                        val builder = Pandora2.createEvent(AssistEvents.ballOutside)
                        builder.event.params?.put(eventParams)
                        builder.send()
                        collapseHandler.removeCallbacksAndMessages(null)
                        binding.motionLayout.transitionToState(R.id.floating_ball_start)
                    }
                }
            }
            // Every event is consumed, so the ball's own views never receive touches.
            return true
        }
    }

    fun getEventParams(): HashMap<String, String> {
        return eventParamsLazy.value
    }

    override fun onBeforeApplicationCreated(application: Application) {

    }

    /**
     * Compares the exact class name.
     */
    override fun shouldSkip(activity: Activity): Boolean {
        val name = activity.javaClass.name
        return name in quitWhitelist
    }
}
