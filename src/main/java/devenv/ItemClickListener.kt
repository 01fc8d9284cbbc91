/*
 * Handles list item clicks for two screens, chosen by kind: 0 serves the environment list of
 * DeveloperEnvFragment, and any other value serves the option list of
 * SimpleSelectTxtDialogFragment. Environment items act by their type. Jump items navigate or run
 * their action. Single-select items open the select dialog and route the confirmed text to
 * SelectTxtUpdater. Boolean items are toggled in the view model state, and action type 1 opens the
 * APK picker. A dialog click stores the tapped text with the confirm code and then dismisses.
 */
package devenv

import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.util2.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.meta.box.assist.R
import com.meta.box.assist.data.model.ActionItem
import com.meta.box.assist.data.model.BooleanSelectConfigItem
import com.meta.box.assist.data.model.DeveloperItem
import com.meta.box.assist.data.model.GroupItem
import com.meta.box.assist.data.model.JumpItem
import com.meta.box.assist.data.model.SelectEnvItem
import com.meta.box.assist.data.model.SingleSelectConfigItem
import com.meta.box.assist.data.model.SpaceItem
import com.meta.box.assist.ui.developer.DeveloperEnvFragment
import com.meta.box.assist.ui.dialog.SimpleSelectTxtDialogFragment
import kotlinx.coroutines.flow.update

class ItemClickListener(val kind: Int, val target: Fragment) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // kind must match the target's real type, or the cast in the chosen path throws
        // ClassCastException.
        when (kind) {
            0 -> onItemClick_env(adapter, position)

            else -> onItemClick_select(adapter, position)
        }
    }

    private fun onItemClick_select(adapter: BaseQuickAdapter<*, *>, position: Int) {
        val fragment = target as SimpleSelectTxtDialogFragment
        val selectAdapter = fragment.adapter
        // Reads the text from the dialog's own adapter, not the adapter passed in.
        val item = selectAdapter.data[position]
        fragment.resultCode = SimpleSelectTxtDialogFragment.RESULT_CONFIRM
        fragment.selectedText = item
        fragment.dismiss()
    }

    private fun onItemClick_env(adapter: BaseQuickAdapter<*, *>, position: Int) {
        val fragment = target as DeveloperEnvFragment
        val item = adapter.data[position] as DeveloperItem
        if (item is SelectEnvItem) {
            ToastUtils.showToast(fragment.requireContext(), "不支持插件中切换")
        } else if (item is JumpItem) {
            // A positive navId is taken as a destination id. Otherwise clickAction, if set,
            // receives the fragment.
            if (item.navId > 0) {
                val nav = fragment.findNavController()
                nav.navigate(item.navId)
            } else {
                item.clickAction?.invoke(fragment)
            }
        } else if (item is SingleSelectConfigItem) {
            // The dialog's confirmed text is handed to the updater.
            val updater = SelectTxtUpdater(fragment, item)
            // The listener is registered before the dialog opens so that its result is received.
            // It is bound to the fragment's view lifecycle, and registering again under the same
            // key replaces the earlier listener.
            fragment.parentFragmentManager.setFragmentResultListener(
                SimpleSelectTxtDialogFragment.REQUEST_KEY_RESULT, fragment.viewLifecycleOwner
            ) { _, bundle ->
                if (bundle.getInt(SimpleSelectTxtDialogFragment.RESULT_KEY) == SimpleSelectTxtDialogFragment.RESULT_CONFIRM) {
                    // A missing string becomes empty, and SelectTxtUpdater ignores empty text.
                    updater(bundle.getString(SimpleSelectTxtDialogFragment.RESULT_SELECT_TXT).orEmpty())
                }
            }
            // Passes the options as an array, the current selection and the item name as the
            // title.
            fragment.findNavController().navigate(
                R.id.dialog_simple_select_txt,
                bundleOf("selectItems" to item.selectItems.toTypedArray(), "selectTxt" to item.curSelectTxt, "title" to item.name)
            )
        } else if (item is BooleanSelectConfigItem) {
            // Disabled items only show a toast and leave the state unchanged.
            if (!item.enable) {
                ToastUtils.showToast(fragment.requireContext(), "当前环境不能修改")
                return
            }
            when (item.type) {
                2 -> {
                    val urlPage = item.isTrue
                }

                else -> {
                    val vm = fragment.viewModel
                    val newValue = !item.isTrue
                    // replace the toggled item in the current state
                    vm.devEnvState.update {
                        val list = it.list.toMutableList()
                        // The item is found by equality. If it is absent, the state gets an
                        // unchanged copy of the list.
                        val index = list.indexOf(item)
                        if (index >= 0) {
                            item.onChanged(newValue)
                            // For example, isTrue false becomes true, and the old element is
                            // replaced by the copy rather than mutated.
                            list[index] = item.copy(isTrue = newValue)
                        }
                        it.copy(list = list)
                    }
                }
            }
        } else if (item is ActionItem) {
            if (item.type == 1) {
                // The picker is filtered to the APK MIME type. Nothing happens when sdcardLauncher
                // is null.
                fragment.sdcardLauncher?.launch("application/vnd.android.package-archive")
            }
        } else if (item is GroupItem) {
        } else if (item is SpaceItem) {
        }
    }

}
