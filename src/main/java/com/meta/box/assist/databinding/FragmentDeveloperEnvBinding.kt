/*
 * Binds an already inflated fragment_developer_env root to its title bar, lock edit field and two
 * lists, so a fragment looks each up once.
 */
package com.meta.box.assist.databinding

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.meta.box.assist.R
import com.meta.box.assist.ui.view.TitleBarLayout

/** View binding of layout fragment_developer_env. */
class FragmentDeveloperEnvBinding(
    private val rootView: LinearLayout,
    val titleBar: TitleBarLayout,
    val etDevLock: EditText,
    val recyclerView: RecyclerView,
    val rvRecentlyPlayed: RecyclerView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * root must be a LinearLayout or the cast throws, and each requireViewById throws when its
         * id is not found.
         */
        @JvmStatic
        fun bind(root: View): FragmentDeveloperEnvBinding = FragmentDeveloperEnvBinding(
            root as LinearLayout,
            root.requireViewById(R.id.titleBar),
            root.requireViewById(R.id.etDevLock),
            root.requireViewById(R.id.recyclerView),
            root.requireViewById(R.id.rv_recently_played)
        )
    }
}
