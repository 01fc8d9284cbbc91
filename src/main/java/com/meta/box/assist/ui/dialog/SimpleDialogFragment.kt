/*
 * Shows a centered confirm-style dialog whose title, body, two buttons and optional state image
 * are all set from navigation arguments, then reports which button closed it through the fragment
 * result API. onDialogViewCreated applies the arguments, and the button listeners record a result
 * code. onDismiss publishes that code under REQUEST_KEY_RESULT, so a listener registered with that
 * key receives one result per dismissal. Back press and outside touch are allowed or blocked per
 * the arguments, and in landscape the width is set to half the real screen width.
 */
package com.meta.box.assist.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.navArgs
import app.ui.click.ClickDispatcher
import app.ui.diff.BaseBindingDialogFragment
import com.meta.box.assist.R
import com.meta.box.assist.databinding.DialogFragmentSimpleBinding
import com.meta.box.assist.ui.developer.DeveloperEnvFragment
import com.meta.box.assist.util.property.LifecycleViewBindingProperty

class SimpleDialogFragment : BaseBindingDialogFragment() {

    override val binding: DialogFragmentSimpleBinding by LifecycleViewBindingProperty {
        DialogFragmentSimpleBinding.inflate(layoutInflater, null, false)
    }

    private val argsViewModel by navArgs<SimpleDialogFragmentArgs>()
    /**
     * Stays at ERROR_RESULT_CODE (2) unless a button was tapped, so a dismissal by back press or
     * outside touch reports 2 rather than cancel or confirm.
     */
    private var resultCode = ERROR_RESULT_CODE

    override fun getDialogGravity(): Int = Gravity.CENTER

    override fun onDialogViewCreated() {
        // Without an arguments bundle the view keeps its inflated state and no click listeners are
        // attached, so only back press or outside touch can close it, reporting 2.
        val args = arguments?.let { SimpleDialogFragmentArgs.fromBundle(it) } ?: return
        binding.apply {
            title.isVisible = args.showTitle
            title.text = args.title ?: ""
            title.textSize = args.titleSize.toFloat()

            content.isVisible = args.showContent
            content.text = args.content ?: ""

            btnLeft.isVisible = args.showLeftBtn
            btnLeft.text = args.leftBtnText ?: "取消"

            context?.let {
                var leftBtnTxtColor = args.leftTextColor
                // A colour resource id of zero or less means none was given, and the
                // light-background flag then picks one of the two default colours; the right
                // button follows the same rule.
                if (leftBtnTxtColor <= 0) {
                    leftBtnTxtColor = if (args.leftLightBackground) {
                        R.color.color_F8781B
                    } else {
                        R.color.color_080D2D
                    }
                }
                btnLeft.setTextColor(ContextCompat.getColor(it, leftBtnTxtColor))

                var rightBtnTxtColor = args.rightTextColor
                if (rightBtnTxtColor <= 0) {
                    rightBtnTxtColor = if (args.rightLightBackground) {
                        R.color.color_F8781B
                    } else {
                        R.color.color_080D2D
                    }
                }
                btnRight.setTextColor(ContextCompat.getColor(it, rightBtnTxtColor))
            }

            btnRight.isVisible = args.showRightBtn
            btnRight.text = args.rightBtnText ?: "确定"

            btnLeft.setOnClickListener(ClickDispatcher(0) {
                resultCode = RESULT_CANCEL
                dismiss()
            })

            btnRight.setOnClickListener(ClickDispatcher(0) {
                resultCode = RESULT_CONFIRM
                dismiss()
            })

            ivState.run {
                val resId = args.stateImgRes
                if (resId > 0) {
                    setImageResource(resId)
                }
                // The image is shown only when a positive drawable id was supplied.
                isVisible = resId > 0
            }
        }
    }

    override fun isBackPressedDismiss(): Boolean = argsViewModel.isBackPressedDismiss

    override fun isClickOutsideDismiss(): Boolean = argsViewModel.isClickOutsideDismiss

    override fun onFirstViewShown() {
    }

    /**
     * 48 dp converted to pixels with rounding, e.g. density 3.0 gives 48*3.0+0.5 = 144.5,
     * truncated to 144.
     */
    override fun getHorizontalMargin(context: Context): Int =
        (context.resources.displayMetrics.density * 48.0f + 0.5f).toInt()

    // Half the screen width in landscape, otherwise -1
    override fun getDialogWidth(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay ?: return -1
        // Real metrics include the system bar areas; any failure is logged and handled like
        // portrait, returning -1.
        val outMetrics = try {
            DisplayMetrics().apply {
                display.getRealMetrics(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val widthHeight = outMetrics?.let {
            intArrayOf(it.widthPixels, it.heightPixels)
        }
        // e.g. 2400x1080 counts as landscape and yields 1200, while 1080x2400 falls through to -1.
        if (widthHeight != null && widthHeight[0] > widthHeight[1]) {
            return (widthHeight[0] * 0.5).toInt()
        }
        return -1
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs on every dismissal path, so the result is always sent when the dialog closes,
        // carrying whatever resultCode last held.
        super.onDismiss(dialog)
        setFragmentResult(
            REQUEST_KEY_RESULT,
            bundleOf(RESULT_KEY to resultCode)
        )
    }

    /**
     * Mutable holder of title and content settings plus two callbacks; the lateinit callbacks must
     * be assigned before they are read, or the access throws.
     */
    class DialogArgs(
        fragment: DeveloperEnvFragment
    ) {
        var title: String? = null
        var content = true
        var leftText: String? = null
        var rightText = true

        lateinit var titleVisible: () -> Unit
        lateinit var contentVisible: () -> Unit
    }

    companion object {
        const val REQUEST_KEY_RESULT = "SimpleDialogFragment_Request_Key_Result"
        const val RESULT_KEY = "SimpleDialogFragment_Result_Key"
        /**
         * Callers compare the Int stored under RESULT_KEY against these; ERROR_RESULT_CODE is
         * private, so callers see it only as a value matching neither.
         */
        const val RESULT_CANCEL = 0
        const val RESULT_CONFIRM = 1
        private const val ERROR_RESULT_CODE = 2
    }
}
