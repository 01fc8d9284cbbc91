/*
 * Base for suspend lambdas taking three arguments. Arity is fixed at 3, and toString renders a
 * lambda without a completion and a continuation otherwise.
 */
package coroutine

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

internal abstract class ThreeArgLambda(
    completion: Continuation<Any?>?
) : RestrictedContinuation(completion),
    FunctionBase<Any?> {
    final override val arity: Int
        get() = 3

    final override fun toString(): String =
        if (completion == null)
            Reflection.renderLambdaToString(this) // this is lambda
        else
            super.toString() // this is continuation
}
