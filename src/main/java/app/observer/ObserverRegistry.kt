/*
 * Keeps a duplicate-free list of observers and hands each event to all of them, on the calling
 * thread or on the main thread; observers leave through unregister or, when added with observe,
 * once their owner is destroyed.
 */
package app.observer

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList

/** The observers of one kind of event; the downloads hand each event to every registered observer. */
class ObserverRegistry<T> {
    /**
     * Copy-on-write: each dispatch walks a snapshot, so an observer may unregister during a
     * dispatch without breaking it.
     */
    private val observers = CopyOnWriteArrayList<T>()

    fun register(observer: T) {
        // addIfAbsent keeps an observer from being called twice for one event.
        observers.addIfAbsent(observer)
    }

    fun unregister(observer: T) {
        observers.remove(observer)
    }

    fun add(observer: T) = register(observer)

    fun addCallback(observer: T) = register(observer)

    fun removeCallback(observer: T) = unregister(observer)

    /** Registered until the owner is destroyed. */
    fun observe(owner: LifecycleOwner, observer: T) {
        register(observer)
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                    unregister(observer)
                }
            }
        })
    }

    fun dispatch(action: (T) -> Unit) {
        observers.forEach(action)
    }

    fun dispatchOnMainThread(action: (T) -> Unit) {
        // On the main thread the action runs at once; from any other thread it is posted and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) dispatch(action)
        else Handler(Looper.getMainLooper()).post { dispatch(action) }
    }

    fun post(action: (T) -> Unit) = dispatchOnMainThread(action)
}
