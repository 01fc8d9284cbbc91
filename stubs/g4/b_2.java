// Stand-in for the crash library's activity monitor (a modified xCrash ActivityMonitor): the live
// activities, finished when the app crashes.
package g4;

import android.app.Activity;
import java.util.LinkedList;

public final class b_2 {
    public static final b_2 c = new b_2();

    public LinkedList<Activity> a;
}
