/*
 * Base activity that creates a BindingOwner before setting the subclass's binding as content and
 * clears it after onDestroy. It also relays each new intent to the observers registered on
 * eventBus.
 */
package app.ui.diff

import android.content.Intent
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.viewbinding.ViewBinding
import app.observer.ObserverRegistry
import com.meta.box.assist.util.property.BindingOwner
import com.meta.box.assist.util.property.ViewBindingSource

/**
 * ViewBinding Activity 层级结构
 */
abstract class BaseViewBindingActivity : AppCompatActivity(), ViewBindingSource {

    /**
     * Created on first use; observers are functions run with the Intent as receiver.
     */
    val eventBus by lazy {
        ObserverRegistry<Intent.() -> Unit>()
    }

    final override fun getBindingOwner(): BindingOwner =
        lifecycleHolder ?: error("view not create or destory".toString())

    var lifecycleHolder: BindingOwner? = null

    abstract fun createViewBinding(): ViewBinding

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before createViewBinding, so getBindingOwner works while the binding is built.
        lifecycleHolder = BindingOwner()
        setContentView(createViewBinding().root)
    }

    final override fun onStart() {
        super.onStart()
    }

    final override fun onRestart() {
        super.onRestart()
    }

    final override fun onResume() {
        super.onResume()
    }

    final override fun onStop() {
        super.onStop()
    }

    final override fun onNewIntent(intent: Intent) {
        // Observers see the intent before the superclass handles it.
        eventBus.dispatch {
            it.invoke(intent)
        }
        super.onNewIntent(intent)
    }

    @CallSuper
    final override fun onDestroy() {
        super.onDestroy()
        // Sent after super.onDestroy; the owner is then dropped, so getBindingOwner throws from
        // here on.
        lifecycleHolder?.lifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        lifecycleHolder = null
    }
}
