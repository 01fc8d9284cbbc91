package app.runtime

import android.app.Application
import android.os.Build
import android.webkit.WebView
import activity.ActivityLifecycleBase
import app.util2.WebViewDataDirFixer

/**
 * Before the game's application is created, gives this process its own WebView data directory.
 */
class WebViewSetup : ActivityLifecycleBase() {
    override fun onBeforeApplicationCreated(application: Application) {
        WebViewDataDirFixer.fixDataDir(application, gamePackage, processName) { suffix ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) WebView.setDataDirectorySuffix(suffix)
        }
    }
}
