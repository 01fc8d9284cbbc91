package pandoralog

import app.net.Logger

/** The analytics SDK's log lines, written through the app's one logger under the SDK's tag. */
class PandoraLogger : Logger {
    override fun debug(tag: String, message: String) = Logger.tag(tag).debug(message)
    override fun info(tag: String, message: String) = Logger.tag(tag).info(message)
    override fun warn(tag: String, message: String) = Logger.tag(tag).warn(message)
    override fun error(tag: String, throwable: Throwable) = Logger.tag(tag).error(throwable)
    override fun error(tag: String, message: String) = Logger.tag(tag).error(message)
}
