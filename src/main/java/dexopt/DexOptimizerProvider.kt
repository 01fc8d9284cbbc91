package dexopt

import brilaria.delegate.InstallManagerApi
import brilaria.delegate.MetaDelegates

/** The engine installer's dex2oat side, as CoreUtils reaches it: MetaDelegates.installManagerProvider. */
class DexOptimizerProvider private constructor() {
    fun optimizer(): InstallManagerApi = MetaDelegates.installManagerProvider.value

    companion object {
        @JvmField
        val INSTANCE = DexOptimizerProvider()
    }
}
