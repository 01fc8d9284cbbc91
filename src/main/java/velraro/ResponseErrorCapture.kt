/*
 * On a ResponseErrorException, saves it in the shared holder and returns false; any other
 * throwable returns true without touching the holder.
 */
package velraro

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ResponseErrorException
import kotlin.jvm.internal.Ref

class ResponseErrorCapture(
    private val errorHolder: Ref.ObjectRef<Throwable?>,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        return if (it is ResponseErrorException) {
            errorHolder.element = it
            false
        } else true
    }

}
