/*
 * Fold step that checks each element of a coroutine context against the context held in scope.e.
 * Non-Job elements must be the identical instance. The Job must descend from the stored Job
 * through s_2 instances only, or emission is rejected with an exception.
 */
package belnolin

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import belnolin.o_2
import t7.s_2

internal class EmissionCounter(private val scope: o_2<*>) : (Int, CoroutineContext.Element) -> Int {
    override fun invoke(otherSize: Int, element: CoroutineContext.Element): Int {
        val otherKey = element.key
        val myElement = scope.e[otherKey]
        // A non-Job element that is not the same instance as scope.e's returns Int.MIN_VALUE
        // instead of a count.
        if (otherKey !== Job) return if (element !== myElement) Int.MIN_VALUE else otherSize + 1
        val myJob = myElement as Job?
        // Climb past scope coroutines until the collector's own job or an unrelated job is reached
        var owner: Job? = element as Job
        while (owner != null) {
            if (owner === myJob || owner !is s_2<*>) break
            owner = owner.parent
        }
        // When myJob is null, this passes only if every ancestor met is an s_2 and the climb ends
        // at null.
        if (owner !== myJob) {
            throw IllegalStateException(
                "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
                        owner + ", expected child of " + myJob +
                        ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
            )
        }
        // The Job adds one to the count only when scope.e holds a Job; otherwise the count is
        // returned unchanged.
        return if (myJob != null) otherSize + 1 else otherSize
    }
}
