package app.ui.diff

import androidx.recyclerview.widget.m
import androidx.recyclerview.widget.r_2
import androidx.viewbinding.ViewBinding
import app.callback.DiffCallback
import app.net.Logger
import java.util.concurrent.atomic.AtomicInteger

abstract class BaseDifferAdapter<T, VB : ViewBinding> : BaseBindingAdapter<T, VB> {

    val differ: AsyncPagingDataDiffer<T>

    inner class AsyncPagingDataDiffer<T>(
        diffCallback: DiffCallback,
        updateCallback: DifferListUpdateCallback
    ) {
        val config: AtomicInteger = AtomicInteger(0)

        @JvmField
        val diffCallback: m.e_2<T> = diffCallback as m.e_2<T>

        @JvmField
        val updateCallback: r_2 = updateCallback

        fun updateList(newList: List<T>?) {
            //update data source
            d = ArrayList()
            if (newList?.isNotEmpty() == true) {
                (d as MutableList<T>).addAll(newList)
            }
        }
    }

    constructor(diffCallback: DiffCallback) : super(0) {
        differ = AsyncPagingDataDiffer(
            diffCallback, DifferListUpdateCallback()
        )
    }


    /**
     * Each callback logs its arguments, then forwards the same range to the matching RecyclerView
     * notify call.
     */
    inner class DifferListUpdateCallback : r_2 {

        override fun c(position: Int, count: Int) {
            Logger.log("onInserted, position:$position, count:$count")
            notifyItemRangeInserted(position, count)
        }

        override fun a(position: Int, count: Int) {
            Logger.log("onRemoved, position:$position, count:$count")
            notifyItemRangeRemoved(position, count)
        }

        override fun b(fromPosition: Int, toPosition: Int) {
            Logger.log("onMoved, fromPosition:$fromPosition, toPosition:$toPosition")
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun d(position: Int, count: Int, payload: Any?) {
            Logger.log("onChanged, position:$position, count:$count, payload:$payload")
            notifyItemRangeChanged(position, count, payload)
        }
    }
}
