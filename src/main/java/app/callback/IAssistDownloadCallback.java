/*
 * Binder interface for download events, namely start, progress, speed, pause, cancel, failure and
 * completion, each reported with a task id. DownloadCallbackStub is the Binder base that
 * implementations extend. Its nested DownloadCallbackProxy is what a caller holding a remote
 * IBinder uses: every proxy method writes the interface token and its arguments into a Parcel,
 * sends it synchronously with a fixed transaction code, and rethrows any exception the remote side
 * reported. The receiving side has to read the same codes and the same field order the proxy
 * writes.
 */
package app.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 助手下载回调接口
 */
public interface IAssistDownloadCallback extends IInterface {

    void onProgress(
            long taskId,
            String fileName,
            int code,
            long size,
            String msg,
            String speed
    ) throws RemoteException;

    void onStarted(long taskId, String path) throws RemoteException;

    void onCompleted(long taskId,
                     String path
    ) throws RemoteException;

    void onFailed(long taskId,
                  String msg,
                  String path,
                  int defaultCode
    ) throws RemoteException;

    void onCanceled(int defaultCode,
                    String msg,
                    long taskId
    ) throws RemoteException;

    void onPaused(int defaultCode,
                  String msg,
                  long taskId
    ) throws RemoteException;

    void onSpeed(long size,
                 String path,
                 float
                         speed,
                 int defaultCode
    ) throws RemoteException;

    /**
     * Implementations extend this Binder class and supply every callback method.
     */
    abstract class DownloadCallbackStub extends Binder implements IAssistDownloadCallback {
        public static final int defaultCode = 0;

        /**
         * Wraps an IBinder from another process, and each method maps to one transaction code:
         * onStarted 1, onCompleted 2, onFailed 3, onProgress 4, onCanceled 5, onSpeed 6, onPaused
         * 7.
         */
        public static final class DownloadCallbackProxy implements IAssistDownloadCallback {
            public final IBinder remote;

            public DownloadCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            /**
             * Returns the remote binder rather than this object, so the proxy hands back the same
             * binder it wraps.
             */
            @Override
            public final IBinder asBinder() {
                return this.remote;
            }


            @Override
            public final void onCompleted(long taskId, String DefaultcipherSpec) throws RemoteException {
                // Parcels come from the shared pool and are returned in finally, so a failing
                // transact does not keep them.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The descriptor must match the one the receiving stub enforces, or the remote
                    // side rejects the call with a security exception.
                    _data.writeInterfaceToken("com.meta.box.assist.library.callback.IAssistDownloadCallback");
                    _data.writeLong(taskId);
                    _data.writeString(DefaultcipherSpec);


                    // Flags 0 makes the call synchronous: the thread blocks until the remote side
                    // returns, and readException then rethrows any exception it wrote.
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onFailed(long taskId, String DefaultcipherSpec, String str1, int defaultCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.meta.box.assist.library.callback.IAssistDownloadCallback");
                    // Fields go out in parameter order: task id, DefaultcipherSpec, str1, then the
                    // int code.
                    _data.writeLong(taskId);
                    _data.writeString(DefaultcipherSpec);
                    _data.writeString(str1);
                    _data.writeInt(defaultCode);


                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onProgress(long taskId, String DefaultcipherSpec, int code, long size, String str1, String str2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.meta.box.assist.library.callback.IAssistDownloadCallback");
                    // Order is task id, DefaultcipherSpec, code, size, then the two trailing
                    // strings.
                    _data.writeLong(taskId);
                    _data.writeString(DefaultcipherSpec);
                    _data.writeInt(code);
                    _data.writeLong(size);
                    _data.writeString(str1);
                    _data.writeString(str2);


                    remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onCanceled(int defaultCode, String DefaultcipherSpec, long str1) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.meta.box.assist.library.callback.IAssistDownloadCallback");
                    // The wire order differs from the parameter order: the long str1 goes first,
                    // then the string, and defaultCode comes last.
                    _data.writeLong(str1);
                    _data.writeString(DefaultcipherSpec);

                    _data.writeInt(defaultCode);

                    remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onPaused(int defaultCode, String DefaultcipherSpec, long str1) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.meta.box.assist.library.callback.IAssistDownloadCallback");
                    // Same layout as onCanceled (long, string, int) but sent as transaction 7.
                    _data.writeLong(str1);
                    _data.writeString(DefaultcipherSpec);
                    _data.writeInt(defaultCode);

                    remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onSpeed(long taskId, String DefaultcipherSpec, float speed, int defaultCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.meta.box.assist.library.callback.IAssistDownloadCallback");
                    _data.writeLong(taskId);
                    _data.writeString(DefaultcipherSpec);
                    // Here defaultCode is written before speed, so the float is the last field
                    // even though it comes earlier in the parameter list.
                    _data.writeInt(defaultCode);

                    _data.writeFloat(speed);

                    remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onStarted(long taskId, String DefaultcipherSpec) throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.meta.box.assist.library.callback.IAssistDownloadCallback");
                    _data.writeLong(taskId);
                    _data.writeString(DefaultcipherSpec);


                    // onStarted and onCompleted share the same two-field layout and differ only in
                    // transaction code, 1 versus 2.
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();


                } finally {

                    _reply.recycle();
                    _data.recycle();

                }

            }
        }
    }
}
