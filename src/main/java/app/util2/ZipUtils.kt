/*
 * Extracts a zip stream into a directory and builds zip entries from files or directory trees.
 * unzip creates the output root, then extractEntries writes each entry in order, rejecting any
 * entry whose canonical path escapes the root. Extraction stops at the first failure without
 * removing files already written. zipFile recurses through directories and builds entry names by
 * joining the base path with each file name.
 */
package app.util2

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipUtils {

    private fun isInsideRoot(rootPath: String, f: File): Boolean {
        val path = f.canonicalPath
        // The separator suffix stops a root such as "/data/out" from matching a sibling like
        // "/data/out2/x".
        val prefix = if (rootPath.endsWith(File.separator)) rootPath else rootPath + File.separator
        return path == rootPath || path.startsWith(prefix)
    }

    private fun extractEntries(root: File, zis: ZipInputStream): Boolean {
        var ret = false
        val rootPath = root.canonicalPath
        var entry: ZipEntry? = zis.nextEntry
        // An archive with no entries returns true. Otherwise the first entry that cannot be placed
        // or written returns false.
        while (entry != null) {
            val path = entry.name
            val f = File(root, path)
            if (!isInsideRoot(rootPath, f)) return false
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            if (entry.isDirectory) {
                ret = if (f.exists()) f.isDirectory else f.mkdirs()

            } else {
                // An existing regular file is overwritten. An existing directory at that path
                // fails the entry.
                if (f.exists()) {
                    ret = f.isFile
                } else {
                    val parent = f.parentFile
                    ret = true
                    // The check passes only when a parent exists as a directory or is created by
                    // mkdirs. A parent that is a file, a failed mkdirs or a null parent marks the
                    // entry as failed.
                    if (parent?.let { if (it.exists()) !it.isDirectory else !it.mkdirs() } != false) {
                        ret = false
                    }
                    if (ret) {
                        try {
                            ret = f.createNewFile()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            ret = false
                        }
                    }
                }
                if (ret) {
                    f.outputStream().buffered().use { fos ->
                        var bytesRead = zis.read(buf)
                        while (bytesRead != -1) {
                            fos.write(buf, 0, bytesRead)
                            bytesRead = zis.read(buf)
                        }
                    }
                } else return false
            }
            zis.closeEntry()
            entry = zis.nextEntry
        }
        return true
    }

    fun unzip(outputDirPath: String, zipFilePath: InputStream): Boolean {
        return unzip(
            File(outputDirPath),
            zipFilePath
        )
    }

    private fun unzip(outputDirPath: File, zipFilePath: InputStream): Boolean {
        val root = outputDirPath
        if (!root.exists()) root.mkdirs()
        // Any exception, such as a malformed archive or an I/O error, is turned into false, and
        // use closes the ZipInputStream.
        return runCatching {
            ZipInputStream(zipFilePath).use { zis ->
                return@runCatching extractEntries(root, zis)
            }
        }.getOrDefault(false)
    }


    internal fun zipFile(
        f: File,
        base: String?,
        zipOut: ZipOutputStream,
        storeOnly: Boolean,
        comment: String?
    ): Boolean {
        // A missing file is skipped and counts as success.
        if (!f.exists()) return true
        val prefix = if (base.isNullOrBlank()) "" else File.separator
        // With base "b" and the file "c.txt" this gives "b/c.txt" on a '/' separator system. An
        // empty base gives just "c.txt".
        val name = "$base$prefix${f.name}"
        if (f.isDirectory) {
            val files = f.listFiles()
            // An empty directory gets a single name-plus-"/" entry so that it appears in the
            // archive. Children recurse with this name as their base.
            if (files.isNullOrEmpty()) {
                val nextEntry = "$name/"
                zipOut.putNextEntry(ZipEntry(nextEntry).also { zip ->
                    zip.comment = comment
                })
                zipOut.closeEntry()
            } else for (file in files) {
                if (!zipFile(file, name, zipOut, storeOnly, comment)) return false
            }
        } else f.inputStream().buffered().use { fi ->
            val zipEntry = ZipEntry(name)
            if (storeOnly) {
                // A STORED entry needs its size, compressed size and CRC set before putNextEntry.
                // The CRC is computed from a first full read, and the data is then written from
                // the second stream fi.
                zipEntry.method = ZipEntry.STORED
                zipEntry.compressedSize = f.length()
                zipEntry.size = zipEntry.compressedSize
                val byteArray: ByteArray
                val crc32 = CRC32()
                FileInputStream(f).let {
                    val byteArrayOutputStream = ByteArrayOutputStream(1024)
                    val bytes = ByteArray(1024)
                    var bytesRead = it.read(bytes)
                    while (bytesRead != -1) {
                        byteArrayOutputStream.write(bytes, 0, bytesRead)
                        bytesRead = it.read(bytes)
                    }
                    it.close()
                    byteArrayOutputStream.close()
                    byteArray = byteArrayOutputStream.toByteArray()
                }
                crc32.update(byteArray)
                zipEntry.crc = crc32.value
            }
            zipEntry.comment = comment
            zipOut.putNextEntry(zipEntry)
            zipOut.write(fi.readBytes())
            zipOut.closeEntry()
        }
        return true
    }
}
