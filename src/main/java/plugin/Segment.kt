package plugin

/** A byte range [start, end) of a file. */
class Segment(val start: Long, val end: Long)

/** The unsigned 32-bit little-endian value at offset. */
internal fun bytes2UInt32LE(bytes: ByteArray, offset: Int): Long =
    (0..3).fold(0L) { acc, i -> acc or ((bytes[offset + i].toLong() and 0xff) shl (8 * i)) }

internal val hexDigits = "0123456789abcdef".toCharArray()
