/*
 * A file action that ignores its file and sleeps the calling thread for Long.MAX_VALUE
 * milliseconds, so the call in effect never returns.
 */
package plugin

import android.os.SystemClock
import java.io.File

object BlockForeverAction : (File) -> Unit {
    override fun invoke(file: File) {
        SystemClock.sleep(Long.MAX_VALUE)
    }
}
