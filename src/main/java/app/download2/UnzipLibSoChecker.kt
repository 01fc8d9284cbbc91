/*
 * Records in the shared flag whether a throwable is an UnzipLibSoException and returns true only
 * for other throwables.
 */
package app.download2

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.UnzipLibSoException
import kotlin.jvm.internal.Ref

class UnzipLibSoChecker(
    private val matched: Ref.BooleanRef,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        val result = it is UnzipLibSoException
        matched.element = result
        return !result
    }
}
