/*
 * Change callback that logs, then re-queries the URI, falling back to the binding's config path if
 * the result fails or is blank.
 */
package app.host.provider

import android.content.Context
import android.net.Uri
import app.net.Logger

internal class TTaiConfigChanged(private val context: Context, private val uri: Uri, private val cachedRelease: TTaiBinding) : Function0<Unit> {
    private val configName = "ttaiConfig"
    override fun invoke() {
        Logger.info("Observed ttai config changed,path=" + configName + " uri:" + uri)
        cachedRelease.computeValue(context, uri, cachedRelease.configPath)
    }
}
