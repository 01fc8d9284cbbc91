/*
 * Continuation base that keeps its coroutine context, taken by default from the completion. It
 * also tracks the intercepted wrapper so that wrapper can be handed back to the interceptor.
 */
package coroutine

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

internal abstract class ContextualContinuation(
    completion: Continuation<Any?>?,
    private val contextOrNull: CoroutineContext?
) : BaseContinuation(completion) {
    constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)

    @Transient
    protected var intercepted: Continuation<Any?>? = null

    /**
     * Throws NullPointerException if built with no completion and no explicit context.
     */
    override val context: CoroutineContext
        get() = contextOrNull!!

    /**
     * Returns a distinct intercepted wrapper to the context's interceptor, then sets the slot to
     * CompletedContinuation.
     */
    override fun releaseIntercepted() {
        val intercepted = intercepted
        if (intercepted != null && intercepted !== this) {
            context.get(ContinuationInterceptor)!!.releaseInterceptedContinuation(intercepted)
        }
        this.intercepted = CompletedContinuation
    }
}
