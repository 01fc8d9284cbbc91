/*
 * Sums the byte lengths of every regular file under the given paths.
 */
package app.util

import java.io.File

object FileSizeUtil {
    fun getTotalSize(files: List<File>): Long = files.sumOf { f -> f.walk().filter { it.isFile }.sumOf { it.length() } }
}
