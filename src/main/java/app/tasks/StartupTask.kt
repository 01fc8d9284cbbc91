package app.tasks

import host.AppHost
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Runs a startup project as a coroutine body (the completion argument is unused). */
class StartupTask(private val project: AppHost, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = project.execute()
}
