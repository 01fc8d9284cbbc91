/*
 * Holds a shared instance whose lazily resolved IntermodalInteractor fetches game tokens, and
 * provides broadcastLogin, which sends the current account data as a login response. The
 * interactor is looked up from Koin's global context on the first access of serviceLazy, so Koin
 * must be started before the first token request.
 */
package lorvorio

import android.content.Context
import android.content.Intent
import app.download.IntermodalInteractor
import app.host.provider.HostDataProvider
import timber.log.Timber
import org.koin.core.context.GlobalContext

class SessionBroadcaster() {
    val serviceLazy: Lazy<IntermodalInteractor> =
        lazy(ServiceLocator)

    companion object {
        var instance: SessionBroadcaster ?= null

        fun broadcastLogin(context: Context?, action: String, gameToken: String?) {

            val nickname = HostDataProvider.getAccountData().nickname
            val avatar = HostDataProvider.getAccountData().avatar
            // The account is read again from HostDataProvider on each call, and extra_api_mode is
            // always "token" even when gameToken is null.
            val intent = Intent(action)
            val uuid = HostDataProvider.getAccountData().uuid
            val sessionId = HostDataProvider.getAccountData().sessionId
            Timber.d("login response，$action uid=$uuid,nickName:=$nickname,avatar=$avatar")
            intent.putExtra("extra_cpuid", uuid)
            intent.putExtra("extra_cpsid", sessionId)
            intent.putExtra("extra_username", nickname)
            intent.putExtra("extra_usericon", avatar)
            intent.putExtra("extra_user_guest", HostDataProvider.getAccountData().isGuest)
            intent.putExtra("extra_api_mode", "token")
            intent.putExtra("extra_game_token", gameToken)

            // Delivery is limited to the caller's own package, and with a null context nothing is
            // sent.
            intent.setPackage(context?.packageName)
            context?.sendBroadcast(intent)
        }
    }

    private object ServiceLocator : Function0<IntermodalInteractor> {
        override fun invoke(): IntermodalInteractor {
            val koin = GlobalContext.get()
            return koin.get<IntermodalInteractor>()
        }
    }
}
