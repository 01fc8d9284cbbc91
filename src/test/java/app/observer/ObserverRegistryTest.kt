/*
 * Checks that ObserverRegistry delivers a dispatch made from a worker thread on the main looper,
 * and that after its LifecycleOwner is destroyed an observer gets nothing more.
 */
package app.observer

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The download listener bus: events from a worker reach the observers on the main thread, until their owner is destroyed. */
@RunWith(RobolectricTestRunner::class)
class ObserverRegistryTest {
    @Test
    fun dispatchesOnMainThreadUntilOwnerDestroyed() {
        val bus = ObserverRegistry<(String) -> Unit>()
        val seen = mutableListOf<String>()
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        owner.registry.currentState = Lifecycle.State.RESUMED
        // Each entry records the event and whether it ran on the main looper, so a delivery on the
        // main thread reads "atrue".
        bus.observe(owner) { seen += it + (Looper.myLooper() == Looper.getMainLooper()) }

        // The worker is joined before the looper is idled, so the posted dispatch is already
        // queued when idle runs it.
        Thread { bus.dispatchOnMainThread { it("a") } }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        owner.registry.currentState = Lifecycle.State.DESTROYED
        // The owner is destroyed before this dispatch, so "b" never reaches the observer.
        bus.dispatch { it("b") }

        assertEquals(listOf("atrue"), seen)
    }
}
