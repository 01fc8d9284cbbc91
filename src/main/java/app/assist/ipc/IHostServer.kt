/*
 * A hand-written binder for one call, dispatchMessage. The Proxy writes the interface token, the
 * action and an optional Bundle into a Parcel and transacts. The Stub's onTransact reads them back
 * in the same order and calls the implementation. Both sides must keep that field order, or the
 * reads fall out of step.
 */
package app.assist.ipc

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/** The host's server binder: the assist app hands it messages with dispatchMessage (code 1). */
interface IHostServer : IInterface {
    fun dispatchMessage(action: String, data: Bundle?)

    abstract class Stub : Binder(), IHostServer {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        // INTERFACE_TRANSACTION answers with the descriptor; any other code falls to Binder's
        // default handling.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                IBinder.INTERFACE_TRANSACTION -> {
                    reply?.writeString(DESCRIPTOR)
                    return true
                }
                TRANSACTION_DISPATCH_MESSAGE -> {
                    // Throws SecurityException when the caller wrote a different interface token.
                    data.enforceInterface(DESCRIPTOR)
                    val action = data.readString()!!
                    // The int says whether a Bundle follows: the proxy writes 1 for present and 0
                    // for null.
                    val bundle = if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null
                    dispatchMessage(action, bundle)
                    reply?.writeNoException()
                    return true
                }
            }
            return super.onTransact(code, data, reply, flags)
        }

        class Proxy(private val remote: IBinder) : IHostServer {
            override fun asBinder(): IBinder = remote

            override fun dispatchMessage(action: String, data: Bundle?) {
                val parcel = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR)
                    parcel.writeString(action)
                    if (data != null) {
                        parcel.writeInt(1)
                        data.writeToParcel(parcel, 0)
                    } else {
                        parcel.writeInt(0)
                    }
                    // Flags 0 makes the call synchronous, so readException can rethrow an
                    // exception the remote side wrote.
                    remote.transact(TRANSACTION_DISPATCH_MESSAGE, parcel, reply, 0)
                    reply.readException()
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle()
                    parcel.recycle()
                }
            }
        }
    }

    companion object {
        const val DESCRIPTOR = "com.meta.box.assist.library.service.IHostServer"
        /**
         * FIRST_CALL_TRANSACTION is code 1, the code the interface comment names.
         */
        const val TRANSACTION_DISPATCH_MESSAGE = IBinder.FIRST_CALL_TRANSACTION
    }
}
