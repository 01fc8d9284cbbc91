/*
 * Holds the operations a web page's script bridge can call. Each one that needs a screen goes
 * through the bound fragment's activity, and quietly does nothing or returns false or an empty
 * string when the fragment or its activity is missing. setFragment can rebind or clear that
 * fragment at any time. Several methods return fixed results without doing any work.
 */
package com.meta.web.js

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import app.host.provider.HostDataProvider
import app.kvstore.KvStores
import app.util2.ToastUtils
import com.meta.box.assist.BuildConfig
import org.koin.core.context.GlobalContext

@Keep
class JsBridgeHelper(
    private var fragment: Fragment?
) {

    private val metaKV: KvStores = GlobalContext.get().get()

    fun close() {
        fragment?.activity?.finish()
    }

    fun getUserUUID(): String {
        return HostDataProvider.getAccountData().uuid
    }

    fun getUserInfo(): Any? {
        return null
    }

    /**
     * Returns true only if startActivity did not throw, for example when no app can handle the
     * URL.
     */
    fun openOuterBrowser(url: String): Boolean {
        fragment?.activity?.let {
            try {
                Intent(Intent.ACTION_VIEW).let { intent ->
                    intent.data = Uri.parse(url)
                    it.startActivity(intent)
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }
        return false
    }

    /**
     * Behaves exactly like openOuterBrowser: a VIEW intent on the parsed URL.
     */
    fun openOuterAppByUrl(url: String): Boolean {
        fragment?.activity?.let {
            try {
                Intent(Intent.ACTION_VIEW).let { intent ->
                    intent.data = Uri.parse(url)
                    it.startActivity(intent)
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }
        return false
    }

    fun copyToClipboard(content: String?) {
        // Null, empty or whitespace-only content is ignored with no toast.
        if (content != null && !content.isBlank()) {
            fragment?.activity?.let {
                val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val cpt = ClipData.newPlainText("CampaignWebLabel", content)
                if (clipboard != null) {
                    clipboard.setPrimaryClip(cpt)
                    // The toast is shown only after the clip has been set.
                    ToastUtils.showToast(it, "内容已复制")
                }
            }
        }
    }

    fun getClipboardContent(): String {
        fragment?.activity?.let { it ->
            val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                val cpd: ClipData? = clipboard.primaryClip
                // An empty clip (itemCount 0) falls through to the empty-string result.
                if ((cpd?.itemCount ?: 0) > 0 && cpd != null) {
                    // Only the first item is read, and an item with no text, such as a URI clip,
                    // also yields "".
                    val text = cpd.getItemAt(0)?.text
                    if (text != null) {
                        return text.toString()
                    }
                }
            }
        }
        return ""
    }

    fun requestPermission(permission: String): Boolean {
        // Always reports success without asking for anything.
        return true
    }

    /**
     * Accepts the argument and does nothing.
     */
    fun share(shareFromWebBean: String) {
    }


    fun playADVideo(
        position: String,
        muted: Boolean,
        fullscreen: Boolean
    ): Boolean {
        // Always reports that no ad was played.
        return false
    }

    fun getFragment(): Fragment? {
        return fragment
    }

    /**
     * Passing null detaches the helper, after which the activity-based methods become no-ops.
     */
    fun setFragment(fragment: Fragment?) {
        this.fragment = fragment
    }

    fun getAppVersionName(): String {
        // Version values are fixed at build time.
        return BuildConfig.META_VERSION_NAME
    }

    fun getAppVersionCode(): Int {
        return BuildConfig.META_VERSION_CODE
    }

    fun getAppPackageName(): String {
        // Returns a fixed package string rather than reading the running context's package name.
        return "com.meta.box.assist64"
    }

    fun getAppChannelName(): String {
        return HostDataProvider.getInstallationData().apkChannelId
    }
}
