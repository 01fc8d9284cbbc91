/*
 * Creates a ViewModel by running the initializer whose clazz equals the requested class, passing
 * it the creation extras. The overload without extras always throws.
 */
package viewmodelfactory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerViewModelFactory(
     vararg val initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        throw UnsupportedOperationException(
            "Factory.create(String) is unsupported.  This Factory requires " +
                    "`CreationExtras` to be passed into `create` method."
        )
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: MutableCreationExtras
    ): T {
        var viewModel: T? = null
        // Every matching initializer runs; with duplicates for one class, the last one's result
        // wins.
        initializers.forEach { clazz ->
            if (clazz.clazz == modelClass) {
                 val any = clazz.initializer.invoke(extras)
                viewModel = any as? T
            }
        }
        // No match, or a null result, falls through to the exception below.
        viewModel?.let {
            return it
        }

        throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
