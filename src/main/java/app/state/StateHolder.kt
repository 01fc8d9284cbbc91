package app.state

import android.os.Bundle
import androidx.lifecycle.m0
import kotlin.jvm.internal.d_2

class StateHolder<T>(
    source: d_2,
    val owner: m0,
    val savedStateScope: a1.c_2
) {
    /**
     * Only the k7.c_2 class is checked at runtime; T is erased and unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    val source: k7.c_2<T> = source as k7.c_2<T>
    val store: x8.a_2? = null
    val bundleState: Function0<Bundle>? = null
    val pageState: Function0<w8.a_2>? = null
}
