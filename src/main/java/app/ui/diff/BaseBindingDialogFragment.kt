/*
 * Base dialog fragment that builds its content from a view binding and configures its window
 * through overridable hooks. onCreate sets the no-title style and onCreateView creates a fresh
 * BindingOwner. onViewCreated sizes, dims and positions the window, sets up cancelling and the
 * back key, then runs the subclass hooks. onDestroyView ends and drops the owner, so
 * getBindingOwner works only while a view exists.
 */
package app.ui.diff

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewbinding.ViewBinding
import com.meta.box.assist.R
import com.meta.box.assist.util.property.BindingOwner
import com.meta.box.assist.util.property.ViewBindingSource

abstract class BaseBindingDialogFragment : DialogFragment(), ViewBindingSource {

    companion object {
        /**
         * 无效值
         */
        const val DEFAULT_VALUE: Int = 0
    }

    var viewBindingHolder: BindingOwner? = null
    var initialized: Boolean = false

    final override fun show(manager: FragmentManager, tag: String?) {
        // Committing the show transaction after state is saved would throw, so the call is dropped
        // instead.
        if (isStateSaved) return
        super.show(manager, tag)
    }

    final override fun getBindingOwner(): BindingOwner =
        viewBindingHolder ?: error("view not create or destroy".toString())

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 无标题样式，主题为 DialogStyle
        val theme = R.style.DialogStyle
        // setStyle must run before onCreateDialog builds the dialog, which is why it sits in
        // onCreate.
        setStyle(STYLE_NO_TITLE, theme)
    }

    /**
     * onCreateView returns this root, so it must be ready by then.
     */
    abstract val binding: ViewBinding

    abstract fun onFirstViewShown()

    abstract fun onDialogViewCreated()

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The holder is recreated on every view creation and cleared again in onDestroyView().
        viewBindingHolder = BindingOwner()
        return binding.root
    }

    final override fun onStart() {
        super.onStart()
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val context = view.context
                // 获取自定义的最小边距
                val horizontalMargin = getHorizontalMargin(context)
                // 获取自定义 dialog 宽度
                var width = getDialogWidth(context)
                // 边距大于0，并且 dialog 宽度大于0 或充满屏幕时，才减去边距
                if (horizontalMargin > DEFAULT_VALUE && (width > DEFAULT_VALUE || width == ViewGroup.LayoutParams.MATCH_PARENT)) {
                    // 充满屏幕
                    if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
                        // MATCH_PARENT is -1, so it is replaced by the screen width before the
                        // margins are subtracted. With a 16 px margin on a 1080 px screen, the
                        // window becomes 1048 px wide. WRAP_CONTENT or 0 keeps its value.
                        width = context.resources.displayMetrics.widthPixels
                    }
                    // 减去边距
                    width -= (horizontalMargin * 2)
                }
                // 更新一下 dialog 宽高，自定义边距
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                // 背景透明度
                val attributes = window.attributes
                // Dim amount on the scale from 0 (no dimming) to 1 (fully dark) behind the dialog.
                attributes.dimAmount = 0.7F
                window.attributes = attributes
            }
            dialog.window
            val dialogWindow = dialog.window
            if (dialogWindow != null) {
                // 获取自定义的 dialog 位置
                val gravity = getDialogGravity()
                // Any other value, including combined flags such as BOTTOM with CENTER_HORIZONTAL,
                // leaves the window's gravity unchanged.
                if (gravity == Gravity.CENTER || gravity == Gravity.TOP || gravity == Gravity.BOTTOM) {
                    val params = dialogWindow.attributes
                    // 设置 dialog 位置重力
                    params.gravity = gravity
                    // 更新
                    dialogWindow.attributes = params
                }
            }
            // dialog 点击外部是否可关闭
            val canceledOnTouchOutside = isClickOutsideDismiss()
            // 获取自定义是否可以取消弹窗
            val cancelable = isBackPressedDismiss()
            // When the hook returns false, setCancelable is not called here; the back key is
            // instead consumed by DialogKeyListener.
            if (cancelable) {
                dialog.setCancelable(true)
            }
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            // 键盘监听
            dialog.setOnKeyListener(DialogKeyListener(this, cancelable))
        }

        onDialogViewCreated()
        // 首次渲染时被调用
        if (!initialized) {
            // initialized is reset in onDestroy(), so onFirstViewShown can run again after that.
            // onDialogViewCreated runs every time.
            initialized = true
            onFirstViewShown()
        }
    }

    final override fun onDestroyView() {
        super.onDestroyView()
        // Ends the owner's lifecycle before dropping it, so observers of that lifecycle see
        // DESTROYED.
        viewBindingHolder?.lifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        viewBindingHolder = null
    }

    final override fun onDestroy() {
        super.onDestroy()
        initialized = false
    }


    /* --------------- 暴露给子弹窗重写 的地方 --------------- */
    /**
     * dialog 是否可点击外部关闭
     * @return true 可以，false 不可以
     */
    open fun isClickOutsideDismiss(): Boolean {
        return true
    }

    /**
     * dialog 是否可以取消
     * @return true 可以，false 不可以
     */
    open fun isBackPressedDismiss(): Boolean {
        // This value also decides whether DialogKeyListener swallows the back key.
        return true
    }


    /**
     * dialog 左右两边边距
     * @return 左，右边距
     */
    open fun getHorizontalMargin(context: Context): Int {
        // 0 means no margin is subtracted from the width.
        return 0
    }

    /**
     * dialog 宽度,默认充满屏幕
     * @param context context
     */
    open fun getDialogWidth(context: Context): Int {
        // onViewCreated turns this into the screen width when a margin is set.
        return WindowManager.LayoutParams.MATCH_PARENT
    }

    /**
     * dialog 位置
     */
    open fun getDialogGravity(): Int {
        // BOTTOM, TOP and CENTER are the only values onViewCreated applies.
        return Gravity.BOTTOM
    }
}
