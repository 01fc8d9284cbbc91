/*
 * Stores a matching ErrnoException in the shared holder and returns false; any other throwable
 * returns true and leaves the holder unchanged.
 */
package velraro

import android.system.ErrnoException
import kotlin.jvm.internal.Ref

class ErrnoExceptionCapture(
    private val errorHolder: Ref.ObjectRef<Throwable?>,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        return if (it is ErrnoException) {
            errorHolder.element = it
            false
        } else true
    }

}
