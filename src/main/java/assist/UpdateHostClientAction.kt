/*
 * Hands the holder's client binder to the host's assist content provider through a content
 * resolver call, once the process and host checks pass.
 */
package assist

import app.assist.GameDownloaderInteractorHolder
import android.os.Bundle
import assist.provider.HostAssist
import app.net.Logger
import app.assist.bridge.HostValidator

class UpdateHostClientAction(private val init: GameDownloaderInteractorHolder) {

    fun update(){
        val context = init.context
        val client = init.client

        // Does nothing unless HostAssist.isMainProcess is true.
        if (!HostAssist.isMainProcess){
            Logger.d("updateHostMainClient only in Main Process")
            return
        }

        // The host must be installed and pass the signature check, or the method only logs and
        // returns.
        if (!HostValidator.isHostInstalled(context) || !HostValidator.checkHostSignature(context)) {
            Logger.d("updateHostMainClient host invalid")
            return
        }
        val uri = HostAssist.getAssistUri(null)
        // Any failure of the provider call is swallowed without logging.
        runCatching {
            val bundle = Bundle()
            bundle.putBinder("metaapp_assist_binder_key", client)
            context.contentResolver.call(uri, "updateHostMainClient", null, bundle)
        }
    }
}
