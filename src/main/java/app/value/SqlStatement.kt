package app.value

/** A statement's ? placeholders, bound by index from 0. */
interface SqlStatement {
    fun bindLong(index: Int, long: Long?)

    fun bindString(index: Int, string: String?)
}
