/*
 * Reports play time to the server and, once the returned flow emits a success, saves the
 * lifecycle's total under a key named by game package in the analytics store.
 */
package activity

import app.di.DeviceInfo
import assist.provider.HostAssist
import com.meta.box.assist.data.base.DataResult
import kotlinx.coroutines.flow.FlowCollector

private class UpdateGameTimeCollector(
    private val gameTimeLifecycle: GameTimeLifecycle,
) : FlowCollector<DataResult<Any?>> {
    override suspend fun emit(value: DataResult<Any?>) {
        // Failed results are ignored, so the stored value keeps the last successful total.
        if (value.isSuccess()) {
            gameTimeLifecycle.kvStore.getAnalyticKV().mmkv.putLong(
                "kv_single_game_time_${gameTimeLifecycle.gamePackage}",
                gameTimeLifecycle.totalPlayTime
            )
        }
    }
}

internal suspend fun GameTimeLifecycle.updateGameTimeCoroutine(totalPlayTime: Long) {
    apiService.updateGamePlaytime(
        DeviceInfo.uuid(),
        gameId.toString(),
        totalPlayTime / 1000,
        gamePackage,
        DeviceInfo.channelId(),
        HostAssist.hostVersionCode
    ).collect(UpdateGameTimeCollector(this))
}
