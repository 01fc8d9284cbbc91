package plugin

/** Reads one field of the hotfix index; a missing field gives null. */
internal object HotfixInfoStore {
    fun readField(key: String, getter: (String) -> String): String? = runCatching { getter(key) }.getOrNull()
}
