// Stand-in for Tencent Bugly's crash reporting SDK (com.tencent.bugly.crashreport.CrashReport):
// the callback type a crash handler extends to attach extra data to a crash report.
package com.tencent.bugly.crashreport;

import java.util.Map;

public class CrashReport {
    public static class CrashHandleCallback {
        /** Extra key-values for the report of this crash; none by default. */
        public Map<String, String> onCrashHandleStart(int type, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        /** Extra bytes for the report of this crash; none by default. */
        public byte[] onCrashHandleStart2GetExtraDatas(int type, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }
}
