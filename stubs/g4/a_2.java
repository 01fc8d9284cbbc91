// Stand-in for the crash library's lifecycle callbacks (a modified xCrash ActivityMonitor hook):
// keeps the activity list of b_2 current.
package g4;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class a_2 implements Application.ActivityLifecycleCallbacks {
    @Override public void onActivityCreated(Activity activity, Bundle state) { if (b_2.c.a != null) b_2.c.a.addFirst(activity); }
    @Override public void onActivityDestroyed(Activity activity) { if (b_2.c.a != null) b_2.c.a.remove(activity); }
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
