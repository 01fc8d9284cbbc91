/*
 * Adapts toggle lookup to a (key, default) function, casting PandoraToggle's result to String.
 */
package app.startup2

import toggle.PandoraToggle

object DefaultValueGetter : (String, String) -> String {
    override fun invoke(key: String, def: String): String {
        return PandoraToggle.getToggle(key, def) as String
    }
}
