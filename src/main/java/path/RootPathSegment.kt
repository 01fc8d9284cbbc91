/*
 * Koin qualifier for the root scope. All instances are equal, since each one compares and hashes
 * the same fixed value.
 */
package path

import org.koin.core.qualifier.Qualifier

public class RootPathSegment : Qualifier {
    override val value: String = "_root_"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RootPathSegment) return false
        return value == other.value
    }

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value
}
