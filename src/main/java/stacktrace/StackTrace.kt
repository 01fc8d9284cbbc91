/*
 * Prints at most maxLines lines of the throwable's full trace text, including its causes.
 */
package stacktrace

import java.io.PrintStream

fun Throwable.printTrace(stream: PrintStream, maxLines: Int) {
    stackTraceToString().lineSequence().take(maxLines).forEach { stream.println(it) }
}
