/*
 * Applies a confirmed selection to the environment state. Empty text is ignored. Otherwise the
 * item is found by equality in the current list and replaced with a copy carrying the new
 * curSelectTxt, and that copy's onChanged receives the text.
 */
package devenv

import com.meta.box.assist.data.model.SingleSelectConfigItem
import com.meta.box.assist.ui.developer.DeveloperEnvFragment
import kotlinx.coroutines.flow.update

class SelectTxtUpdater(val fragment: DeveloperEnvFragment, val item: SingleSelectConfigItem) : (String) -> Unit {
    override fun invoke(sel: String) {
        val vm = fragment.viewModel
        if (sel.isNotEmpty()) {
            vm.devEnvState.update {
                val list = it.list.toMutableList()
                val index = list.indexOf(item)
                // If the item is not in the list, the state keeps an unchanged copy.
                if (index >= 0) {
                    // 修改当前config
                    val selected = item.copy(curSelectTxt = sel)
                    selected.onChanged(sel)
                    list[index] = selected
                }
                it.copy(list = list)
            }
        }
    }
}
