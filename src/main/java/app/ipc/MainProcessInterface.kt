/*
 * Defines a Binder interface through which another process registers a callback with the main
 * process, along with two further calls that only the stub handles. The stub decodes each
 * transaction by its code. Code 1 reads a pid, a package and a callback binder and passes them to
 * registerCallback. Code 2 runs every handler stored in MainProcessHub.methodCallbacks under a
 * method name, and code 3 unregisters by pid and package. The proxy writes fields in the same
 * order that code 1 reads them, so both sides must change together.
 */
package app.ipc

import app.net.Logger
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException
import assist.MainProcessHub

interface MainProcessInterface : IInterface {
    @Throws(RemoteException::class)
    fun registerCallback(
        pid: Int,
        packageName: String?,
        callback: OtherProcessInterface?
    )

    abstract class MainProcessStub : Binder(), MainProcessInterface {
        init {
            attachInterface(this, Descriptor)
        }

        final override fun asBinder(): IBinder {
            return this
        }

        @Throws(RemoteException::class)
        final override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Only codes in the call range carry an interface token; INTERFACE_TRANSACTION lies
            // outside that range and is answered without the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(Descriptor)
            }
            when (code) {
                IBinder.INTERFACE_TRANSACTION -> {
                    reply?.writeString(Descriptor)
                    return true
                }

                1 -> {
                    val pid = data.readInt()
                    val packageName = data.readString()
                    val binder = data.readStrongBinder()
                    var callback: OtherProcessInterface? = null
                    if (binder != null) {
                        // A binder from the same process yields its local object directly, and a
                        // remote one is wrapped in a proxy; a null binder leaves the callback
                        // null.
                        val iin = binder.queryLocalInterface("com.meta.box.assist.IOtherProcessInterface")
                        callback = if (iin != null && iin is OtherProcessInterface) {
                            iin
                        } else {
                            OtherProcessInterface.OtherProcessStub.OtherProcessProxy(binder)
                        }
                    }
                    registerCallback(pid, packageName, callback)
                    // Writing no exception lets the caller's readException return normally.
                    reply?.writeNoException()
                }

                2 -> {
                    val pid = data.readInt()
                    // Code 2 needs a non-null package name and method name; a null string makes
                    // the !! check throw.
                    val packageName = data.readString()!!
                    val method = data.readString()!!
                    val intArg = data.readInt()
                    val stringArg = data.readString()
                    // A non-zero int flag means a Bundle follows in the parcel; zero means the
                    // bundle is null.
                    val bundle = if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null
                    Logger.log("call $method $intArg, $stringArg $pid, $packageName")
                    val callbacks = MainProcessHub.methodCallbacks
                    // The lock stays held for the whole walk, including the time each callback
                    // takes to run.
                    synchronized(callbacks) {
                        // every callback registered for this method is invoked; failures are ignored
                        callbacks[method]?.forEach { callback ->
                            runCatching { callback(pid, packageName, intArg, stringArg, bundle) }
                        }
                    }
                    reply?.writeNoException()
                }

                // Code 3 works only when this stub is a MainProcessHub.MainProcessBinder, because
                // it casts itself to that type.
                3 -> {
                    val pid = data.readInt()
                    val packageName = data.readString()
                    (this as MainProcessHub.MainProcessBinder).unregisterCallback(pid, packageName)
                    reply?.writeNoException()
                }

                else -> return super.onTransact(code, data, reply, flags)
            }
            return true
        }
    }

    class MainProcessProxy(private val remote: IBinder) : MainProcessInterface {
        override fun asBinder(): IBinder {
            return remote
        }

        @Throws(RemoteException::class)
        override fun registerCallback(
            pid: Int,
            packageName: String?,
            callback: OtherProcessInterface?
        ) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(Descriptor)
                data.writeInt(pid)
                data.writeString(packageName)
                data.writeStrongInterface(callback)
                // NO_TRANSACTION equals FIRST_CALL_TRANSACTION, so the stub handles this call as
                // code 1.
                remote.transact(NO_TRANSACTION, data, reply, 0)
                reply.readException()
            } finally {
                // Recycling inside finally returns both parcels to the pool even when transact or
                // readException throws.
                reply.recycle()
                data.recycle()
            }
        }
    }

    companion object {
        private const val Descriptor = "com.meta.box.assist.IMainProcessInterface"
        private const val NO_TRANSACTION: Int = IBinder.FIRST_CALL_TRANSACTION + 0

    }
}
