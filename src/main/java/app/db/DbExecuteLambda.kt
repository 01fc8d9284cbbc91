/*
 * Wraps a block as a function of Handler2 that passes it to execute.
 */
package app.db

import app.value.ValueHolder
import app.value.ValueRequest

class DbExecuteLambda(val block: (ValueRequest) -> ValueHolder<Any>) :
    Function1<Handler2, ValueHolder<Any>> {
    override fun invoke(handler: Handler2): ValueHolder<Any> =
        handler.execute(block)
}
