package app.util

import java.io.File

object FileSizeUtil {
    /** The bytes of the files, and of everything under the directories, in the list. */
    fun getTotalSize(files: List<File>): Long = files.sumOf { f -> f.walk().filter { it.isFile }.sumOf { it.length() } }
}
