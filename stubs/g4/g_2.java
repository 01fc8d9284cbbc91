// Stand-in for the crash library's callback (a modified xCrash ICrashCallback): told the message,
// stack and key of each crash it catches.
package g4;

public interface g_2 {
    void a(String errorMessage, String errorStack, String crashKey);
}
