package app.assist.bridge

import android.os.Binder

/** The binder BridgeAssist keeps for its bridge; nothing transacts on it yet. */
class BridgeBinder(val bridge: BridgeAssist) : Binder()
