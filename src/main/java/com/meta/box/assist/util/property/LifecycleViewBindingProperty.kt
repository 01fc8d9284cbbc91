package com.meta.box.assist.util.property

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A view binding made on first read and dropped when the source's BindingOwner is destroyed. */
class LifecycleViewBindingProperty<T : ViewBinding>(private val factory: () -> T) : ReadOnlyProperty<ViewBindingSource, T> {
    private var binding: T? = null

    override fun getValue(thisRef: ViewBindingSource, property: KProperty<*>): T {
        binding?.let { return it }
        val created = factory()
        binding = created
        thisRef.bindingOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) binding = null
        })
        return created
    }
}
