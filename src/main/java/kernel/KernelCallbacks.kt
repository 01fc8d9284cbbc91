package kernel

/** The app's callbacks handed to the engine plugin through AppInfo.callbacks; the engine calls none yet. */
class KernelCallbacks
