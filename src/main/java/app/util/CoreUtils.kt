/*
 * Gathers small helpers into one class that serves as a logger backed by android.util.Log, as a
 * map factory and as a dex optimizer that forwards each call to the optimizer from
 * DexOptimizerProvider. Its companion holds static helpers for collection-to-array conversion,
 * unsigned number parsing, stream copying, Room cursor and transaction work, Koin module and key
 * building, and Flow collection. The largest helper is toErrorInfo, which sorts a throwable into
 * an ErrorCodeException by running category probes in a fixed order. The file-level suppression
 * lets the code use Kotlin and Room classes that are internal to those libraries, such as
 * ConstrainedOnceSequence, EnumEntriesList, SetBuilder and TransactionElement.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package app.util

import android.database.Cursor
import android.os.Build
import android.os.CancellationSignal
import android.system.ErrnoException
import android.util.Log
import com.google.android.material.behavior.SwipeDismissBehavior
import com.meta.box.assist.data.local.db.AppDatabase
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ResponseErrorException
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.__ErrorCodeException__
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.IDexOptimizer
import dexopt.DexOptimizerProvider
import velraro.ErrorCategory
import velraro.ErrorCode
import velraro.ErrorCodeException
import velraro.codeOf
import velraro.codeValue
import app.download2.ErrorUtils
import factory.ObjectFactory
import app.net.Logger
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.TransactionElement
import androidx.room.withTransaction
import kotlinx.coroutines.asCoroutineDispatcher
import org.koin.ext.getFullName

class CoreUtils : Logger, ObjectFactory, IDexOptimizer {

    constructor()

    /**
     * Sets up the given behavior: the view's alpha starts fading at 0.1 of its width, reaches full
     * fade at 0.6, and the swipe direction is set to 0.
     */
    constructor(behavior: SwipeDismissBehavior<*>) {
        behavior.setStartAlphaSwipeDistance(0.1f)
        behavior.setEndAlphaSwipeDistance(0.6f)
        behavior.setSwipeDirection(0)
    }

    override fun warn(tag: String, info: String) {
        Log.w(tag, info)
    }

    override fun error(tag: String, e: Throwable?) {
        // Logs the whole stack trace as text rather than just the message, so the cause chain
        // appears in logcat.
        Log.e(tag, Log.getStackTraceString(e))
    }

    override fun error(tag: String, info: String) {
        Log.e(tag, info)
    }

    override fun debug(tag: String, info: String) {
        Log.d(tag, info)
    }

    override fun info(tag: String, info: String) {
        Log.i(tag, info)
    }

    override fun createMap(): Any {
        // Gives a LinkedHashMap, so entries iterate in the order they were inserted.
        return LinkedHashMap<Any?, Any?>()
    }

    // ClassesDex passes the package first and the path second; the engine takes the path first.
    override fun appendPackageForXRedirectIO(packageName: String, path: String): String? {
        return DexOptimizerProvider.INSTANCE.optimizer().appendPackageForXRedirectIO(path, packageName)
    }

    override fun dex2oat(
        apkFilePath: String, outputOatDir: String,
        isZipFileReadable: Boolean,
    ): Boolean {
        // Looks up the optimizer from the provider on every call instead of keeping it, so each
        // call uses whatever the provider returns at that moment.
        return DexOptimizerProvider.INSTANCE.optimizer().dex2oat(apkFilePath, outputOatDir, isZipFileReadable)
    }

    override fun disableLocalDex2OatRedirect() {
        DexOptimizerProvider.INSTANCE.optimizer().disableLocalDex2OatRedirect()
    }

    companion object {
        @JvmField
        var counter = 0

        @JvmField
        var cachedRef: WeakReference<*>? = null

        @JvmField
        val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

        /**
         * Shared instance built with the no-argument constructor, so no swipe behavior is
         * configured.
         */
        @JvmField
        val INSTANCE = CoreUtils()

        @JvmStatic
        fun buildModule(moduleDeclaration: org.koin.core.module.Module.() -> Unit): org.koin.core.module.Module {
            // Creates a module and runs the declaration lambda with that module as receiver, so
            // the definitions are registered before it is returned.
            return org.koin.core.module.Module(false).apply(moduleDeclaration)
        }

        @JvmStatic
        fun throwAlreadyDefined(factory: org.koin.core.instance.InstanceFactory<*>, mapping: String): Nothing {
            // Declared as returning Nothing, so a caller can use it as an expression in a branch
            // that must not continue.
            throw org.koin.core.error.DefinitionOverrideException("Already existing definition for ${factory.beanDefinition} at $mapping")
        }

        @JvmStatic
        fun queryCursor(db: RoomDatabase, statement: RoomSQLiteQuery): Cursor {
            // Passes no cancellation signal, so the query cannot be cancelled through this call.
            return db.query(statement, null)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readBytes(stream: InputStream): ByteArray {
            // The initial buffer size is the larger of 8192 and the stream's available() estimate,
            // which avoids regrowth on small streams while still presizing large ones; the stream
            // itself is left open.
            val output = ByteArrayOutputStream(Math.max(8192, stream.available()))
            copyStream(stream, output)
            return output.toByteArray()
        }

        @JvmStatic
        fun fillNulls(from: Int, to: Int, array: Array<Any?>) {
            // Clears the slots from from (inclusive) to to (exclusive); if to is not greater than
            // from, nothing changes.
            for (i in from until to) {
                array[i] = null
            }
        }

        @JvmStatic
        fun roundToInt(d: Double): Int {
            // NaN is rejected with IllegalArgumentException; values outside the Int range are
            // clamped, so 3e9 gives Int.MAX_VALUE, and in-range values go through Math.round, so
            // 2.5 gives 3 and -2.5 gives -2.
            require(!d.isNaN()) { "Cannot round NaN value." }
            return when {
                d > Int.MAX_VALUE -> Int.MAX_VALUE
                d < Int.MIN_VALUE -> Int.MIN_VALUE
                else -> Math.round(d).toInt()
            }
        }

        @JvmStatic
        fun setOf(vararg elements: Any?): Set<Any?> {
            // No elements give the shared empty set and one element gives a singleton; more go
            // through toSet, which drops duplicates and keeps first-seen order, so (a, b, a) gives
            // {a, b}.
            return when (elements.size) {
                0 -> emptySet()
                1 -> Collections.singleton(elements[0])
                else -> elements.toSet()
            }
        }

        @JvmStatic
        fun toObjectArray(collection: Collection<*>): Array<Any?> {
            val size = collection.size
            // An empty collection gives the shared EMPTY_ARRAY and not a new zero-length array.
            var result = EMPTY_ARRAY
            if (size != 0) {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    result = arrayOfNulls(size)
                    var i = 0
                    while (true) {
                        val next = i + 1
                        result[i] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            // Grow by roughly half, capped just below the maximum array size
                            var newSize = (next * 3 + 1) ushr 1
                            // If next * 3 + 1 overflows, the shift result can be no larger than
                            // next; the size then jumps to the cap, and OutOfMemoryError is thrown
                            // only once next has already reached it.
                            if (newSize <= next) {
                                newSize = 2147483645
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                            }
                            // For example, a collection that reported 2 elements but yields a
                            // third reaches here with next = 2 and grows to (2 * 3 + 1) ushr 1 =
                            // 3.
                            result = Arrays.copyOf(result, newSize)
                        } else if (!iterator.hasNext()) {
                            // The iterator ran out before the array filled, so the result is
                            // trimmed to the count actually read.
                            return Arrays.copyOf(result, next)
                        }
                        i = next
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            val size = collection.size
            var i = 0
            if (size == 0) {
                if (array.isNotEmpty()) {
                    // For an empty collection the first slot of a non-empty caller array is set to
                    // null, marking where the contents end.
                    array[0] = null
                }
            } else {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    @Suppress("UNCHECKED_CAST")
                    var result: Array<Any?> = if (size <= array.size) {
                        array
                    } else {
                        // Creating the array by reflection keeps the runtime element type of the
                        // caller's array, so the result can be cast back to that typed array.
                        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
                    }
                    while (true) {
                        val next = i + 1
                        result[i] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            var newSize = (next * 3 + 1) ushr 1
                            if (newSize <= next) {
                                newSize = 2147483645
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                            }
                            result = Arrays.copyOf(result, newSize)
                        } else if (!iterator.hasNext()) {
                            if (result === array) {
                                // When the caller's array was reused and has room left, the slot
                                // just after the last element is nulled to mark the end, and the
                                // array itself is returned.
                                array[next] = null
                                return array
                            }
                            // A grown array is trimmed to the number of elements read.
                            return Arrays.copyOf(result, next)
                        }
                        i = next
                    }
                }
                // A collection whose size was non-zero but whose iterator is already empty is
                // treated like an empty collection.
                if (array.isNotEmpty()) {
                    array[0] = null
                }
            }
            return array
        }

        @JvmStatic
        fun toUIntOrNull(string: String): UInt? {
            checkRadix(10)
            val length = string.length
            if (length == 0) return null

            val limit: UInt = UInt.MAX_VALUE

            var start: Int
            val firstChar = string[0]
            if (firstChar < '0') {
                // Any first character below '0' other than '+' is rejected, so "-5" gives null and
                // "+5" gives 5.
                if (length == 1 || firstChar != '+') return null
                start = 1
            } else {
                start = 0
            }

            val limitForMaxRadix = 119304647u // UInt.MAX_VALUE / 36
            var limitBeforeMul = limitForMaxRadix
            var result = 0u
            while (start < length) {
                val digit = Character.digit(string[start].code, 10)
                if (digit < 0) return null
                // Once result passes the cheap radix-36 bound, the exact bound limit / 10 is
                // computed once; for "4294967296", after nine digits result is 429496729, which
                // equals that bound, so multiplying continues to 4294967290.
                if (result > limitBeforeMul) {
                    if (limitBeforeMul == limitForMaxRadix) {
                        limitBeforeMul = limit / 10u
                        if (result > limitBeforeMul) {
                            return null
                        }
                    } else return null
                }

                result *= 10u
                val beforeAdding = result
                result += digit.toUInt()
                // Unsigned addition wraps on overflow; in the example above, adding 6 wraps to 0,
                // which is below beforeAdding, so null is returned.
                if (result < beforeAdding) return null

                start++
            }

            return result
        }

        @JvmStatic
        fun toULongOrNull(string: String): ULong? {
            checkRadix(10)
            val length = string.length
            if (length == 0) return null

            val limit: ULong = ULong.MAX_VALUE
            var start: Int
            val firstChar = string[0]
            if (firstChar < '0') {
                if (length == 1 || firstChar != '+') return null
                start = 1
            } else {
                start = 0
            }

            val radix = 10uL
            val limitForMaxRadix = 512409557603043100uL // ULong.MAX_VALUE / 36
            var limitBeforeMul = limitForMaxRadix
            var result = 0uL
            while (start < length) {
                val digit = Character.digit(string[start].code, 10)
                if (digit < 0) return null
                if (result > limitBeforeMul) {
                    if (limitBeforeMul == limitForMaxRadix) {
                        limitBeforeMul = limit / radix
                        if (result > limitBeforeMul) {
                            return null
                        }
                    } else return null
                }

                result *= radix
                val beforeAdding = result
                result += digit.toUInt()
                // Adding the digit as UInt widens it to ULong, so the wraparound check compares
                // whole 64-bit values.
                if (result < beforeAdding) return null

                start++
            }

            return result
        }

        @JvmStatic
        fun wrap(receiver: Sequence<Any?>): Sequence<Any?> {
            // The wrapped sequence can be iterated only once; asking for a second iterator throws
            // IllegalStateException.
            return kotlin.sequences.ConstrainedOnceSequence(receiver)
        }

        @JvmStatic
        suspend fun withTransaction(database: AppDatabase, block: suspend () -> Any?): Any? {
            // The room-ktx withTransaction this copied (its block and runnable are Room internals).
            return database.withTransaction { block() }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun appendElement(builder: StringBuilder, element: Any?, transform: ((Any?) -> CharSequence)?) {
            // A transform takes precedence over the element's own type; without one, null appends
            // the text "null", text and chars are appended directly, and anything else goes
            // through toString.
            when {
                transform != null -> builder.append(transform(element))
                element == null -> builder.append(null as String?)
                element is CharSequence -> builder.append(element)
                element is Char -> builder.append(element)
                else -> builder.append(element.toString())
            }
        }

        @JvmStatic
        fun arrayOfSize(i: Int): Array<Any?> {
            // A negative capacity throws IllegalArgumentException before any allocation.
            require(i >= 0) { "capacity must be non-negative." }
            return arrayOfNulls<Any>(i)
        }

        // Freezes the backing map; an empty builder yields the shared empty instance
        @JvmStatic
        internal fun build(builder: kotlin.collections.builders.SetBuilder<*>): Set<*> {
            return builder.build()
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // Throws IllegalArgumentException for any radix outside 2 to 36 and does nothing
            // otherwise.
            require(radix in 2..36) {
                "radix $radix was not in valid range " + IntRange(2, 36)
            }
        }

        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            when {
                closeable == null -> {}
                cause == null -> closeable.close()
                else ->
                    try {
                        closeable.close()
                    } catch (closeException: Throwable) {
                        cause.addSuppressed(closeException)
                    }
            }
        }

        @JvmStatic
        fun closeFinally(closeable: AutoCloseable?, cause: Throwable?) {
            when {
                closeable == null -> {}
                cause == null -> closeable.close()
                else ->
                    try {
                        closeable.close()
                    } catch (closeException: Throwable) {
                        cause.addSuppressed(closeException)
                    }
            }
        }

        @JvmStatic
        fun launchCollect(
            receiver: Flow<Any?>,
            scope: CoroutineScope,
            action: FlowCollector<Any?>,
        ) {
            // Starts a coroutine and does not return its Job, so the caller cannot cancel or await
            // this collection except by cancelling the scope; collection errors go to the scope's
            // handling.
            scope.launch {
                receiver.collect(action)
            }
        }

        @JvmStatic
        fun convertDuration(value: Double, sourceUnit: DurationUnit, targetUnit: DurationUnit): Double {
            // The conversion rate is how many target units make one source unit; seconds to
            // milliseconds gives 1000, so the value is multiplied.
            return targetUnit.toTimeUnit().convert(1L, sourceUnit.toTimeUnit()).let { rate ->
                when {
                    rate > 0 -> value * rate
                    else -> value / sourceUnit.toTimeUnit().convert(1L, targetUnit.toTimeUnit())
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copyStream(read: InputStream, write: OutputStream) {
            // Copies in 8 KiB chunks until read returns -1; a read that returns 0 writes nothing
            // and loops again, and neither stream is closed.
            val buffer = ByteArray(8 * 1024)
            var len = read.read(buffer)
            while (len >= 0) {
                write.write(buffer, 0, len)
                len = read.read(buffer)
            }
        }

        @JvmStatic
        fun <E : Enum<E>> enumEntries(entries: Array<E>): kotlin.enums.EnumEntries<E> {
            // Wraps the enum's values array as an EnumEntries list without copying it here.
            return kotlin.enums.EnumEntriesList(entries)
        }

        @JvmStatic
        fun charsEqual(ch1: Char, ch2: Char, ignoreCase: Boolean): Boolean =
            if (ch1 == ch2) true
            else if (!ignoreCase) false
            else {
                val upper1 = Character.toUpperCase(ch1)
                val upper2 = Character.toUpperCase(ch2)
                upper1 == upper2 || Character.toLowerCase(upper1) == Character.toLowerCase(upper2)
            }

        @OptIn(DelicateCoroutinesApi::class)
        @JvmStatic
        suspend fun executeWithCancellation(
            db: RoomDatabase, signal: CancellationSignal,
            callable: Callable<Any?>,
        ): Any? {
            // When both db.isOpen and db.inTransaction() hold, the callable runs directly on the current thread
            // without switching dispatcher.
            if (db.isOpen && db.inTransaction()) {
                return callable.call()
            }
            // A dispatcher already stored in the context under TransactionElement takes priority. Otherwise
            // db.queryExecutor supplies one.
            val transactionDispatcher =
                coroutineContext[TransactionElement]?.transactionDispatcher
                    ?: db.queryExecutor.asCoroutineDispatcher()
            // The caller suspends until the launched job resumes the continuation with the
            // callable's result or its exception.
            return suspendCancellableCoroutine { continuation ->
                val job = GlobalScope.launch(transactionDispatcher) {
                    try {
                        continuation.resume(callable.call())
                    } catch (e: Throwable) {
                        continuation.resumeWithException(e)
                    }
                }
                // Cancelling the caller cancels the signal and the launched job together.
                continuation.invokeOnCancellation {
                    signal.cancel()
                    job.cancel()
                }
            }
        }

        @JvmStatic
        suspend fun executeSuspending(
            db: RoomDatabase, callable: Callable<Any?>,
        ): Any? {
            if (db.isOpen && db.inTransaction()) {
                return callable.call()
            }
            // A dispatcher stored in the context under TransactionElement is reused. Otherwise
            // db.transactionExecutor supplies one.
            val transactionDispatcher =
                coroutineContext[TransactionElement]?.transactionDispatcher
                    ?: db.transactionExecutor.asCoroutineDispatcher()
            // withContext suspends the caller until the callable finishes on the transaction
            // dispatcher and rethrows any exception it throws.
            return withContext(transactionDispatcher) {
                callable.call()
            }
        }

        @JvmStatic
        fun getColumnIndexOrThrow(cursor: Cursor, name: String): Int {
            // Lookup tries the plain name first and then the backtick-quoted name, and uses the
            // platform-specific scan only if both miss.
            var index = cursor.getColumnIndex(name)
            if (index < 0) {
                index = cursor.getColumnIndex("`$name`")
                if (index < 0) {
                    index = -1
                    // Older platforms may report columns as "table.column", optionally backtick-quoted
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && name.isNotEmpty()) {
                        val columnNames: Array<String> = cursor.columnNames
                        val size = columnNames.size
                        val suffix = ".$name"
                        val backtickSuffix = ".$name`"
                        for (i in 0 until size) {
                            val columnName = columnNames[i]
                            // The length check leaves room for at least one table character plus
                            // the dot; on API 25 or lower, name "id" matches a column "user.id" or
                            // a quoted column "`user.id`".
                            if ((columnName.length >= name.length + 2)
                                && (columnName.endsWith(suffix) ||
                                        columnName[0] == '`' && columnName.endsWith(backtickSuffix))
                            ) {
                                index = i
                                break
                            }
                        }
                    }
                }
            }
            if (index >= 0) {
                return index
            }
            // Collecting column names for the error text is guarded so that a failing cursor still
            // yields the IllegalArgumentException about the missing column.
            val availableColumns = try {
                cursor.columnNames.joinToString()
            } catch (e: Exception) {
                Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", e)
                "unknown"
            }
            throw IllegalArgumentException(
                "column '" + name + "' does not exist. Available columns: " + availableColumns
            )
        }

        @JvmStatic
        fun getProgressionLastElement(start: Int, end: Int, step: Int): Int = when {
            // Example: start 0, end 10, step 3 gives 10 - (1 - 0).mod(3) = 9, matching 0, 3, 6, 9;
            // if start is already at or past end, end is returned as is.
            step > 0 -> if (start >= end) end else end - (end.mod(step) - start.mod(step)).mod(step)
            // Example: start 10, end 0, step -3 gives 0 + (1 - 0).mod(3) = 1, matching 10, 7, 4,
            // 1.
            step < 0 -> if (start <= end) end else end + (start.mod(-step) - end.mod(-step)).mod(-step)
            else -> throw IllegalArgumentException("Step is zero.")
        }

        @JvmStatic
        fun getProgressionLastElement(start: Long, end: Long, step: Long): Long = when {
            step > 0 -> if (start >= end) end else end - (end.mod(step) - start.mod(step)).mod(step)
            step < 0 -> if (start <= end) end else end + (start.mod(-step) - end.mod(-step)).mod(-step)
            else -> throw IllegalArgumentException("Step is zero.")
        }

        @JvmStatic
        fun indexKey(clazz: KClass<*>, qualifier: org.koin.core.qualifier.Qualifier?, scopeQualifier: org.koin.core.qualifier.Qualifier): String {
            val value = qualifier?.value ?: ""
            return "${clazz.getFullName()}:$value:$scopeQualifier"
        }

        @JvmStatic
        fun isWhitespaceOrSpace(char: Char): Boolean {
            // Character.isSpaceChar also accepts Unicode space separators such as the no-break
            // space, which Character.isWhitespace rejects.
            return Character.isWhitespace(char) || Character.isSpaceChar(char)
        }

        @JvmStatic
        suspend fun lastOrNull(flow: Flow<Any?>): Any? {
            var result: Any? = null
            flow.collect { result = it }
            return result
        }

        @JvmStatic
        fun toErrorInfo(e: Throwable?, code: Long): ErrorCodeException {
            val info: ErrorCodeException
            // A null throwable still produces an ErrorCodeException with the unknown code, and the caller's
            // code goes into the text.
            if (e == null) {
                info = ErrorCodeException(
                    ErrorCode.CODE_ERROR_UNKNOWN.codeValue(), "Unknown-NullExceptionObject", "code:$code", null
                )
            } else {
                // Each probe sets a flag through ErrorUtils.ensureBytes, and the checks run in a fixed order. A
                // throwable that matches several categories is reported under the first one, so
                // reordering these blocks changes the codes produced.
                val storageNotEnough = Ref.BooleanRef()
                ErrorUtils.ensureBytes(e, velraro.StorageNotEnoughCheck(storageNotEnough))
                if (storageNotEnough.element) {
                    val errorCode = ErrorCode.CODE_DISK_STORAGE_NOT_ENOUGH.codeValue()
                    val message = rootCause(e).message ?: ""
                    // The text is the root cause's message, or "no message, code:" followed by the
                    // caller's code when that message is null or empty; every branch below uses
                    // the same rule.
                    val text = if (message.isEmpty()) "no message, code:$code" else message
                    return ErrorCodeException(errorCode, "StorageNotEnough", text, e)
                }
                val responseError = Ref.BooleanRef()
                ErrorUtils.ensureBytes(e, velraro.ResponseErrorCheck(responseError))
                if (responseError.element) {
                    val responseRef = Ref.ObjectRef<Throwable?>()
                    // A second probe pulls out the matching response exception itself so its HTTP
                    // status can be read.
                    ErrorUtils.ensureBytes(e, velraro.ResponseErrorCapture(responseRef))
                    val response = responseRef.element as ResponseErrorException?
                    if (response == null) {
                        val errorCode = ErrorCode.CODE_NETWORK_ERROR_SERVER_RESPONSE_ERROR.codeValue()
                        val message = rootCause(e).message ?: ""
                        val text = if (message.isEmpty()) "no message, code:$code" else message
                        return ErrorCodeException(errorCode, "ResponseError", text, e)
                    }
                    val httpCode = response.httpCode
                    // For example, 404 maps to the 4XX code and 503 to the 5XX code, while a
                    // status below 400, such as 302, falls through to the generic response-error
                    // code.
                    if (httpCode in 400 until 500) {
                        return ErrorCodeException(
                            ErrorCode.CODE_NETWORK_ERROR_SERVER_RESPONSE_ERROR_4XX.codeValue(), "ResponseError",
                            "ResponseError httpCode:${response.httpCode}", e
                        )
                    }
                    if (response.httpCode >= 500) {
                        return ErrorCodeException(
                            ErrorCode.CODE_NETWORK_ERROR_SERVER_RESPONSE_ERROR_5XX.codeValue(), "ResponseError",
                            "ResponseError httpCode:${response.httpCode}", e
                        )
                    }
                    return ErrorCodeException(
                        ErrorCode.CODE_NETWORK_ERROR_SERVER_RESPONSE_ERROR.codeValue(), "ResponseError",
                        "ResponseError httpCode:${response.httpCode}", e
                    )
                }
                val zipEntryCheckFail = Ref.BooleanRef()
                ErrorUtils.ensureBytes(e, velraro.ZipEntryIntegrityCheck(zipEntryCheckFail))
                if (zipEntryCheckFail.element) {
                    val errorCode = ErrorCode.CODE_APK_ZIP_ENTRY_CRC_CHECK_FAIL.codeValue()
                    val message = rootCause(e).message ?: ""
                    val text = if (message.isEmpty()) "no message, code:$code" else message
                    return ErrorCodeException(errorCode, "ZipEntryCheckFail", text, e)
                }
                val networkError = Ref.BooleanRef()
                ErrorUtils.ensureBytes(e, velraro.NetExceptionCheck(networkError))
                if (networkError.element) {
                    // Within network errors, a further probe picks the network-unstable code;
                    // otherwise the general network-error code applies.
                    val networkUnstable = Ref.BooleanRef()
                    ErrorUtils.ensureBytes(e, velraro.IOExceptionCheck(networkUnstable))
                    if (networkUnstable.element) {
                        val errorCode = ErrorCode.CODE_NETWORK_ERROR_NETWORK_UNSTABLE.codeValue()
                        val message = rootCause(e).message ?: ""
                        val text = if (message.isEmpty()) "no message, code:$code" else message
                        return ErrorCodeException(errorCode, "NetError", text, e)
                    }
                    val errorCode = ErrorCode.CODE_NETWORK_ERROR_ERROR.codeValue()
                    val message = rootCause(e).message ?: ""
                    val text = if (message.isEmpty()) "no message, code:$code" else message
                    return ErrorCodeException(errorCode, "NetError", text, e)
                }
                val errnoError = Ref.BooleanRef()
                ErrorUtils.ensureBytes(e, velraro.ErrnoExceptionCheck(errnoError))
                if (errnoError.element) {
                    val errnoRef = Ref.ObjectRef<Throwable?>()
                    ErrorUtils.ensureBytes(e, velraro.ErrnoExceptionCapture(errnoRef))
                    val errno = errnoRef.element as ErrnoException?
                    val errorCode = ErrorCode.CODE_FILE_OPERATION_IO_ERROR.codeValue()
                    // The captured ErrnoException's own message is preferred; only when it is
                    // missing does the root-cause text rule apply.
                    val text = errno?.message ?: run {
                        val message = rootCause(e).message ?: ""
                        if (message.isEmpty()) "no message, code:$code" else message
                    }
                    return ErrorCodeException(errorCode, "ErrnoException", text, e)
                }
                val rebuildFileError = Ref.BooleanRef()
                ErrorUtils.ensureBytes(e, velraro.ZipRebuildingCheck(rebuildFileError))
                if (rebuildFileError.element) {
                    val errorCode = ErrorCode.CODE_REBUILD_FILE_ERROR.codeValue()
                    val message = rootCause(e).message ?: ""
                    val text = if (message.isEmpty()) "no message, code:$code" else message
                    return ErrorCodeException(errorCode, "ZipRebuildingException", text, e)
                }
                val unzipSoError = Ref.BooleanRef()
                ErrorUtils.ensureBytes(e, velraro.UnzipLibSoCheck(unzipSoError))
                if (unzipSoError.element) {
                    val errorCode = ErrorCode.CODE_REBUILD_UNZIP_SO_ERROR.codeValue()
                    val message = rootCause(e).message ?: ""
                    val text = if (message.isEmpty()) "no message, code:$code" else message
                    return ErrorCodeException(errorCode, "UnzipLibSoException", text, e)
                }
                val finalUnzipSoError = Ref.BooleanRef()
                ErrorUtils.ensureBytes(e, velraro.FinalUnzipLibSoCheck(finalUnzipSoError))
                if (finalUnzipSoError.element) {
                    val errorCode = ErrorCode.CODE_REBUILD_FINAL_CHECK_UNZIP_SO_ERROR.codeValue()
                    val message = rootCause(e).message ?: ""
                    val text = if (message.isEmpty()) "no message, code:$code" else message
                    return ErrorCodeException(errorCode, "FinalUnzipLibSoException", text, e)
                }
                val dex2oatError = Ref.BooleanRef()
                ErrorUtils.ensureBytes(e, velraro.Dex2OatExceptionCheck(dex2oatError))
                if (dex2oatError.element) {
                    val errorCode = ErrorCode.CODE_REBUILD_DEX2OAT_ERROR.codeValue()
                    val message = rootCause(e).message ?: ""
                    val text = if (message.isEmpty()) "no message, code:$code" else message
                    return ErrorCodeException(errorCode, "Dex2OatException", text, e)
                }
                val finalDex2oatError = Ref.BooleanRef()
                ErrorUtils.ensureBytes(e, velraro.FinalDex2OatExceptionCheck(finalDex2oatError))
                if (finalDex2oatError.element) {
                    val errorCode = ErrorCode.CODE_REBUILD_FINAL_CHECK_DEX2OAT_ERROR.codeValue()
                    val message = rootCause(e).message ?: ""
                    val text = if (message.isEmpty()) "no message, code:$code" else message
                    return ErrorCodeException(errorCode, "FinalDex2OatException", text, e)
                }
                // No category matched, so the code comes from the caller's code in the
                // Uncategorized category; a typed error supplies its own reason, and any other
                // throwable uses its simple class name as the reason.
                if (e is __ErrorCodeException__) {
                    val errorCode = ErrorCategory.Uncategorized.codeOf(code.toInt())
                    val reason = e.errorReason()
                    val message = rootCause(e).message ?: ""
                    val text = if (message.isEmpty()) "no message, code:$code" else message
                    info = ErrorCodeException(errorCode, reason, text, e)
                } else {
                    val errorCode = ErrorCategory.Uncategorized.codeOf(code.toInt())
                    val simpleName = e.javaClass.simpleName
                    val message = rootCause(e).message ?: ""
                    val text = if (message.isEmpty()) "no message, code:$code" else message
                    info = ErrorCodeException(errorCode, simpleName, text, e)
                }
            }
            return info
        }

        /**
         * Follows the cause chain to its end; a throwable with no cause is its own root.
         */
        private fun rootCause(e: Throwable): Throwable = generateSequence(e) { it.cause }.last()

        @JvmStatic
        fun measureElapsedMillis(block: () -> Any?): Pair<Any?, Double> {
            val start = System.nanoTime()
            val result = block()
            val end = System.nanoTime()
            // Divides the nanosecond difference by 1e6 to get fractional milliseconds, so
            // 2,500,000 ns gives 2.5; if the block throws, no timing is returned.
            return Pair(result, (end - start) / 1e6)
        }
    }
}
