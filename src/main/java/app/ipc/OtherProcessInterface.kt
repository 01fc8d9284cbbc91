/*
 * Carries one call(method, int, String, Bundle) across processes with Binder. OtherProcessStub is
 * the receiving side: it unpacks the parcel and invokes the subclass's call. OtherProcessProxy is
 * the sending side and packs the same fields in the same order. The proxy writes DESCRIPTOR as the
 * interface token and the stub enforces it, so both sides must agree on that string and on the
 * field order.
 */
package app.ipc

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * The callback a game process registers with MainProcessInterface; the main process calls back
 * into it with call(method, int, String, Bundle).
 */
interface OtherProcessInterface : IInterface {
    fun call(method: String, intArg: Int, stringArg: String?, extras: Bundle?)

    abstract class OtherProcessStub : Binder(), OtherProcessInterface {
        init {
            // Registers this object under DESCRIPTOR, so a queryLocalInterface lookup in the same
            // process can return it directly without a proxy.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                IBinder.INTERFACE_TRANSACTION -> {
                    reply?.writeString(DESCRIPTOR)
                    return true
                }
                IBinder.FIRST_CALL_TRANSACTION -> {
                    data.enforceInterface(DESCRIPTOR)
                    val method = data.readString()!!
                    val intArg = data.readInt()
                    val stringArg = data.readString()
                    // A leading 0 or 1 tells whether a Bundle follows; this must mirror the flag
                    // that the proxy writes.
                    val extras = if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null
                    call(method, intArg, stringArg, extras)
                    // Writes the no-error header that the proxy's readException reads before any
                    // reply data.
                    reply?.writeNoException()
                    return true
                }
            }
            return super.onTransact(code, data, reply, flags)
        }

        class OtherProcessProxy(private val remote: IBinder) : OtherProcessInterface {
            override fun asBinder(): IBinder = remote

            override fun call(method: String, intArg: Int, stringArg: String?, extras: Bundle?) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeString(method)
                    data.writeInt(intArg)
                    data.writeString(stringArg)
                    if (extras != null) {
                        data.writeInt(1)
                        extras.writeToParcel(data, 0)
                    } else {
                        data.writeInt(0)
                    }
                    // Flags 0 make this a blocking call, and readException rethrows any exception
                    // the remote side reported.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }
    }

    companion object {
        const val DESCRIPTOR = "com.meta.box.assist.IOtherProcessInterface"
    }
}
