/*
 * Holds shared JSON settings and text helpers: a lenient Json instance that writes defaults, skips
 * unknown keys and omits nulls, typed parsing of raw strings against a default, a character-shift
 * decoder, and byte-size formatting with an optional percentage.
 */
package app.net

import analytics.core.ConfigHolder
import java.util.regex.Pattern
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json

object JsonUtils {
    val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    val cache = abtest.AbTestHolder(HashMap(16))

    fun decode(table: Pair<Number, List<Number>>): String = shiftChars(table)

    fun <T> encodeToString(serializer: kotlinx.serialization.SerializationStrategy<T>, value: T): String =
        json.encodeToString(serializer, value)

    /** The at-rest form of stored configs: the JSON text itself, so decode(encode(x)) == x. */
    val codec = Codec

    object Codec {
        fun encode(text: String): String = text

        fun decode(text: String): String = text
    }
}

/**
 * Matches strings made only of ASCII characters, including the empty string.
 */
val regex = Pattern.compile("^\\p{ASCII}*\$")

/**
 * The runtime type of defValue picks the parser, and any failure returns the default unless
 * crashOnError is set, in which case the exception propagates. Example: defValue 5 with rawValue
 * "abc" fails toInt and returns 5, while a Boolean default never fails because any text but
 * "true", ignoring case, parses as false.
 */
fun parseOrDefault(key: String, rawValue: String?, defValue: Any?): Any? {
    try {
        // 无原始值时返回默认值
        if (rawValue.isNullOrEmpty()) return defValue

        // 基础类型解析
        return when (defValue) {
            is String -> rawValue // 直接返回字符串，类型强转安全
            is Int -> rawValue.toInt()
            is Long -> rawValue.toLong()
            is Boolean -> rawValue.toBoolean()
            is Float -> rawValue.toFloat()
            is Double -> rawValue.toDouble()
            is Short -> rawValue.toShort()
            is Byte -> rawValue.toByte()

            else -> {
                throw IllegalStateException("不支持该类型 key:$key, value:$rawValue, defValue:$defValue")
            }
        }
    } catch (e: Exception) {
        if (ConfigHolder.config.crashOnError) {
            throw e
        }
        // 兜底：解析失败则返回默认值
        return defValue
    }
}

// 逆序后按偏移还原字符，# $ + @ 分别映射为 : . / t
fun shiftChars(secretCodeInfo: Pair<Number, List<Number>>): String {
    val code = secretCodeInfo.first.toInt()
    val chars = secretCodeInfo.second.reversed()

    val result = chars.map { charCode: Number ->
        var charValue = charCode.toInt() - code
        when (charValue) {
            '@'.code -> {
                charValue = 't'.code
            }
            '$'.code -> {
                charValue = '.'.code
            }
            '#'.code -> {
                charValue = ':'.code
            }
            '+'.code -> {
                charValue = '/'.code
            }
        }
        charValue.toChar()
    }
    return result.joinToString("")
}

// 1kb = 1024b，按 1024 换算为方便阅读的单位
fun Long.formatBytes(): String = runCatching {
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var value = this.toDouble()
    var unitIndex = 0

    // The test is strictly greater than 1024, so exactly 1024 stays in bytes. For example, 1536
    // divides once to 1.5 and prints "1.5 KB", and division stops at TB.
    while (value > 1024 && unitIndex < units.size - 1) {
        value /= 1024
        unitIndex++
    }

    // 四舍五入并保留两位小数
    ((value * 100).roundToInt() / 100.0)
        .toString() + " " + units[unitIndex]
}.getOrElse { e:Throwable ->
    // 异常时返回空字符串
    return@getOrElse ""
}

// 按 1024 换算为方便阅读的单位，并计算百分比
fun Long.formatBytesWithPercent(total: Long): String = runCatching {
    // 四舍五入计算百分比（保留两位小数）
    val this1 = this.toDouble()
    // Example: 512 of 2048 gives 0.25 * 10000 = 2500, which is rounded and divided by 100 to 25.0
    // and printed as "512.0 B (25.0%)".
    val percent = (( this1 / total ) * 10000).roundToInt() / 100.0

    "${formatBytes()} (${percent}%)"
}.getOrElse { e:Throwable ->
    // 异常时返回空字符串
    return@getOrElse ""
}
