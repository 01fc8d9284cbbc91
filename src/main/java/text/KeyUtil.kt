package text

/** Joins key parts, such as brand and model, with a space. */
object KeyUtilKt {
    fun combine(vararg parts: String): String = parts.joinToString(" ")
}
