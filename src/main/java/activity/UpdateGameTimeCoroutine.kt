package activity

import com.meta.box.assist.data.base.DataResult
import kotlinx.coroutines.flow.FlowCollector

private class UpdateGameTimeCollector(
    private val gameTimeLifecycle: GameTimeLifecycle,
) : FlowCollector<DataResult<Any?>> {
    override suspend fun emit(value: DataResult<Any?>) {
        if (value.isSuccess()) {
            gameTimeLifecycle.kvStore.analyticKV.mmkv.putLong(
                "kv_single_game_time_${gameTimeLifecycle.gamePackage}",
                gameTimeLifecycle.totalPlayTime
            )
        }
    }
}

internal suspend fun GameTimeLifecycle.updateGameTimeCoroutine(totalPlayTime: Long) {
    apiService.updateGameTime(
        uuid = packageInfo.uuid,
        gameId = gameId.toString(),
        gameTime = totalPlayTime / 1000,
        packageName = gamePackage,
        channelId = packageInfo.channelId,
        hostVersionCode = packageInfo.hostVersionCode
    ).collect(UpdateGameTimeCollector(this))
}
