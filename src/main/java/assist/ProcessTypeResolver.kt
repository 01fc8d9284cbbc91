/*
 * Maps a process name to an ExecutorTypes value by comparing it with baseProcessName and the same
 * name with a :x, :auto_test or :p-plus-digits suffix. Any other name gives OTHER.
 */
package assist

import app.startup.ProcessType2
import java.util.regex.Pattern

class ProcessTypeResolver(private val baseProcessName: String) : Function1<String, ProcessType2> {
    override fun invoke(processName: String): ProcessType2 = when {
        processName == baseProcessName -> ExecutorTypes.MAIN
        processName == "$baseProcessName:x" -> ExecutorTypes.X
        processName == "$baseProcessName:auto_test" -> ExecutorTypes.AUTO_TEST
        // matches requires the whole name to fit the pattern. For example, base:p12 gives P, while
        // base:p and base:p1a give OTHER.
        Pattern.compile("$baseProcessName:p\\d+").matcher(processName).matches() -> ExecutorTypes.P
        else -> ExecutorTypes.OTHER
    }
}
