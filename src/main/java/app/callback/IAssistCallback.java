/*
 * Binder interface for a single callback carrying a string and an int code.
 */
package app.callback;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 助手回调接口
 *
 */
public interface IAssistCallback extends IInterface {

    void onCallback(String str, int defaultCode) throws RemoteException;

}
