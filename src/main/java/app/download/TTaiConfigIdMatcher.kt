/*
 * Predicate that accepts a config exactly when its id equals the given id.
 */
package app.download

import com.meta.box.assist.data.model.TTaiConfig

class TTaiConfigIdMatcher(private val id: Int) : (TTaiConfig) -> Boolean {
    override fun invoke(taiConfig: TTaiConfig): Boolean {
        return taiConfig.id == id
    }
}
