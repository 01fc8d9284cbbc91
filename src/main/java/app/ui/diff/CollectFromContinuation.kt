package app.ui.diff

import androidx.recyclerview.widget.BatchingListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.net.Logger
import java.util.ArrayDeque

/**
 * Applies newList for one submission. Stale submissions are dropped. commitCallback runs after
 * every path, including early exits, because it sits outside the run block.
 */
suspend fun <T> CollectFromContinuation(
    differ: BaseDifferAdapter<T, ViewBinding>,
    submitState: BaseDifferAdapter<T, ViewBinding>.AsyncPagingDataDiffer<T>,
    submitDataId: Int,
    newList: List<T>?,
    resetWhenEmpty: Boolean,
    commitCallback: (() -> Unit)?
) {
    // return@collect only leaves this block, so commitCallback still runs afterwards.
    run collect@{
        val previousList = differ.currentList as MutableList<T>
        // 数据过期
        if (submitState.generation.get() != submitDataId) {
            Logger.e("collectFrom error submitDataId changed ($submitDataId,${submitState.generation.get()})")
            return@collect
        }
        // 数据没变化
        if (newList === previousList) {
            Logger.e("collectFrom error newList === oldList")
            return@collect
        }

        // 强制重置列表
        if (resetWhenEmpty) {
            // Taken whenever resetWhenEmpty is true, whatever newList holds. The list is swapped
            // and every row is rebound without diffing.
            submitState.updateList(newList)
            differ.notifyDataSetChanged()
            return@collect
        }

        // 以下情况，全量更新
        // 1.新数据为空
        // 2.老数据为空
        val updateCallback = submitState.updateCallback
        // Null and empty new lists are handled alike. The old count is read before the swap so it
        // describes the old rows.
        if (newList.isNullOrEmpty()) {
            val previousCount = previousList.size
            submitState.updateList(newList)
            updateCallback.a(0, previousCount)
            return@collect
        }
        if (previousList.isEmpty()) {
            submitState.updateList(newList)
            updateCallback.c(0, newList.size)
            return@collect
        }

        // 计算用于对比(differ)的数据
        val diffResult = withContext(Dispatchers.Default) {
            val oldData = previousList
            val newData = newList
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {

                // An empty list or an out-of-range index gives null. Callers treat null as not the
                // same item and as no payload.
                private fun getSafeOldItem(index: Int): T? {
                    if (oldData.isNullOrEmpty() || index !in 0 until oldData.size) {
                        return null
                    }
                    return oldData[index]
                }

                private fun getSafeNewItem(index: Int): T? {
                    if (newData.isNullOrEmpty() || index !in 0 until newData.size) {
                        return null
                    }
                    return newData[index]
                }

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = getSafeOldItem(oldItemPosition) ?: return false
                    val newItem = getSafeNewItem(newItemPosition) ?: return false
                    // The same instance always counts as the same item, without asking
                    // diffCallback.
                    return oldItem === newItem || submitState.diffCallback.areItemsTheSame(oldItem, newItem)
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = getSafeOldItem(oldItemPosition) ?: return false
                    val newItem = getSafeNewItem(newItemPosition) ?: return false
                    return oldItem === newItem || submitState.diffCallback.areContentsTheSame(oldItem, newItem)
                }

                override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                    val oldItem = getSafeOldItem(oldItemPosition)
                    val newItem = getSafeNewItem(newItemPosition)
                    // The same instance or a missing item never produces a payload.
                    if (oldItem == null || newItem == null || oldItem === newItem) {
                        return null
                    }
                    return submitState.diffCallback.getChangePayload(oldItem, newItem)
                }

                override fun getOldListSize(): Int {
                    return oldData.size
                }

                override fun getNewListSize(): Int {
                    return newData.size
                }
            })
            result
        }

        // Checked again after the suspension, because a newer submission may have started while
        // the diff ran. A stale result is then discarded and the list is left untouched.
        if (submitState.generation.get() != submitDataId) {
            return@collect
        }

        // The list is swapped only after the generation check passes and just before events go
        // out, so callbacks see the new data.
        submitState.updateList(newList)

        // An existing batching callback is reused rather than wrapped a second time.
        val batchingCallback = if (updateCallback is BatchingListUpdateCallback) {
            updateCallback
        } else {
            BatchingListUpdateCallback(updateCallback)
        }

        // 将 DiffResult 转换为增删改移事件分发给 RecyclerView

        // positions walk backwards from the end of both lists
        var updatedOldPos = diffResult.e
        var updatedNewPos = diffResult.f
        // Holds the half of a move whose matching half has not been reached yet.
        val postponedUpdates = ArrayDeque<DiffUtil.PostponedUpdate>()

        // size of the list as seen by the callback after the events dispatched so far
        var currentListSize = diffResult.e

        // Snakes are walked last to first, so changes near the end never shift positions that are
        // still to be dispatched.
        for (snake in diffResult.a.reversed()) {
            val snakeOldEnd = snake.a + snake.c
            val snakeNewEnd = snake.b + snake.c

            val endX = snakeOldEnd
            val endY = snakeNewEnd

            // dispatch removals and additions until the next snake
            while (updatedOldPos > endX) {
                updatedOldPos--
                // this is a removal. Check the postponed updates to see if we can make it a
                // `move`
                val status = diffResult.b[updatedOldPos]
                // 0xc: item was moved (with or without content change)
                if ((status and 0xc) != 0) {
                    // this is a move not a removal
                    // check postponed updates to see if we can find the matching addition
                    val newPos = status shr 4
                    // status shr 4 drops the four flag bits. For example, 0x35 gives position 3
                    // with flag 4 set, which is a move with a content change.
                    val item = DiffUtil.DiffResult.getPostponedUpdate(postponedUpdates, newPos, false)
                    if (item != null) {
                        // found the matching addition, dispatch the move
                        val updatedInsertTo = currentListSize - item.b - 1
                        batchingCallback.b(updatedOldPos, updatedInsertTo)
                        // 4: moved item also changed its content
                        if ((status and 4) != 0) {
                            // also dispatch an update
                            batchingCallback.onChanged(
                                updatedInsertTo,
                                1,
                                diffResult.d.getChangePayload(updatedOldPos, newPos)
                            )
                        }
                    } else {
                        // first time we are seeing this, we'll see a matching addition later
                        postponedUpdates.add(DiffUtil.PostponedUpdate(updatedOldPos, currentListSize - updatedOldPos - 1, true))
                    }
                } else {
                    // simple removal
                    batchingCallback.a(updatedOldPos, 1)
                    // Only plain removals and additions change the tracked size. Moves leave it
                    // unchanged.
                    currentListSize--
                }
            }

            while (updatedNewPos > endY) {
                updatedNewPos--
                // this is an addition. Check the postponed updates to see if we can make it a
                // `move`
                val status = diffResult.c[updatedNewPos]
                if ((status and 0xc) != 0) {
                    val oldPos = status shr 4
                    // this is a move, not an addition. See if we can find the matching
                    // removal in the postponed updates
                    val item = DiffUtil.DiffResult.getPostponedUpdate(postponedUpdates, oldPos, true)
                    if (item == null) {
                        // matching removal not seen yet, we need to dispatch this later
                        postponedUpdates.add(
                            DiffUtil.PostponedUpdate(
                                updatedNewPos,
                                currentListSize - updatedOldPos,
                                false
                            )
                        )
                    } else {
                        // found the matching removal, dispatch the move
                        val insertAt = currentListSize - item.b - 1
                        batchingCallback.b(insertAt, updatedOldPos)
                        if ((status and 4) != 0) {
                            batchingCallback.onChanged(
                                updatedOldPos,
                                1,
                                diffResult.d.getChangePayload(oldPos, updatedNewPos)
                            )
                        }
                    }
                } else {
                    // simple addition
                    batchingCallback.c(updatedOldPos, 1)
                    currentListSize++
                }
            }
            // The gaps after this snake are done, so the walk moves to the snake start.
            updatedOldPos = snake.a
            updatedNewPos = snake.b

            // items on the snake can only have content changes
            for (i in 0 until snake.c) {
                // Rows on a snake pair one to one, so both positions advance together.
                val status = diffResult.b[updatedOldPos]
                // 0xf masks the status flags, 2 means content changed
                if ((status and 0xf) == 2) {
                    batchingCallback.onChanged(
                        updatedOldPos,
                        1,
                        diffResult.d.getChangePayload(updatedOldPos, updatedNewPos)
                    )
                }
                updatedOldPos++
                updatedNewPos++
            }
            // Set back to the snake start so the next, earlier gap ends here.
            updatedOldPos = snake.a
            updatedNewPos = snake.b
        }
        // Flushes the last merged event. Without it the final batched operation never reaches the
        // adapter.
        batchingCallback.dispatchLastEvent()
    }

    commitCallback?.invoke()
}
