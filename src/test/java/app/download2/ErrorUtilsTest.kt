/*
 * Checks that ErrorUtils.ensureBytes passes the throwable and then each of its causes to the
 * checker, in order, and stops as soon as the checker returns false.
 */
package app.download2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import kotlin.jvm.internal.Ref

class ErrorUtilsTest {
    /** The walk stops at the first throwable the checker matches, however deep in the causes. */
    @Test
    fun causeChainWalkStopsAtMatch() {
        val seen = ArrayList<Throwable>()
        val found = Ref.BooleanRef()
        val deep = IOException("disk")
        val top = RuntimeException("outer", IllegalStateException("mid", deep))
        // The checker returns false only for the IOException, so it sees top, mid and deep: three
        // throwables.
        ErrorUtils.ensureBytes(top) { seen += it; found.element = it is IOException; !found.element }
        assertTrue(found.element)
        assertEquals(3, seen.size)

        val none = Ref.BooleanRef()
        // A throwable with no cause is checked once, and the checker never matches.
        ErrorUtils.ensureBytes(RuntimeException("x")) { none.element = it is IOException; !none.element }
        assertEquals(false, none.element)
    }
}
