/*
 * Handles the picked APK Uri. A null Uri shows a toast and stops. Otherwise LoadApkCoroutine runs
 * on the IO dispatcher in the fragment's lifecycleScope, so it is cancelled once that lifecycle is
 * destroyed.
 */
package devenv

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import app.util2.ToastUtils
import com.meta.box.assist.ui.developer.DeveloperEnvFragment
import com.meta.box.assist.ui.developer.DeveloperEnvFragment.LoadApkCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.net.Logger

class SdcardApkResultCallback(val fragment: DeveloperEnvFragment) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(uri: Uri?) {
        Logger.d("loadSdcardApk, uri:" + uri)
        if (uri == null) {
            ToastUtils.showToast(fragment.requireContext(), "没有选择apk")
            return
        }

        fragment.lifecycleScope.launch(Dispatchers.IO, block = LoadApkCoroutine(fragment, uri))
    }
}
