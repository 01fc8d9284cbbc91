package constant

/** Param names the upload body itself uses, so an event may not carry them (checked in debug builds). */
object ReservedKeys {
    val keys = setOf("log")
}
