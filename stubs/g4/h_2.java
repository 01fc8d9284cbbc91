// Stand-in for the crash library's Java crash handler (a modified xCrash JavaCrashHandler): becomes
// the default uncaught-exception handler, tells the callback, then hands the crash on.
package g4;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class h_2 implements Thread.UncaughtExceptionHandler {
    public static final h_2 i = new h_2();

    private Thread.UncaughtExceptionHandler previous;
    private boolean rethrow;
    private g_2 callback;
    private String processName;

    public void b(int pid, String processName, String appId, String appVersion, boolean rethrow, g_2 callback) {
        this.processName = processName;
        this.rethrow = rethrow;
        this.callback = callback;
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter stack = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stack));
            String message = String.valueOf(throwable);
            StackTraceElement[] frames = throwable.getStackTrace();
            // The same kind of crash at the same place gets the same key.
            String key = throwable.getClass().getName() + "@" + (frames.length > 0 ? frames[0] : "") + "@" + processName;
            if (callback != null) callback.a(message, stack.toString(), key);
        } catch (Throwable ignored) {
        }
        if (rethrow && previous != null) previous.uncaughtException(thread, throwable);
    }
}
