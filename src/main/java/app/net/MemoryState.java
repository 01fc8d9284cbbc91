/*
 * Immutable snapshot of used, available and total byte counts with an optional mutable map of
 * named used parts. Equality and hashing use only the three counts, while toString also prints
 * formatted percentages and the parts.
 */
package app.net;

import java.util.Map;


public final class MemoryState {

    public final long used;
    public final long available;
    public final long total;

    public Map<String, Long> usedParts;

    public MemoryState(
            long used,
            long available,
            long total
    ) {
        this.used = used;
        this.available = available;
        this.total = total;
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof MemoryState)) {
            return false;
        }

        MemoryState other = (MemoryState) o;

        // usedParts is left out, so two snapshots that differ only in their parts compare equal.
        return used == other.used
                && available == other.available
                && total == other.total;
    }

    @Override
    public final int hashCode() {
        // Each long folds into an int by XOR of its two halves, then combines with 31: used=1,
        // available=2, total=3 gives 1, then 33, then 1026.
        int result = (int) (used ^ (used >>> 32));
        result = 31 * result + (int) (available ^ (available >>> 32));
        result = 31 * result + (int) (total ^ (total >>> 32));
        return result;
    }

    @Override
    public final String toString() {
        // Parts are joined with spaces through KeyValueFormatter, with no limit, and a null map
        // prints as null.
        return "MemoryState(" +
                "used=" + used +
                ", available=" + available +
                ", total=" + total +
                ", availablePercent=" + JsonUtilsKt.formatBytesWithPercent(available, total) +
                ", usedPercent=" + JsonUtilsKt.formatBytesWithPercent(used, total) +
                ", usedParts=" + (usedParts != null
                ? kotlin.collections.CollectionsKt.joinToString(usedParts.entrySet(), " ", "", "", -1, "...", (kotlin.jvm.functions.Function1) KeyValueFormatter.Companion.getInstance())
                : null) + ')';
    }
}
