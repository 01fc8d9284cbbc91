/*
 * Shows a centered dialog listing strings from navigation arguments, highlights the preselected
 * one, and returns the user's choice through the fragment result API. Tapping an item records it
 * and closes with RESULT_CONFIRM, while the optional buttons close with cancel or confirm and
 * leave the selection unchanged. onDismiss always publishes both the code and the selected text
 * under REQUEST_KEY_RESULT. selectedText holds the preselected value only after the adapter's lazy
 * initialisation runs, and onDialogViewCreated triggers that when it wires the list.
 */
package com.meta.box.assist.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.navArgs
import app.ui.click.ClickDispatcher
import app.ui.diff.BaseBindingDialogFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.meta.box.assist.R
import com.meta.box.assist.databinding.DialogFragmentSimpleSelectTxtBinding
import com.meta.box.assist.util.property.LifecycleViewBindingProperty

class SimpleSelectTxtDialogFragment : BaseBindingDialogFragment() {

    override val binding: DialogFragmentSimpleSelectTxtBinding by LifecycleViewBindingProperty {
        DialogFragmentSimpleSelectTxtBinding.inflate(layoutInflater, null, false)
    }

    private val argsViewModel by navArgs<SimpleSelectTxtDialogFragmentArgs>()

    val args: SimpleSelectTxtDialogFragmentArgs
        get() = argsViewModel

    /**
     * 2 unless a button or item set it, and reported as-is after a back press or outside touch.
     */
    var resultCode = ERROR_RESULT_CODE
    var selectedText = ""

    /**
     * First access copies the preselected text into selectedText, so confirming with the right
     * button, or cancelling, reports that value unless an item was tapped. The items are copied
     * from the args array into a new ArrayList.
     */
    val adapter by lazy {
        selectedText = args.selectTxt
        SelectTxtAdapter(args.selectTxt, arrayListOf(*args.selectItems))
    }

    override fun getDialogGravity(): Int = Gravity.CENTER

    override fun onDialogViewCreated() {
        // When no arguments bundle exists, the title and buttons keep their inflated state, but
        // the list below is still wired.
        val args = arguments?.let { SimpleSelectTxtDialogFragmentArgs.fromBundle(it) }
        if (args != null) {
            binding.apply {
                title.isVisible = args.showTitle
                title.text = args.title ?: ""
                title.textSize = args.titleSize.toFloat()

                btnLeft.isVisible = args.showLeftBtn
                btnLeft.text = args.leftBtnText ?: "取消"

                context?.let {
                    var leftBtnTxtColor = args.leftTextColor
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
                // The button row hides entirely when neither button is shown, leaving item taps,
                // back press or outside touch as the ways to close.
                bottomBtn.isVisible = args.showLeftBtn || args.showRightBtn
            }
        }

        // Reading adapter here starts its lazy initialisation before the list is attached. The
        // tapped position indexes the adapter's current data, and the code is set to confirm
        // before dismiss so that onDismiss sends it.
        adapter.setOnItemClickListener { _, _, position ->
            selectedText = adapter.data[position]
            resultCode = RESULT_CONFIRM
            dismiss()
        }
        binding.recyclerView.adapter = adapter
    }

    /**
     * Both read navArgs, which parses the arguments bundle on first access.
     */
    override fun isBackPressedDismiss(): Boolean = args.isBackPressedDismiss

    override fun isClickOutsideDismiss(): Boolean = args.isClickOutsideDismiss

    override fun onFirstViewShown() {
    }

    /**
     * 48 dp in pixels, rounded to nearest, e.g. density 2.0 gives 96.5, truncated to 96.
     */
    override fun getHorizontalMargin(context: Context): Int =
        (context.resources.displayMetrics.density * 48.0f + 0.5f).toInt()

    override fun onDismiss(dialog: DialogInterface) {
        // Sent on every dismissal with two entries, the Int code under RESULT_KEY and the String
        // under RESULT_SELECT_TXT; the string is filled even after a cancel.
        super.onDismiss(dialog)
        setFragmentResult(
            REQUEST_KEY_RESULT,
            bundleOf(
                RESULT_KEY to resultCode,
                RESULT_SELECT_TXT to selectedText,
            )
        )
    }

    /**
     * Colours rows by plain string equality with the preselected text, so every entry equal to it
     * is highlighted and a preselection that matches nothing highlights none. The highlight is
     * fixed at construction and does not follow later taps, which close the dialog anyway.
     */
    class SelectTxtAdapter(private val selectTxt: String, list: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.adapter_simple_select_txt_item, list) {

        override fun convert(holder: BaseViewHolder, item: String) {
            holder.getView<TextView>(R.id.tv_name).run {
                text = item
                setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        if (selectTxt == item) {
                            R.color.color_FF4411
                        } else {
                            R.color.color_080D2D_50
                        }
                    )
                )
            }
        }
    }

    companion object {
        const val REQUEST_KEY_RESULT = "SimpleSelectTxtDialogFragment_Request_Key_Result"
        const val RESULT_KEY = "SimpleSelectTxtDialogFragment_Result_Key"
        const val RESULT_CANCEL = 0
        const val RESULT_CONFIRM = 1
        const val RESULT_SELECT_TXT = "SimpleSelectTxtDialogFragment_Result_SELECT_TXT"
        private const val ERROR_RESULT_CODE = 2
    }
}
