/*
 * Runs intermodal login requests and ad-pass checks on its own IO scope. getGameToken passes its
 * work to GameTokenRequest. fetchAdFreeStatus saves whether the user is ad-free and uses
 * currentUuid both to record the last account fetched and to mark a fetch in progress.
 */
package app.download

import android.app.Application
import app.kvstore.KvStores
import app.repository.AssistRepository
import com.meta.box.assist.data.base.DataResult
import com.meta.box.assist.data.model.UserAdPassInfo
import com.meta.box.assist.library.model.AccountData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class IntermodalInteractor(
    metaApp: Application,
    val metaKV: KvStores,
    val metaRepository: AssistRepository
) {
    val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Holds the uuid of the last successful fetch, or the marker "loading" while a fetch runs.
     */
    var currentUuid: String? = ""

    /**
     * The game token for intermodal login (MetaIntentReceiver); GameTokenRequest does the work.
     */
    fun getGameToken(refreshToken: Boolean, gameId: String?, callback: (DataResult<String>) -> Unit) {
        scope.launch { GameTokenRequest(refreshToken, this@IntermodalInteractor, gameId, callback).run() }
    }

    /**
     * 查询用户广告通行证状态
     */
    fun fetchAdFreeStatus(data: AccountData) {
        // An account that has already been fetched is skipped.
        if (data.uuid == currentUuid) return
        // While a fetch is running, this waits five seconds and checks again instead of starting a
        // second fetch.
        if (currentUuid == "loading") {
            scope.launch {
                delay(5000L)
                fetchAdFreeStatus(data)
            }
            return
        }

        scope.launch {
            currentUuid = "loading"
            metaRepository.getUserAdPassInfo().collect { result ->
                if (result.isSuccess()) {
                    val pass: UserAdPassInfo? = result.data
                    // A missing pass or a pass of type 0 counts as unlimited ad-free.
                    val isUnlimitedAdFree: Boolean = (pass?.type ?: 0) == 0
                    metaKV.idStore.isUnlimitedAdFree = isUnlimitedAdFree
                    currentUuid = data.uuid
                    Timber.d("fetchAdFreeStatus isUnlimitedAdFree:" + isUnlimitedAdFree)
                } else {
                    // The cleared marker lets a later call for this account fetch again.
                    currentUuid = ""
                }
            }
        }
    }
}
