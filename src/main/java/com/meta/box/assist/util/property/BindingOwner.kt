package com.meta.box.assist.util.property

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** The lifecycle of one view binding: from view creation until its owner sends ON_DESTROY. */
class BindingOwner : LifecycleOwner {
    val lifecycleRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = lifecycleRegistry
}
