/*
 * Copies input to the given output through the supplied buffer until read returns -1. The output
 * is left open, and closeAfter is passed with input to useCloseable.
 */
package plugin

import java.io.InputStream
import java.io.OutputStream

internal class StreamCopier2(
    private val input: InputStream,
    private val closeAfter: Boolean,
    private val buffer: ByteArray,
) : (OutputStream) -> Unit {
    override fun invoke(output: OutputStream) {
        input.useCloseable(closeAfter) {
            while (true) {
                val n = it.read(buffer)
                if (n < 0) break
                output.write(buffer, 0, n)
            }
        }
    }
}
