/*
 * Reads the bytes of a segment from a file and returns the length-prefixed payload inside them.
 * For example, a 30-byte segment whose bytes 20 and 21 are 5 and 0 yields the 5 bytes at offsets
 * 22 to 26. A segment of 22 bytes or fewer yields an empty array.
 */
package plugin

import java.io.RandomAccessFile

object ReadSegmentFunction : (RandomAccessFile, Segment) -> ByteArray {
    override fun invoke(raf: RandomAccessFile, seg: Segment): ByteArray {
        val source = ByteArray((seg.end - seg.start).toInt())
        raf.seek(seg.start)
        raf.read(source)
        // little-endian length at offset 20, payload starts at offset 22
        val lead = if (source.size - 20 < 2) 0 else
            source[20].toInt() and 0xFF or (source[21].toInt() and 0xFF shl 8 and 0xFFFF)
        val available = (source.size - 22).coerceAtLeast(0)
        val buffer = ByteArray(lead.coerceAtMost(available))
        if (buffer.isNotEmpty()) {
            System.arraycopy(source, 22, buffer, 0, buffer.size)
        }
        return buffer
    }
}
