package app.startup

/** What this start of the app is: recorded in Startup.startupStates. */
enum class StartupEvent {
    Open, FirstOpen, UpdateFirstOpen, AbiChangedFirstOpen, ERROR
}
