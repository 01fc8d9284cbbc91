/*
 * Caches a lazily created binding per delegate and clears it on the owner's ON_DESTROY, so the
 * next read after destruction builds a fresh one.
 */
package com.meta.box.assist.util.property

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A binding created on first read and dropped when the source's current BindingOwner is destroyed.
 */
class LifecycleViewBindingProperty<in R : ViewBindingSource, T : ViewBinding>(
    private val create: () -> T
) : ReadOnlyProperty<R, T> {
    private var binding: T? = null

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        binding?.let { return it }
        // The owner is read before create(), so the observer attaches to whichever owner is
        // current when the binding is made.
        val owner = thisRef.bindingOwner
        val created = create()
        binding = created
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) binding = null
        })
        return created
    }
}
