/*
 * Records whether a throwable is a ZipEntryIntegrityCheckException in the shared flag; the return
 * is the negation, true for anything else.
 */
package app.download2

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ZipEntryIntegrityCheckException
import kotlin.jvm.internal.Ref

class ZipEntryIntegrityChecker(
    private val matched: Ref.BooleanRef,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        val result = it is ZipEntryIntegrityCheckException
        matched.element = result
        return !result
    }
}
