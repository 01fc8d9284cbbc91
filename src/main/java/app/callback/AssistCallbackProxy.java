/*
 * Client-side Binder proxy for IAssistCallback: onCallback packs its arguments into a Parcel and
 * sends them over the wrapped IBinder as transaction 1, then waits for the reply.
 */
package app.callback;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AssistCallbackProxy
        implements IAssistCallback {

    public final IBinder remote;

    public AssistCallbackProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void onCallback(
            String str,
            int defaultCode) throws RemoteException {

        Parcel data =
                Parcel.obtain();

        Parcel reply =
                Parcel.obtain();

        try {

            data.writeInterfaceToken(
                    "com.meta.box.assist.library.callback.IAssistCallback"
            );

            data.writeString(str);
            data.writeInt(defaultCode);

            // The parcel carries a null string and a zero int after the two arguments, so the
            // receiving side must read four values in this order.
            data.writeString(null);
            data.writeInt(0);

            remote.transact(
                    1,
                    data,
                    reply,
                    0
            );

            reply.readException();

        } finally {

            // Recycling in finally returns both parcels to the pool even when transact throws.
            reply.recycle();
            data.recycle();

        }
    }

}
