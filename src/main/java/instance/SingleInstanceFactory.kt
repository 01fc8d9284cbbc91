/*
 * Instance factory that creates its bean on first request and returns that cached bean on every
 * later get.
 */
package instance

import definition.BeanDefinition
import resolve.InstanceContext

class SingleInstanceFactory<T>(beanDefinition: BeanDefinition<T>) : InstanceFactory<T>(beanDefinition) {
    /**
     * Stays null until the first get, then holds the cached bean.
     */
    var instance: T? = null

    public override fun create(context: InstanceContext): T {
        return instance ?: super.create(context)
    }

    override fun get(context: InstanceContext): T {
        // The lock keeps concurrent first calls from creating two instances.
        synchronized(this) {
            if (this.instance == null) this.instance = create(context)
        }
        return instance ?: throw IllegalStateException("Single instance created couldn't return value")
    }
}
