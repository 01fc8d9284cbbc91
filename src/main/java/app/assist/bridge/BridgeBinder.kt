/*
 * A plain Binder that carries a BridgeAssist for whoever holds it.
 */
package app.assist.bridge

import android.os.Binder

class BridgeBinder(val bridge: BridgeAssist) : Binder()
