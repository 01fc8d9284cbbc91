package files

import java.io.File

/** What a file's first bytes say it is: ELF32, ELF64, ZIP, EMPTY, MISSING or UNKNOWN. */
object FileFormats {
    fun format(file: File): String {
        if (!file.isFile) return "MISSING"
        val head = ByteArray(5)
        val n = runCatching { file.inputStream().use { it.read(head) } }.getOrDefault(-1)
        return when {
            n <= 0 -> "EMPTY"
            n >= 5 && head[0] == 0x7f.toByte() && head[1] == 'E'.code.toByte() && head[2] == 'L'.code.toByte() && head[3] == 'F'.code.toByte() ->
                if (head[4].toInt() == 2) "ELF64" else "ELF32"
            n >= 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte() -> "ZIP"
            else -> "UNKNOWN"
        }
    }
}
