/*
 * Returns the preview layout's current move rectangle, typed as Any, on each invoke.
 */
package app.preview

import com.meta.pandora.function.event.preview.PreviewLayout

internal class PreviewLayoutProvider(
    private val layout: PreviewLayout,
) : () -> Any {
    override fun invoke(): Any {
        return layout.currMoveRect
    }
}
