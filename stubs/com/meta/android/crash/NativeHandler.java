// Stand-in for the crash library's native handler (libxcrash through a modified xCrash
// NativeHandler). On the JVM there is no native signal handler to install; it reports the ABI.
package com.meta.android.crash;

import android.content.Context;
import android.os.Build;
import g4.g_2;

public final class NativeHandler {
    public static final NativeHandler i = new NativeHandler();

    /** Native crashes cannot be caught here; returns 0 like the library when it declines to start. */
    public int a(Context context, String appId, String appVersion, String logDir, boolean crashRethrow,
                 boolean dumpAllThreads, int maxThreads, String[] filters, g_2 callback, boolean anr) {
        return 0;
    }

    public static String getABI() {
        return Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown";
    }
}
