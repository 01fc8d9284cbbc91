package analytics.core

/** The kind of process the SDK runs in; crash reports name their type from it. */
enum class ProcessType { MAIN, ROOT, BRIDGE, GAME, INIT, OTHER }
