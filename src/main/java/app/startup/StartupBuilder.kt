package app.startup

/** Gives the one Startup object that AppStartup fills. */
class StartupBuilder {
    val startup: Startup = Startup()
}
