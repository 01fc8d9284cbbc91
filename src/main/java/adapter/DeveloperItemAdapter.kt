/*
 * Maps each developer item to a row layout. Space, Group and BooleanSelect have layouts of their
 * own. The six config-style types share one layout with a title, a value and an arrow, filled
 * through row. convert chooses the binding by the item's class, not by its registered type code.
 */
package adapter

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.meta.box.assist.R
import com.meta.box.assist.data.model.ActionItem
import com.meta.box.assist.data.model.BooleanSelectConfigItem
import com.meta.box.assist.data.model.DevItemType
import com.meta.box.assist.data.model.DeveloperItem
import com.meta.box.assist.data.model.GroupItem
import com.meta.box.assist.data.model.JumpItem
import com.meta.box.assist.data.model.SelectEnvItem
import com.meta.box.assist.data.model.ShowConfigItem
import com.meta.box.assist.data.model.SingleSelectConfigItem
import com.meta.box.assist.data.model.SpaceItem

/** Rows of the developer screen, one layout per DevItemType. */
class DeveloperItemAdapter : BaseMultiItemQuickAdapter<DeveloperItem, BaseViewHolder>() {

    /**
     * The adapter's data list under a second name.
     */
    val items: MutableList<DeveloperItem> get() = data
    var itemClickListener: OnItemClickListener?
        get() = getOnItemClickListener()
        set(value) = setOnItemClickListener(value)

    /**
     * Every ordinal must be registered here, or the base adapter has no layout to inflate for
     * items of that type.
     */
    init {
        addItemType(DevItemType.Space.ordinal, R.layout.adapter_developer_space_item)
        addItemType(DevItemType.Group.ordinal, R.layout.adapter_developer_group_item)
        addItemType(DevItemType.BooleanSelect.ordinal, R.layout.adapter_developer_boolean_select_item)
        // These six types reuse adapter_developer_conifg_item. Their convert branches all go
        // through row, which fills that layout's tv_title, tv_value and iv_arrow.
        for (type in listOf(DevItemType.Jump, DevItemType.Env, DevItemType.ChangedGlobalEnv, DevItemType.SingleSelect, DevItemType.Action, DevItemType.Show)) {
            addItemType(type.ordinal, R.layout.adapter_developer_conifg_item)
        }
    }

    override fun convert(holder: BaseViewHolder, item: DeveloperItem) {
        // An item of any class not listed below is left as the recycled view had it.
        when (item) {
            is SpaceItem -> holder.itemView.apply {
                // Converts dp to px with rounding: 8 dp at density 2.75 gives 8 × 2.75 + 0.5 =
                // 22.5, which truncates to 22 px.
                layoutParams.height = (item.heightDp * resources.displayMetrics.density + 0.5f).toInt()
                setBackgroundColor(ContextCompat.getColor(context, item.colorRes))
            }
            is GroupItem -> holder.setText(R.id.tv_group_name, item.name)
            is BooleanSelectConfigItem -> {
                holder.setText(R.id.tv_title, item.name)
                holder.getView<SwitchCompat>(R.id.floating_switch).isChecked = item.isTrue
            }
            is SelectEnvItem -> row(holder, item.name, item.value, true)
            is JumpItem -> row(holder, item.name, "", true)
            is SingleSelectConfigItem -> row(holder, item.name, item.curSelectTxt, true)
            is ActionItem -> row(holder, item.name, "", true)
            is ShowConfigItem -> row(holder, item.name, item.value, false)
        }
    }

    /**
     * Fills the shared config row. Jump and Action pass an empty value, and only Show rows hide
     * the arrow, because isVisible false sets the view GONE.
     */
    private fun row(holder: BaseViewHolder, title: String, value: String, arrow: Boolean) {
        holder.setText(R.id.tv_title, title)
        holder.setText(R.id.tv_value, value)
        holder.getView<View>(R.id.iv_arrow).isVisible = arrow
    }
}
