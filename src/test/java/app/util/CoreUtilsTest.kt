/*
 * Checks how CoreUtils.toErrorInfo turns a throwable and a fallback code into an error record. It
 * looks through wrapping exceptions to a known cause, and it maps a response error by its HTTP
 * status class. Any other exception falls into the uncategorized category with the given code, and
 * a null throwable gets the unknown code.
 */
package app.util

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ResponseErrorException
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.StorageNotEnoughException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velraro.ErrorCategory
import velraro.ErrorCode
import velraro.codeOf
import velraro.codeValue
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class CoreUtilsTest {

    @Test
    fun errorsMapToTheirCodesThroughTheCauseChain() {
        // The storage exception is wrapped in a RuntimeException, so the match has to come from
        // the cause chain. The message is the inner one, not "wrap".
        val storage = CoreUtils.toErrorInfo(RuntimeException("wrap", StorageNotEnoughException("disk full", 7)), 7)
        assertEquals(ErrorCode.CODE_DISK_STORAGE_NOT_ENOUGH.codeValue(), storage.errorCode)
        assertEquals("StorageNotEnough", storage.errorType)
        assertEquals("disk full", storage.errorMsg)

        val notFound = CoreUtils.toErrorInfo(ResponseErrorException(3, 404), 3)
        assertEquals(ErrorCode.CODE_NETWORK_ERROR_SERVER_RESPONSE_ERROR_4XX.codeValue(), notFound.errorCode)
        assertEquals("ResponseError httpCode:404", notFound.errorMsg)

        // An IOException with no message takes its class name as the type. Its message is built
        // from the passed code, 12, which also selects the uncategorized code.
        val io = CoreUtils.toErrorInfo(IOException(), 12)
        assertEquals(ErrorCategory.Uncategorized.codeOf(12), io.errorCode)
        assertEquals("IOException", io.errorType)
        assertEquals("no message, code:12", io.errorMsg)

        assertEquals(ErrorCode.CODE_ERROR_UNKNOWN.codeValue(), CoreUtils.toErrorInfo(null, 5).errorCode)
    }
}
