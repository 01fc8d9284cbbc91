/*
 * Maps a string to its last two characters, or all of it when shorter.
 */
package app.net

object TakeLastTwoChars : Function1<String,String> {
    override fun invoke(string: String): String {
        return string.takeLast(2)
    }
}
