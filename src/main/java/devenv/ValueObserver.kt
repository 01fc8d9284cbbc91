/*
 * An observer that passes every received value to function. kind selects one of two private paths,
 * and both forward the value unchanged.
 */
package devenv

import androidx.lifecycle.Observer

class ValueObserver(val kind: Int, val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> onChanged_knowledge(value)
            else -> onChanged_context(value)
        }
    }

    private fun onChanged_context(value: Any?) {
        function.invoke(value)
    }
    private fun onChanged_knowledge(value: Any?) {
        function.invoke(value)
    }

}
