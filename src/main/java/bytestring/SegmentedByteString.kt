package bytestring

import java.security.MessageDigest
import segmentindex.segment

internal class SegmentedByteString(
  /**
   * A segmented byte string is composed of segments of a byte string. To find the bytes of
   * segment `i` look in `segments[i]`. The valid bytes of that segment start at
   * `directory[segments.length + i]`, inclusive, and run for as many bytes as the segment's
   * size recorded in [directory].
   */
  @JvmField @Transient internal val segments: Array<ByteArray>,

  /**
   * The segment directory is an [IntArray] that records where the data in [segments] starts and
   * ends. The first `segments.length` elements are the offsets in this byte string at which each
   * segment ends. The last `segments.length` elements are the start indices of each segment
   * within its array.
   *
   * For example, consider a segmented byte string with three segments, `[xxx, yyy, zzz]`. The data
   * for this byte string would be stored in `segments = [xxx, yyy, zzz]`. The directory for this
   * byte string would be stored now in `directory = [3, 6, 9, 0, 0, 0]`.
   */
  @JvmField @Transient internal val directory: IntArray,
) : ByteString(ByteString.EMPTY.data) {
  /**
   * The last end offset is the total length. With directory [3, 6, 9, 0, 0, 0] this is 9.
   */
  override val size: Int get() = directory[segments.size - 1]

  override fun base64() = ByteString(toByteArray()).base64()

  /**
   * Copies all segments into a new array on every call.
   */
  public override fun internalArray(): ByteArray = toByteArray()

  public override fun rangeEquals(
    offset: Int,
    other: ByteArray,
    otherOffset: Int,
    byteCount: Int
  ): Boolean {
    // Out-of-range offsets or counts return false rather than throwing.
    if (offset < 0 || offset > size - byteCount) return false
    if (otherOffset < 0 || otherOffset > other.size - byteCount) return false

    var otherPos = otherOffset
    var pos = offset
    val limit = pos + byteCount

    var s = segment(offset)
    while (pos < limit) {
      // Segment s begins where segment s - 1 ends, and segment 0 begins at 0.
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val segmentSize = directory[s] - segmentOffset
      val segmentPos = directory[segments.size + s]
      // Stop at the end of this segment or at limit, whichever comes first.
      val count = minOf(limit, segmentOffset + segmentSize) - pos
      // Translate the string position into an index within the segment's own array.
      if (!arrayRangeEquals(segments[s], pos - segmentOffset + segmentPos, other, otherPos, count)) {
        return false
      }

      otherPos += count
      pos += count
      s++
    }

    return true
  }

  /** Compares the first [byteCount] bytes of this with the start of [other]. */
  public override fun rangeEquals(
    other: ByteString,
    byteCount: Int
  ): Boolean {
    // Fewer than byteCount bytes here can never match.
    if (size - byteCount < 0) return false

    var otherPos = 0
    var pos = 0
    val limit = byteCount

    var s = segment(0)
    while (pos < limit) {
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val segmentSize = directory[s] - segmentOffset
      val segmentPos = directory[segments.size + s]
      val count = minOf(limit, segmentOffset + segmentSize) - pos
      if (!other.rangeEquals(otherPos, segments[s], pos - segmentOffset + segmentPos, count)) {
        return false
      }

      otherPos += count
      pos += count
      s++
    }

    return true
  }

  fun toByteArray(): ByteArray {
    // Segment s holds directory[s] minus the previous end offset bytes. For [3, 6, 9, 0, 0, 0]
    // that is 3 bytes from each array, starting at index 0.
    val result = ByteArray(size)
    var segmentOffset = 0
    var resultPos = 0
    var s = 0
    val segmentCount = segments.size
    while (s < segmentCount) {
      val segmentPos = directory[segmentCount + s]
      val nextSegmentOffset = directory[s]
      val segmentSize = nextSegmentOffset - segmentOffset
      segments[s].copyInto(
        destination = result,
        destinationOffset = resultPos,
        startIndex = segmentPos,
        endIndex = segmentPos + segmentSize
      )
      resultPos += segmentSize
      s++
      segmentOffset = nextSegmentOffset
    }
    return result
  }

  override fun utf8() = ByteString(toByteArray()).utf8()

  override fun digest(algorithm: String): ByteString {
    val messageDigest = MessageDigest.getInstance(algorithm)
    var segmentOffset = 0
    var s = 0
    val segmentCount = segments.size
    while (s < segmentCount) {
      val segmentPos = directory[segmentCount + s]
      val nextSegmentOffset = directory[s]
      messageDigest.update(segments[s], segmentPos, nextSegmentOffset - segmentOffset)
      s++
      segmentOffset = nextSegmentOffset
    }
    return ByteString(messageDigest.digest())
  }

  override fun hashCode(): Int {
    val result = hash
    // Zero means not yet computed, so a string whose hash is zero recomputes it on every call.
    if (result != 0) return result
    var newResult = 1
    var segmentOffset = 0
    var s = 0
    val segmentCount = segments.size
    while (s < segmentCount) {
      val segmentPos = directory[segmentCount + s]
      val nextSegmentOffset = directory[s]
      val segment = segments[s]
      val limit = nextSegmentOffset - segmentOffset + segmentPos
      for (i in segmentPos until limit) {
        // Bytes are signed here, so 0xFF contributes -1.
        newResult = 31 * newResult + segment[i]
      }
      s++
      segmentOffset = nextSegmentOffset
    }
    hash = newResult
    return newResult
  }

  override fun equals(other: Any?): Boolean {
    return when {
      other === this -> true
      // Sizes must match first, because rangeEquals only compares a prefix of this string.
      other is ByteString -> other.size == size && rangeEquals(other, size)
      else -> false
    }
  }

  override fun toString() = ByteString(toByteArray()).toString()

  /** Returns the byte at index [pos]. */
  override fun internalGet(pos: Int): Byte {
    // Throws unless 0 <= pos < size.
    checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1L)
    val s = segment(pos)
    val segmentOffset = if (s == 0) 0 else directory[s - 1]
    val segmentPos = directory[segments.size + s]
    return segments[s][pos - segmentOffset + segmentPos]
  }

  override fun toAsciiLowercase(): ByteString = ByteString(toByteArray()).toAsciiLowercase()

  /** Appends shared segments covering the first [byteCount] bytes to [buffer]. */
  override fun write(buffer: Buffer, byteCount: Int) {
    var pos = 0
    val limit = byteCount
    var s = segment(0)
    while (pos < limit) {
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val segmentSize = directory[s] - segmentOffset
      val segmentPos = directory[segments.size + s]
      val count = minOf(limit, segmentOffset + segmentSize) - pos
      val segmentBytes = pos - segmentOffset + segmentPos
      val newSegment = Segment(segments[s], segmentBytes, segmentBytes + count, true, false)
      val head = buffer.head
      if (head == null) {
        // An empty buffer gets a one-element circular list.
        newSegment.prev = newSegment
        newSegment.next = newSegment
        buffer.head = newSegment
      } else {
        // head.prev is the tail, so the new segment is appended at the end.
        head.prev!!.push(newSegment)
      }
      pos += count
      s++
    }
    buffer.size += byteCount.toLong()
  }
}
