package app.assist.bridge

/** Built lazily by BridgeHost; the host calls back into nothing on it yet. */
class HostCallback
