// Stand-ins for the host app's (com.meta.box) binders: IHostServer, its download callback, the
// IAssistCallback of install calls and the IInvoker of AssistActivity; each records what arrived.
// A pay request (payV1/payV2) is answered through the invoker sent with it: unpaid unless a test
// sets paid, none while a test keeps the pay open.
package com.meta.box.function.assist.bridge

import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import app.assist.ipc.IHostServer
import app.callback.IInvoker
import org.json.JSONObject

class HostMainServer : IHostServer.Stub() {
    val messages = ArrayList<Pair<String, Bundle?>>()

    /** What the host's pay screen ends with; nothing is paid unless a test sets it. */
    @Volatile
    var paid = false

    /** The host's pay screen stays open (the user paying in another app): the requests made meanwhile get no answer. */
    @Volatile
    var open = false

    override fun dispatchMessage(action: String, data: Bundle?) {
        synchronized(messages) { messages.add(action to data) }
        if ((action == "payV1" || action == "payV2") && !open) answerPay(action, data!!)
    }

    private fun answerPay(action: String, data: Bundle) {
        val invoker = IInvoker.InvokerStub.asInterface(data.getBinder("metaapp_assist_binder_key")) ?: return
        val message = if (paid) "paid" else "not paid"
        if (action == "payV1") {
            invoker.onInvoke("notificationGamePayResultV1", if (paid) 1 else 0, message, null)
        } else {
            val cpOrderId = runCatching { JSONObject(data.getString("metaapp_assist_extras_key")!!).optString("cpOrderId") }.getOrNull()
            val result = JSONObject().put("jsonData", JSONObject().put("result", paid).put("cpOrderId", cpOrderId))
                .put("code", if (paid) 200 else 0).put("message", message)
            invoker.onInvoke("notificationGamePayResultV2", 0, result.toString(), null)
        }
    }
}

/** Reads a transaction's values in the wire order of the app's proxy for that code. */
open class RecordingBinder(private val descriptor: String, private val reader: (Int, Parcel) -> String?) : Binder() {
    val received = ArrayList<String>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == INTERFACE_TRANSACTION) {
            reply?.writeString(descriptor)
            return true
        }
        data.enforceInterface(descriptor)
        val event = reader(code, data) ?: return super.onTransact(code, data, reply, flags)
        synchronized(received) { received.add(event) }
        reply?.writeNoException()
        return true
    }
}

class HostDownloadCallback : RecordingBinder("com.meta.box.assist.library.callback.IAssistDownloadCallback", { code, p ->
    when (code) {
        1 -> "started ${p.readLong()} ${p.readString()}"
        2 -> "cancelled ${p.readLong()} ${p.readString()}"
        3 -> "succeed ${p.readLong()} ${p.readString()} ${p.readString()} ${p.readInt()}"
        4 -> "failed ${p.readLong()} ${p.readString()} ${p.readInt()} ${p.readLong()} ${p.readString()} ${p.readString()}"
        5 -> { val id = p.readLong(); val pkg = p.readString(); "deleted $id $pkg ${p.readInt()}" }
        6 -> { val id = p.readLong(); val pkg = p.readString(); val progress = p.readInt(); "speed $id $pkg ${p.readFloat()} $progress" }
        7 -> { val id = p.readLong(); val pkg = p.readString(); "removed $id $pkg ${p.readInt()}" }
        else -> null
    }
})

class HostAssistCallback : RecordingBinder("com.meta.box.assist.library.callback.IAssistCallback", { code, p ->
    if (code == 1) "${p.readString()} ${p.readInt()} ${p.readString()} ${p.readInt()}" else null
})

class HostInvoker : RecordingBinder("com.meta.box.assist.library.callback.IInvoker", { code, p ->
    if (code == 1) {
        val action = p.readString(); val type = p.readInt(); val from = p.readString()
        val extras = if (p.readInt() != 0) Bundle.CREATOR.createFromParcel(p) else null
        "$action $type $from ${extras?.keySet()?.sorted()}"
    } else null
})
