/*
 * Names plugin event kinds as string constants and fans each Event out to registered sinks. Sinks
 * live in one list guarded by its own lock. send copies the list under the lock and calls each
 * sink outside it, so sinks may register others during a call. runCatching swallows any sink's
 * exception, so the remaining sinks still run.
 */
package kernelevent

import app.net.Logger

/**
 * The engine plugin's events (loading, hotfix, startup checks). Events go to every registered sink;
 * forType(DEFAULT) is the sink that writes them to the log.
 */
object EventType {
    const val DEFAULT = 0
    const val PLUGIN_STARTUP = "plugin_startup"
    const val LOAD_START = "plugin_load_start"
    const val HOTFIX_RESULT = "plugin_hotfix_result"
    const val FIRST_LOAD = "plugin_first_load"
    const val LOW_DISK_SPACE = "plugin_low_disk_space"
    const val FALLBACK_TO_ASSET = "plugin_fallback_to_asset"
    const val CHECK_FILES_FAILED = "plugin_check_files_failed"
    const val RELOAD_LIBS_FAILED = "plugin_reload_libs_failed"

    class Event(val kind: String) {
        val params = LinkedHashMap<String, Any?>()

        fun putParam(value: Any?, key: String) {
            params[key] = value
        }
    }

    private val sinks = ArrayList<(Event) -> Unit>()

    /**
     * type is ignored; every call returns a new lambda that logs the event.
     */
    fun forType(type: Int): (Event) -> Unit = { Logger.d("kernel event ${it.kind} ${it.params}") }

    fun register(sink: (Event) -> Unit) {
        synchronized(sinks) { sinks.add(sink) }
    }

    fun create(kind: String) = Event(kind)

    fun send(event: Event) {
        synchronized(sinks) { sinks.toList() }.forEach { runCatching { it(event) } }
    }

    fun report(event: Event) = send(event)
}
