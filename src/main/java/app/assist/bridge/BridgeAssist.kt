/*
 * Binds to a helper service in another package and retries until the connection callback marks it
 * bound. checkBind launches on an IO scope and holds lock, so concurrent calls run their retry
 * loops one after another. After the given delay it calls bindService on the main dispatcher up to
 * ten times. bindService proceeds only when HostAssist.checked is true, the app's own package name
 * matches and HostValidator.verifySignature accepts the target, and then it starts and binds the
 * service. isServiceBound, written by serviceConnection, is what ends the loop.
 */
package app.assist.bridge

import app.net.Logger
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import assist.provider.HostAssist
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BridgeAssist(private val appContext: Application, private val mmkvStore: MMKV) {
    init {
        kotlinx.coroutines.Job(null)
    }
    private val store by lazy { MmkvStore(mmkvStore) }

    private val ioScope by lazy { CoroutineScope(Dispatchers.IO) }
    private val secondaryLock by lazy { Mutex(false) }
    private val lock by lazy { Mutex(false) }

    private val serviceConnection =
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                isServiceBound = true

                Logger.debug("BridgeAssist onServiceConnected ")
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                isServiceBound = false
                Logger.debug("BridgeAssist onServiceDisconnected ")
            }
        }
    private val bridge by lazy { BridgeBinder(this) }
    /**
     * timeout only delays the first attempt. Example: checkBind(1000), with every check in
     * bindService failing, waits 1000 ms and then makes ten attempts 200 ms apart, about 3 s in
     * all.
     */
    fun checkBind(timeout: Long) {
        ioScope.launch {
            lock.withLock {
                delay(timeout)
                // retry binding up to 10 times until the service is connected
                var retryCount = 0
                while (!isServiceBound && retryCount < 10) {
                    withContext(Dispatchers.Main) {
                        bindService()
                    }
                    delay(200L)
                    retryCount += 1
                }
            }
        }
    }

    private suspend fun bindService() {
        if (!HostAssist.checked) {
            Logger.info("bindClient not support call without host")
        } else {
            val context = appContext
            if ("com.meta.box" != context.packageName ||
                !HostValidator.verifySignature(context, "com.meta.box.assist64")
            ) {
                Logger.info("bindClient call host signature check error")
            } else {
                // Any exception from startService or bindService is logged and counts as a failed
                // bind, so the loop simply tries again.
                runCatching {
                    val serviceIntent =
                        Intent().apply {
                            setClassName("com.meta.box.assist64", "com.meta.box.assist.function.bridge.AssistService")
                        }
                    context.startService(serviceIntent)
                    // Flag 1 is BIND_AUTO_CREATE. A true result only means the request was
                    // accepted; isServiceBound changes later, in onServiceConnected.
                    context.bindService(serviceIntent, serviceConnection, 1).apply {
                        Logger.info("AssistService bind result:$this")
                    }
                }.onFailure {
                    Logger.error(it, "AssistService bind error")
                }.getOrElse { false }.let { isBindsuc ->
                    if (isBindsuc) {
                        // This gives the connection callback time to arrive before the loop checks
                        // isServiceBound again.
                        delay(500L)
                    }
                }
            }
        }
    }

    var isServiceBound: Boolean = false
}
