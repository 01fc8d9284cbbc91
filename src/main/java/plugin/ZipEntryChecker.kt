package plugin

import java.io.File
import java.util.zip.ZipFile

/**
 * Reads every entry of the plugin archive through (the zip CRC is checked on read) and refuses
 * entry names that would leave the extraction dir.
 */
internal class ZipEntryChecker(loader: PluginLoader, zipFile: ZipFile) {
    init {
        val buffer = ByteArray(8 * 1024)
        for (entry in zipFile.entries()) {
            if (entry.name.split('/', '\\').contains("..") || File(entry.name).isAbsolute) {
                throw Exception("invalid zip entry: ${entry.name}")
            }
            if (entry.isDirectory) continue
            zipFile.getInputStream(entry).use { while (it.read(buffer) >= 0) Unit }
        }
    }
}
