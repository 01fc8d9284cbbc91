/*
 * Runs a suspending task on the given context and blocks the calling thread until the task returns
 * its result.
 */
package app.launch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

object ContextRunner {
    fun <T> runIn(context: CoroutineContext, task: suspend CoroutineScope.() -> T): T = runBlocking(context, task)
}
