/*
 * Predicate storing whether a throwable is a ZipRebuildingException; a matching exception sets the
 * flag true and returns false.
 */
package app.download2

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ZipRebuildingException
import kotlin.jvm.internal.Ref

class ZipRebuildingChecker(
    private val matched: Ref.BooleanRef,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        val result = it is ZipRebuildingException
        matched.element = result
        return !result
    }
}
