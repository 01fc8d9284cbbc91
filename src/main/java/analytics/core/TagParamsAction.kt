package analytics.core

import com.meta.pandora.data.entity.Params

/**
 * Wraps an optional params action and stamps the tag after it.
 */
class TagParamsAction(val tag: String, private val action: ((Params) -> Unit)?) : (Params) -> Unit {
    override fun invoke(params: Params) {
        action?.invoke(params)
        // Put after the action, so the tag overrides any PandoraBiz value the action set.
        params.put("PandoraBiz", tag)
    }
}
