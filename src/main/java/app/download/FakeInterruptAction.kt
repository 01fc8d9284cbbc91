/*
 * Writes the entity's current download progress into its stored game info, then posts a
 * MainThreadNotifier for the entity and its index on the listener bus.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity
import timber.log.Timber

class FakeInterruptAction(
    private val interactor: GameDownloaderInteractor,
    private val entity: MetaAppInfoEntity,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        Timber.d("fakeInterrupt %s", entity.displayName)
        interactor.updateMyGameInfo(entity, interactor.getProgress(entity.packageName))
        interactor.listenerBus
            .dispatch(MainThreadNotifier(entity, index))
    }
}
