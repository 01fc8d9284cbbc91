/*
 * Sends the ETag as If-None-Match for a conditional request; an empty ETag adds no header.
 */
package app.config

import app.net.HeaderBuilder

internal class EtagHeaderWriter(private val etag: String) : ((HeaderBuilder) -> Unit) {
    override fun invoke(builder: HeaderBuilder) {
        if (etag.isNotEmpty()) {
            builder.header("If-None-Match", etag)
        }
    }
}
