/*
 * Writes the files or directories named in src into a new zip at dest, each through
 * ZipUtils.zipFile. It returns false for a null src or dest, a path outside base, or a failed
 * entry.
 */
package app.util2

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipOutputStream

suspend fun zipFilesCoroutine(
    src: Collection<String>?,
    dest: String?,
    base: String?,
    storeOnly: Boolean,
    comment: String?
): Boolean {
    if (src == null || dest == null) return false
    ZipOutputStream(FileOutputStream(dest)).use { o ->
        for (s in src) {
            if (!base.isNullOrEmpty() && !s.startsWith(base)) return false
            val f = (if (s.isBlank()) null else File(s))!!
            // With base "/a" and s "/a/b/c.txt", the parent "/a/b" becomes the relative directory
            // "b", giving the entry "b/c.txt".
            if (!ZipUtils.zipFile(
                    f,
                    if (base.isNullOrEmpty()) "" else f.parentFile?.absolutePath?.let { File(it).toRelativeString(File(base)) }
                        .orEmpty(),
                    o,
                    storeOnly,
                    comment
                )
            ) {
                return false
            }
        }
    }
    return true
}
