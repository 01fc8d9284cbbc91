/*
 * Writes the headers that PandoraApi's RequestBuilder puts on each request: the app key and the
 * country code, followed by any caller-supplied headers.
 */
package app.config

import analytics.core.Pandora
import app.net.HeaderBuilder

internal class CommonHeaders(val api: PandoraApi, val extraHeaders: (HeaderBuilder.() -> Unit)?) :
    (HeaderBuilder) -> Unit {
    override fun invoke(headerBuilder: HeaderBuilder) {
        headerBuilder.header("X-MCS-AppKey", api.appKey)
        headerBuilder.header("pd_country_code", Pandora.countryCodeLazy.value)
        extraHeaders?.invoke(headerBuilder)
    }
}
