/*
 * Sets the shared flag to whether the throwable is a ZipRebuildingException and returns the
 * opposite, so only a match yields false.
 */
package velraro

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ZipRebuildingException
import kotlin.jvm.internal.Ref

class ZipRebuildingCheck(
    private val matched: Ref.BooleanRef,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        val res = it is ZipRebuildingException
        matched.element = res
        return !res
    }
}
