package plugin

/** The plugin loader's own log: ConsoleLogger when AppInfo.debug, else NoopLogger. */
interface Logger {
    fun info(vararg parts: Any?)

    fun elapsed(start: Long, message: String) = info(message, "${System.currentTimeMillis() - start}ms")
}

class ConsoleLogger(private val tag: String) : Logger {
    override fun info(vararg parts: Any?) {
        app.net.Logger.d("[$tag] ${parts.joinToString(" ")}")
    }
}

class NoopLogger : Logger {
    override fun info(vararg parts: Any?) {}
}
