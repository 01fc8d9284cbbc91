/*
 * Groups a class reference with a ViewModelStore and a SavedStateRegistryOwner.
 */
package app.state

import android.os.Bundle
import androidx.lifecycle.ViewModelStore
import androidx.savedstate.SavedStateRegistryOwner
import kotlin.reflect.KClass
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class StateHolder<T : Any>(
    source: KClass<*>,
    val owner: ViewModelStore,
    val savedStateScope: SavedStateRegistryOwner
) {
    /**
     * Only the KClass is checked at runtime; T is erased and unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    val source: KClass<T> = source as KClass<T>
    /**
     * No constructor parameter sets this field, so it is always null, and the same holds for the
     * two suppliers below.
     */
    val store: Qualifier? = null
    val bundleState: Function0<Bundle>? = null
    val pageState: Function0<ParametersHolder>? = null
}
