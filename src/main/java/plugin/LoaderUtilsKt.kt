/*
 * Shared helpers for the plugin loader: copying files, downloading over HTTP, reading zip metadata
 * (a version entry, native library CRCs, the archive comment), hashing files, and locking files.
 * Background work runs on a shared cached thread pool or an IO-dispatcher coroutine scope, and
 * both paths wrap the task in runSafely, which rethrows failures in debug builds and only prints
 * them otherwise. Writes go through writeStream, which first makes the parent folder with
 * ensureParentDir. withFileLock serializes access to a file in two layers: a monitor on the
 * interned path inside this JVM, then a FileChannel lock across processes.
 */
package plugin

import com.meta.p4n.tags.enums.initialize.ProcessType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.net.Logger.logger
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/**
 * Cached pool that creates threads on demand and reuses idle ones; execAsync submits its tasks
 * here.
 */
internal val executor = Executors.newCachedThreadPool()

private object DefaultHeaders : Function0<Map<String, String>> {

    override fun invoke(): Map<String, String> {
        val result = HashMap<String, String>()
        result["Charset"] = "UTF-8"
        return result
    }
}

/**
 * Built once on first access; httpGet sets these headers on every connection it prepares.
 */
internal val defaultHeaders by lazy(DefaultHeaders)

private object ScopeInitializer : Function0<CoroutineScope> {

    override fun invoke(): CoroutineScope {
        return CoroutineScope(Dispatchers.IO)
    }
}

/**
 * Created lazily on first use; runLater launches its delayed tasks here, on Dispatchers.IO rather
 * than the caller's thread.
 */
internal val scope by lazy(ScopeInitializer)

private val noopLogger: Logger = NoopLogger()

/**
 * Debug builds get a new ConsoleLogger for each tag; otherwise every caller shares the one
 * NoopLogger instance.
 */
internal fun getLogger(tag: String): Logger = if (AppInfo.debug) ConsoleLogger(tag) else noopLogger

/**
 * With closeAfter true the receiver is closed after block, even when block throws, because use
 * closes it; with false the caller keeps ownership and must close it.
 */
fun <T : AutoCloseable?, R> T.useCloseable(closeAfter: Boolean, block: (T) -> R): R {
    return if (closeAfter) use(block) else block(this)
}


/**
 * Reads the whole file as text and parses it; malformed content makes JSONObject throw rather than
 * return an empty object.
 */
internal fun File.readJsonFile(): JSONObject {
    val content = inputStream().readText(true)
    return JSONObject(content)
}

internal fun InputStream.readText(closeAfter: Boolean): String {
    return useCloseable(closeAfter) {
        bufferedReader().readText()
    }
}

internal fun execAsync(exec: () -> Unit) {
    executor.execute {
        runSafely(exec)
    }
}

internal fun runLater(amount: Long, unit: TimeUnit, action: () -> Unit) {
    scope.launch {
        // Negative amounts are clamped to zero, so runLater(-5, SECONDS) waits 0 ms and runs the
        // action on the next dispatch.
        val milliDelay = unit.toMillis(if (amount < 0) 0 else amount)
        delay(milliDelay)
        runSafely(action)
    }
}

/**
 * Recursive copy that stops at the first file or folder that fails and returns false; any
 * exception also maps to false, and files copied before the failure stay in place.
 */
internal fun copyDir(source: File, target: File): Boolean {
    return runCatching {
        if (!source.exists()) {
            return@runCatching false
        }
        if (!target.exists() && !target.mkdirs()) {
            return@runCatching false
        }
        // A null listing is treated as nothing to copy and counts as success.
        val files = source.list() ?: return@runCatching true
        files.forEach { file ->
            val current = File(source, file)
            val currentDest = File(target, file)
            if (current.isDirectory) {
                if (!copyDir(current, currentDest)) return@runCatching false
            } else {
                if (!copyFile(current, currentDest)) return@runCatching false
            }
        }
        return@runCatching true
    }.getOrDefault(false)
}

internal fun copyFile(source: File, target: File): Boolean {
    if (!source.exists()) return false
    // The result is ignored here; if the parent cannot be made, FileOutputStream throws and the
    // catch returns false.
    target.ensureParentDir()

    try {
        // transferTo moves the whole source channel into the output channel, and the nested use
        // blocks close both streams.
        FileInputStream(source).use { input ->
            FileOutputStream(target).use { output ->
                input.channel.use { sourceChannel ->
                    sourceChannel.transferTo(0, sourceChannel.size(), output.channel)
                }
            }
        }
        return true
    } catch (t: Throwable) {
        return false
    }
}

/**
 * Retries only on non-200 responses, so retries = 3 allows up to three requests; exceptions from
 * connecting or writing are not caught here and propagate to the caller.
 */
internal fun downloadWithRetry(retries: Int, file: File, url: String): Boolean {
    if (retries <= 0) return false
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.useCaches = false
    connection.requestMethod = "GET"
    connection.connectTimeout = 30e3.toInt()
    connection.readTimeout = 30e3.toInt()
    val code = connection.responseCode
    return if (code === 200) {
        try {
            // writeStream closes the network stream after writing because closeAfter is true.
            connection.inputStream.writeStream(file, true)
        } finally {
            connection.disconnect()
        }
        true
    } else {
        // Reads and discards the error body before disconnecting; any failure while reading it is
        // ignored.
        runCatching { connection.errorStream?.use { it.readBytes() } }
        connection.disconnect()
        downloadWithRetry(retries - 1, file, url)
    }
}

internal fun runForProcess(processType: ProcessType, action: () -> Unit) {
    val currentProcess = AppInfo.currentProcess()
    // Runs when the current process matches, and always for ProcessType.A.
    if (currentProcess == processType || processType == ProcessType.A) {
        runSafely(action)
    }
}

/**
 * Depth-first walk that collects only non-directory files accepted by the predicate. A missing
 * receiver yields an empty list, and an exception stops the walk but keeps the files collected so
 * far.
 */
internal fun File.listFilesMatching(isFileExpected: File.() -> Boolean): ArrayList<File> {
    val result = ArrayList<File>()
    runCatching {
        if (!exists()) return result
        if (isDirectory) {
            val files: Array<out File> = listFiles() ?: emptyArray()
            for (file in files) {
                val fileResult = file.listFilesMatching(isFileExpected)
                result.addAll(fileResult)
            }
        } else if (isFileExpected(this)) {
            result.add(this)
        }
    }
    return result
}

private val jsonHeaders by lazy(object : Function0<Map<String, String>> {

    override fun invoke(): Map<String, String> {
        val result = HashMap<String, String>()
        result["Content-Type"] = "application/json; charset=utf-8"
        result["Charset"] = "UTF-8"
        return result
    }
})

/**
 * 版本配置文件保存在assets目录下，名称为'lib_version'
 */
internal fun File.readLibVersion(): String {
    // Reads the assets/lib_version entry, drops its first two characters and trims it, so the text
    // "xx1.2.3\n" becomes "1.2.3".
    return ZipFile(this).use {
        val entry = it.getEntry("assets/lib_version")
        return@use it.getInputStream(entry).readText(true)
    }.substring(2).trim()
}

/**
 * 返回动态链接库中的所有链接库
 * (包含名字以及对应的CRC值)
 */
internal fun File.listNativeLibs(): List<Pair<String, Long>> {
    return runCatching {
        // Keeps only entries that start with lib/ plus the ABI from AppInfo.supportedAbi() and end
        // in .so, each paired with the CRC stored in the zip entry; any error yields an empty
        // list.
        val actualPrefix = "lib/${AppInfo.supportedAbi()}"
        ZipFile(this).use { zFile ->
            val list = ArrayList<Pair<String, Long>>()
            val entries = zFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (entry.isDirectory) {
                    continue
                }
                val name = entry.name
                if (name.startsWith(actualPrefix) && name.endsWith(".so")) {
                    list.add(name to entry.crc)
                }
            }
            list
        }
    }.getOrDefault(emptyList())
}

internal fun File.readZipComment(): String {
    val file = this
    val commentBytes = RandomAccessFile(file, "r").use {
        val fileLen = file.length()

        // The end record and its comment must fit in the last 1024 bytes, or the whole file if it
        // is smaller; otherwise the search below throws.
        val maxCommentSize = 1 shl 10

        val resultCommentSize = minOf(maxCommentSize.toLong(), fileLen)

        it.seek(fileLen - resultCommentSize)

        val eocdBytes = ByteArray(resultCommentSize.toInt())

        it.read(eocdBytes, 0, eocdBytes.size)

        val eocdRecord = 0x06054b50L

        val eocdSize = 22

        // Fast path: with no comment, the 22-byte end-of-central-directory record ends exactly at
        // the file end, and the segment covers those last 22 bytes.
        val eocdOffset = bytes2UInt32LE(eocdBytes, eocdBytes.size - eocdSize)
        if (eocdOffset == eocdRecord) {
            val segment = Segment(
                fileLen - eocdSize,
                fileLen
            )
            return@use ReadSegmentFunction(it, segment)
        }

        // 普通的判断发生变化再去循环查找
        val start = eocdBytes.size - 18
        // The scan goes backward looking for byte 6, the last byte of the little-endian signature,
        // so i - 3 is a candidate record start; stopping at 3 keeps i - 3 from going negative.
        for (i in start downTo 3) {
            if (eocdBytes[i].toInt() != 6) {
                continue
            }

            if (bytes2UInt32LE(eocdBytes, i - 3) != eocdRecord) {
                continue
            }

            // The comment length is the 16-bit little-endian field at offset 20 of the record.
            val iStart = i - 3 + 20
            val len = if (eocdBytes.size - iStart < 2) {
                0
            } else {
                ((eocdBytes[iStart].toInt() and 0xff) or ((eocdBytes[iStart + 1].toInt() and 0xff) shl 8)) and 0xffff
            }
            // A candidate is accepted only if the record plus its comment end exactly at the file
            // end; in a 1024-byte window with len 30, the record must start at 972, since 972 + 22
            // + 30 = 1024.
            if (i - 3 + 22 + len != eocdBytes.size) {
                continue
            }

            // The segment covers the last len + 22 bytes, that is, the record and its comment.
            val segment = Segment(
                fileLen - (len + eocdSize),
                fileLen
            )
            return@use ReadSegmentFunction(it, segment)
        }
        throw Exception("check zip end failed")
    }
    // The bytes are decoded with the platform default charset.
    return String(commentBytes)
}

internal fun String.httpGet(args: String): JsonHttpReader {
    val headers = defaultHeaders
    val parentLink = this
    val childLink = args

    val stringBuilder = StringBuilder(parentLink.length + childLink.length + 10)
    stringBuilder.append(parentLink)

    if (childLink.isNotEmpty()) {
        var arguments = childLink
        if (arguments[0] == '&' || arguments[0] == '?') {
            arguments = arguments.substring(1)
        }
        if (indexOf('?') > 0) {
            stringBuilder.append("&").append(arguments)
        } else {
            stringBuilder.append("?").append(arguments)
        }
    }

    logger.debug("LoaderUtils#httpGet url:$stringBuilder")

    val url = URL(stringBuilder.toString())
    val connection = url.openConnection() as HttpURLConnection
    connection.useCaches = false
    connection.requestMethod = "GET"
    connection.connectTimeout = 30e3.toInt()
    connection.readTimeout = 30e3.toInt()
    headers.forEach { (key, value) ->
        connection.setRequestProperty(key, value)
    }
    return JsonHttpReader(connection)
}

/**
 * Joins elements with single spaces, so [a, b, c] gives "a b c" and an empty array gives "".
 */
internal fun <O> Array<O>.joinWithSpace(): String {
    val stringBuilder = StringBuilder()
    stringBuilder.appendJoined(' ', this)
    return stringBuilder.toString()
}

private fun <O> StringBuilder.appendJoined(separator: Char?, elements: Array<O>) {
    if (elements.isEmpty()) {
        return
    }
    append(elements[0])
    for (index in 1 until elements.size) {
        append(separator)
        append(elements[index])
    }
}

/**
 * Returns true when the file or its parent already exists, otherwise the result of mkdirs; a file
 * with no parent, or any exception, gives false.
 */
internal fun File.ensureParentDir(): Boolean {
    return runCatching {
        val parentFile = File(canonicalPath).parentFile ?: return@runCatching false
        if (exists() || parentFile.exists()) return@runCatching true
        return@runCatching parentFile.mkdirs()
    }.getOrDefault(false)
}

/**
 * Tries lock() up to 33 times, sleeping 2, 4, ... 64 ms between tries (1056 ms in total), and
 * rethrows the error after the last failed try.
 */
private fun FileChannel.lockWithRetry(times: Int): FileLock {
    return runCatching {
        lock()
    }.getOrElse { error ->
        if (times > 32) {
            throw error
        }
        Thread.sleep(times * 2L)
        lockWithRetry(times + 1)
    }
}

/**
 * Hashes the whole file with SHA-1 into lowercase hex; any exception returns null, and a read of 0
 * bytes just loops again.
 */
internal fun File.fileSha1(): String? {
    var inputStream: FileInputStream? = null
    try {
        inputStream = FileInputStream(this)
        val fingerBuffer = ByteArray(1024)
        var digesting = true
        val instance = MessageDigest.getInstance("SHA-1")
        while (digesting) {
            val bytesRead = inputStream.read(fingerBuffer)
            if (bytesRead > 0) {
                instance.update(fingerBuffer, 0, bytesRead)
            } else if (bytesRead == -1) {
                digesting = false
            }
        }
        val buffer = instance.digest()
        val result = StringBuilder()
        for (b in buffer) {
            // Adding 0x100 gives three hex digits, and substring(1) keeps the last two, so byte
            // 0x0a becomes "0a".
            result.append(Integer.toString((b.toInt() and 0xff) + 0x100, 16).substring(1))
        }
        return result.toString()
    } catch (e: Exception) {
        return null
    } finally {
        try {
            inputStream?.close()
        } catch (e: Exception) {
        }
    }
}

// 仅对文件头部、中部、尾部各32字节取摘要
private fun RandomAccessFile.digestHex(algorithm: String): String {
    // Files that differ only outside these three windows get the same digest; for a 100-byte file
    // the windows start at 0, 34 and 68.
    val size = 32
    val buffer = ByteArray(size * 3)

    readChunk(0, buffer, 0)
    readChunk((length() - size) / 2, buffer, size)
    readChunk(length() - size, buffer, size * 2)

    val digest = MessageDigest.getInstance(algorithm)
    digest.update(buffer)

    val mdbytes = digest.digest()
    // hexDigits is indexed by each nibble, high nibble first.
    val hexArray = hexDigits
    val hexChars = CharArray(mdbytes.size * 2)
    for (j in mdbytes.indices) {
        val v = mdbytes[j]
        hexChars[j * 2] = hexArray[(v.toInt() shr 4) and 0x0f]
        hexChars[j * 2 + 1] = hexArray[v.toInt() and 0x0f]
    }

    return String(hexChars)
}

/**
 * A cheap fingerprint that, unlike fileSha1, reads at most 96 bytes; I/O errors propagate instead
 * of giving null.
 */
internal fun File.sampledSha1(): String {
    return RandomAccessFile(this, "r").use {
        it.digestHex("SHA1")
    }
}

private fun RandomAccessFile.readChunk(
    offset: Long,
    buffer: ByteArray,
    bufferOffset: Int
) {
    // The seek is clamped into the file, and remain caps the read size; for files shorter than 32
    // bytes fewer bytes are read, and the rest of that 32-byte slot stays zero.
    val safePosition = offset.coerceIn(0L, maxOf(0L, length() - 1))
    seek(safePosition)

    val remain = maxOf(0, length() - offset)
    val readSize = 32L.coerceIn(0L..remain).toInt()

    read(buffer, bufferOffset, readSize)
}

/**
 * Threads in this JVM are serialized by synchronizing on the interned canonical path, and
 * processes by the FileChannel lock taken inside. The file and its parent folders are created
 * first if missing, and an exception is thrown if that fails; the result of onSync is discarded.
 */
internal fun <T> File.withFileLock(onSync: File.() -> T?) {
    synchronized(canonicalPath.intern()) {
        // or and and do not short-circuit, so createNewFile runs even for an existing file; it
        // returns false there, but isFile already makes the result true.
        val createResult = isFile or (runCatching {
            File(canonicalPath).let {
                it.exists() || (it.parentFile?.exists() == true) || (it.parentFile?.mkdirs() == true)
            }
        }.getOrDefault(false) and createNewFile())
        if (!createResult) throw Exception("create file failed: $this")

        RandomAccessFile(this, "rw").use { raf ->
            FileLockAcquirer(raf.channel)?.use {
                this.onSync()
            }
        }
    }
}

/**
 * Starts lockWithRetry at count 1; use releases the lock once onSync returns or throws.
 */
private object FileLockAcquirer : (FileChannel) -> FileLock? {

    override fun invoke(channel: FileChannel): FileLock? {
        return channel.lockWithRetry(1)
    }
}

/**
 * Encodes the text as UTF-8 and writes it over the file's content through writeStream.
 */
internal fun File.writeText(text: String) {
    val inputStream = ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))
    inputStream.writeStream(this, true)
}

internal fun InputStream.writeStream(target: File, closeAfter: Boolean) {
    // Uses a 16 KiB copy buffer and throws IOException when the parent folder cannot be made. The
    // output stream is closed by useCloseable, and closeAfter is passed to StreamCopier2 along
    // with the input stream.
    val buffer = ByteArray(8 * 2048)
    if (!target.ensureParentDir()) {
        throw IOException("preFolder failed: $target")
    }
    target.outputStream().useCloseable(true, StreamCopier2(this, closeAfter, buffer))
}

/**
 * Debug builds rethrow the failure so it reaches the caller; otherwise the stack trace is printed
 * and the call returns normally.
 */
internal fun runSafely(call: () -> Unit) {
    runCatching {
        call()
    }.onFailure {
        if (AppInfo.debug) throw it
        it.printStackTrace()
    }
}
