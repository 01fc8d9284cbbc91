package app.net

/** Collects the headers a request adds; later values replace earlier ones of the same name. */
class HeaderBuilder {
    val headers = LinkedHashMap<String, String>()

    fun header(name: String, value: String) {
        headers[name] = value
    }
}
