/*
 * Joins the parts with single spaces, so combine("a", "b") gives "a b".
 */
package text

object KeyUtilKt {
    fun combine(vararg parts: String): String = parts.joinToString(" ")
}
