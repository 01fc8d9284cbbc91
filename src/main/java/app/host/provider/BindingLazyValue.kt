/*
 * Builds the lazy initial state flow, seeded with the binding's config path.
 */
package app.host.provider

import kotlinx.coroutines.flow.MutableStateFlow

internal class BindingLazyValue(private val binding: TTaiBinding) : Function0<MutableStateFlow<String>> {
    override fun invoke() = MutableStateFlow(binding.configPath)
}
