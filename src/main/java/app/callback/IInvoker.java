/*
 * Binder interface for a single onInvoke call carrying an action, a code, a message and an
 * optional Bundle. InvokerStub is the receiving side: it registers itself under the descriptor,
 * unpacks transaction 1 in onTransact and hands the values to onInvoke. InvokerProxy is the
 * sending side and writes the same fields in the same order. asInterface chooses between the local
 * stub and a proxy.
 */
package app.callback;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInvoker extends IInterface {

    void onInvoke(
            String action,
            int code,
            String msg,
            Bundle data
    ) throws RemoteException;

    /**
     * Stub
     */
    abstract class InvokerStub
            extends android.os.Binder
            implements IInvoker {

        public static final int defaultCode = 0;

        /**
         * Registering the stub under the descriptor lets queryLocalInterface return it when the
         * binder is used inside its own process.
         */
        public InvokerStub() {
            // ⚠️ descriptor 必须一致
            this.attachInterface(
                    this,
                    "com.meta.box.assist.library.callback.IInvoker"
            );
        }

        /**
         * Returns null for a null binder and the stub itself when it lives in this process.
         * Otherwise it returns a new proxy that marshals every call.
         */
        public static IInvoker asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface("com.meta.box.assist.library.callback.IInvoker");
            if (local instanceof IInvoker) return (IInvoker) local;
            return new InvokerProxy(binder);
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(
                int i,
                Parcel parcel,
                Parcel parcel1,
                int i1
        ) throws RemoteException {

            // Codes 1 to 16777215 are the user call range, FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION, and for them the incoming token must match the descriptor
            // before any field is read.
            if (i >= 1 &&
                    i <= 16777215) {

                parcel.enforceInterface(
                        "com.meta.box.assist.library.callback.IInvoker"
                );
            }

            // 1598968902 is IBinder.INTERFACE_TRANSACTION, a descriptor query that is answered
            // with the descriptor string.
            if (i == 1598968902) {

                parcel1.writeString(
                        "com.meta.box.assist.library.callback.IInvoker"
                );

                return true;
            }

            switch (i) {

                case 1: {

                    String action = parcel.readString();

                    int code = parcel.readInt();

                    String msg = parcel.readString();

                    Bundle data;

                    // A nonzero int means a Bundle follows and zero means the caller sent null,
                    // matching the flag the proxy writes.
                    if (parcel.readInt() != 0) {

                        data = Bundle
                                .CREATOR
                                .createFromParcel(parcel);

                    } else {

                        data = null;
                    }

                    this.onInvoke(
                            action,
                            code,
                            msg,
                            data
                    );

                    // Writing no exception lets the caller's readException return normally.
                    parcel1.writeNoException();

                    return true;
                }

                default:

                    // Other codes fall to Binder.onTransact, which returns false for codes it does
                    // not know.
                    return super.onTransact(
                            i,
                            parcel,
                            parcel1,
                            i1
                    );
            }
        }

        /**
         * Proxy
         */
        public static final class InvokerProxy
                implements IInvoker {

            public final IBinder remote;

            public InvokerProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onInvoke(
                    String action,
                    int code,
                    String msg,
                    Bundle data
            ) throws RemoteException {

                Parcel _data =
                        Parcel.obtain();

                Parcel _reply =
                        Parcel.obtain();

                try {

                    _data.writeInterfaceToken(
                            "com.meta.box.assist.library.callback.IInvoker"
                    );

                    _data.writeString(action);

                    _data.writeInt(code);

                    _data.writeString(msg);

                    // The 1 or 0 flag before the Bundle lets null pass through, and the stub reads
                    // it back in the same position.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Transaction 1 with flags 0 waits for the stub to reply.
                    this.remote.transact(
                            1,
                            _data,
                            _reply,
                            0
                    );

                    _reply.readException();

                } finally {

                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
