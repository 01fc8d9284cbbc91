package stacktrace

import java.io.PrintStream

/** Prints this throwable's stack trace, cut after maxLines lines. */
fun Throwable.printTrace(stream: PrintStream, maxLines: Int) {
    stackTraceToString().lineSequence().take(maxLines).forEach { stream.println(it) }
}
