/*
 * Forwards URLs to Pandora to check a domain or exchange it for another; a null url throws
 * NullPointerException before Pandora is called.
 */
package com.meta.pandora

import analytics.AndroidPandora

object DynamicDomain {

    @JvmStatic
    fun check(url: String?) {
        val domain = url!!
        AndroidPandora.get().checkDomain(domain)
    }

    @JvmStatic
    fun exchange(url: String?): String {
        val domain = url!!
        return AndroidPandora.get().exchangeDomain(domain)
    }
}
