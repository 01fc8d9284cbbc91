// Stand-in for the crash library's settings (a modified xCrash XCrash): installed flag, app id and
// native library directory.
package g4;

public final class j_2 {
    public static boolean a;
    public static String b;
    public static String d;
}
