/*
 * Maps a TTaiConfig to its value string, used as a deduplication key.
 */
package app.startup2

import com.meta.box.assist.data.model.TTaiConfig

object ConfigValueMapper : (TTaiConfig) -> String {
    override fun invoke(config: TTaiConfig): String = config.value
}
