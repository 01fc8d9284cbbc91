/*
 * Base fragment that makes the host activity draw dark status bar icons on every resume, and
 * drives subclass setup through the lifecycle. onCreate calls initOnCreate. onCreateView creates a
 * fresh BindingOwner and returns the root of inflateBinding. onViewCreated calls initView each
 * time, but calls loadData only while viewInitialized is false. onStop clears that flag, so a view
 * created after a stop loads data again. The BindingOwner lives from onCreateView until
 * onDestroyView, which sends it ON_DESTROY and drops it.
 */
package app.ui.diff

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewbinding.ViewBinding
import com.meta.box.assist.function.analytics.observer.LifecycleObserver
import com.meta.box.assist.util.property.BindingOwner
import com.meta.box.assist.util.property.ViewBindingSource
import system.RomUtils

/**
 * <pre>
 * summary: 强制启用沉浸式状态栏功能的基类
 * </pre>
 */
abstract class BaseStatusBarFragment : Fragment(), ViewBindingSource {

    var viewBindingHolder: BindingOwner? = null

    var viewInitialized = false

    abstract fun initOnCreate()

    abstract fun initView()

    abstract fun loadData()

    override fun getBindingOwner(): BindingOwner {
        // Throws IllegalStateException when the holder is null, that is before onCreateView or
        // after onDestroyView.
        return viewBindingHolder ?: error("view not create or destory")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initOnCreate()
        LifecycleObserver(this, "开发者选项")
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        val activity = requireActivity()
        // From API 23 the platform light-status-bar flag is used; it only takes effect when system
        // bar backgrounds are drawn and the status bar is not translucent.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.window.decorView.systemUiVisibility =
                activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Older versions rely on ROM-specific fields found by reflection, and other ROMs get
            // no change; runCatching swallows any lookup failure and leaves the status bar as it
            // was.
            when (RomUtils.getRom()) {
                RomUtils.RomType.MIUI -> {
                    val clz = activity.window.javaClass
                    runCatching {
                        val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                        val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                        val darkModeFlag = field.getInt(layoutParams)
                        val extraFlagField = clz.getMethod("setExtraFlags", Int::class.java, Int::class.java)
                        extraFlagField.invoke(activity.window, darkModeFlag, darkModeFlag)
                    }
                }

                RomUtils.RomType.Flyme -> {
                    runCatching {
                        val attributes: WindowManager.LayoutParams = activity.window.attributes
                        val darkFlag = WindowManager.LayoutParams::class.java
                            .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                        val meizuFlags = WindowManager.LayoutParams::class.java
                            .getDeclaredField("meizuFlags")
                        darkFlag.isAccessible = true
                        meizuFlags.isAccessible = true
                        // This is a static field, so no instance is passed to getInt.
                        val bit = darkFlag.getInt(null)
                        var value = meizuFlags.getInt(attributes)
                        value = value or bit
                        meizuFlags.setInt(attributes, value)
                        // Assigning the attributes back makes the window apply the changed
                        // meizuFlags.
                        activity.window.attributes = attributes
                    }
                }

                else -> {
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Lets the next onViewCreated call loadData again.
        viewInitialized = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBindingHolder = BindingOwner()
        return inflateBinding().root
    }

    abstract fun inflateBinding(): ViewBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // Keeps a view rebuilt without an onStop in between from reloading data; initView still
        // runs every time.
        if (!viewInitialized) {
            viewInitialized = true
            loadData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // ON_DESTROY is sent before the reference is cleared, so anything observing the owner's
        // lifecycle sees it destroyed.
        viewBindingHolder?.lifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        viewBindingHolder = null
    }
}
