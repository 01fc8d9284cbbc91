package app.launch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

object ContextRunner {
    /** Runs [task] on the calling thread in [context] and returns when it ends. */
    fun <T> runIn(context: CoroutineContext, task: suspend CoroutineScope.() -> T): T = runBlocking(context, task)
}
