/*
 * Range helpers that clamp a Long to half its maximum magnitude, coerce a Long into a closed
 * range, change the step of an int progression and build a half-open int range.
 */
package range

// Keeps the value within ±(Long.MAX_VALUE / 2).
fun clampToSafeLong(value: Long): Long = when {
    value < -4611686018427387903L -> -4611686018427387903L
    value > 4611686018427387903L -> 4611686018427387903L
    else -> value
}

fun Long.coerceInRange(range: ClosedRange<Long>): Long {
    // Floating-point ranges are checked first because their ordering can differ from plain
    // comparison.
    if (range is ClosedFloatingPointRange<Long>) {
        if (range.isEmpty()) throw IllegalArgumentException("Cannot coerce value to an empty range: $range.")
        // Bounds are compared with the range's own ordering.
        return when {
            // A value that is at or below start, but not also at or above it, maps to start;
            // values the ordering treats as equal to start stay unchanged.
            range.lessThanOrEquals(this, range.start) && !range.lessThanOrEquals(range.start, this) -> range.start
            range.lessThanOrEquals(range.endInclusive, this) && !range.lessThanOrEquals(this, range.endInclusive) -> range.endInclusive
            else -> this
        }
    }
    if (range.isEmpty()) throw IllegalArgumentException("Cannot coerce value to an empty range: $range.")

    return when {
        this < range.start -> range.start
        this > range.endInclusive -> range.endInclusive
        else -> this
    }
}

fun IntProgression.withStep(step: Int): IntProgression {
    // Only a positive step is accepted, and the original direction is kept, so 10 downTo 1 with 3
    // gives 10, 7, 4, 1.
    if (step <= 0) throw IllegalArgumentException("Step must be positive, was: $step.")
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

fun rangeUntil(start: Int, endExclusive: Int): IntRange {
    // An end of Int.MIN_VALUE cannot be decremented without overflow, so it gives an empty range;
    // otherwise 0 until 3 becomes 0..2.
    return if (endExclusive <= Int.MIN_VALUE) IntRange.EMPTY else start .. (endExclusive - 1).toInt()
}
