/*
 * Binding adapter that holds a differ object. The differ bundles an item diff callback with a
 * list-update callback, and that callback turns insert, remove, move and change events into logged
 * RecyclerView notifications. updateList swaps in a fresh copy of a new list and does not call any
 * notify method itself. The suppressions let this file assign data even though its setter is not
 * visible here.
 */
@file:Suppress("INVISIBLE_SETTER", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui.diff

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.viewbinding.ViewBinding
import app.net.Logger
import java.util.concurrent.atomic.AtomicInteger

abstract class BaseDifferAdapter<T, VB : ViewBinding> : BaseBindingAdapter<T, VB> {

    val differ: AsyncPagingDataDiffer<T>

    inner class AsyncPagingDataDiffer<T>(
        diffCallback: DiffUtil.ItemCallback<*>,
        updateCallback: DifferListUpdateCallback
    ) {
        val config: AtomicInteger = AtomicInteger(0)

        // Unchecked cast: the callback passed in must compare items of type T.
        @JvmField
        val diffCallback: DiffUtil.ItemCallback<T> = diffCallback as DiffUtil.ItemCallback<T>

        @JvmField
        val updateCallback: ListUpdateCallback = updateCallback

        fun updateList(newList: List<T>?) {
            //update data source
            data = ArrayList()
            if (newList?.isNotEmpty() == true) {
                (data as MutableList<T>).addAll(newList)
            }
        }
    }

    constructor(diffCallback: DiffUtil.ItemCallback<*>) : super(0) {
        differ = AsyncPagingDataDiffer(
            diffCallback, DifferListUpdateCallback()
        )
    }


    inner class DifferListUpdateCallback : ListUpdateCallback {

        /**
         * Each callback logs first, then forwards to the matching notify method with the same
         * positions.
         */
        override fun onInserted(position: Int, count: Int) {
            Logger.log("onInserted, position:$position, count:$count")
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            Logger.log("onRemoved, position:$position, count:$count")
            notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            Logger.log("onMoved, fromPosition:$fromPosition, toPosition:$toPosition")
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            Logger.log("onChanged, position:$position, count:$count, payload:$payload")
            notifyItemRangeChanged(position, count, payload)
        }
    }
}
