/*
 * Overwrites the shared flag on each call with whether the throwable is a
 * ZipEntryIntegrityCheckException, returning false on a match and true otherwise.
 */
package velraro

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ZipEntryIntegrityCheckException
import kotlin.jvm.internal.Ref

class ZipEntryIntegrityCheck(
    private val matched: Ref.BooleanRef,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        val res = it is ZipEntryIntegrityCheckException
        matched.element = res
        return !res
    }
}
