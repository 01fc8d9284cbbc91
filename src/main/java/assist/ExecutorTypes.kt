package assist

import app.startup.ProcessType2

/** The process types of this app, as ProcessTypeResolver names them. */
object ExecutorTypes {
    val MAIN = ProcessType2("main")
    val X = ProcessType2("x")
    val AUTO_TEST = ProcessType2("auto_test")
    val P = ProcessType2("p")
    val OTHER = ProcessType2("other")
}
