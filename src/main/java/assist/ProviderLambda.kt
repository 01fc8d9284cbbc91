package assist

import o7.a0_2
import o7.l0_2

internal object ProviderLambda : () -> Any {
    /**
     * Computed anew on every call; nothing is cached.
     */
    override fun invoke(): Any = a0_2.a(l0_2.b)
}
