/*
 * A file predicate that accepts every file it is given.
 */
package plugin

import java.io.File

object AlwaysTrueFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return true
    }
}
