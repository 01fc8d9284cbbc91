package activity

import android.os.Bundle
import app.callback.IInvoker

/** Passes the game SDK's pay-fill map to the host's pay client: action, what and arg, the rest as extras. */
class ClientMethodCaller(private val extraMap: Map<*, *>?) : (IInvoker) -> Unit {
    override fun invoke(client: IInvoker) {
        val map = extraMap ?: return
        val extras = Bundle()
        map.forEach { (k, v) -> if (k != "action" && k != "what" && k != "arg") extras.putString(k.toString(), v?.toString()) }
        client.onInvoke(map["action"]?.toString(), map["what"]?.toString()?.toIntOrNull() ?: 0, map["arg"]?.toString(), extras)
    }
}
