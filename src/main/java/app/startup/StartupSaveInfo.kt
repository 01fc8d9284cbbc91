/*
 * Writes the startup's build time, version and ABI as empty marker files under d_meta_startup_info
 * in the app's files directory, replacing any earlier set. Startup.parseVersionInfo reads the
 * vnvc- marker back from these names. Nothing is written when Open is the only recorded startup
 * event.
 */
package app.startup

import app.net.Logger
import java.io.File

internal class StartupSaveInfo internal constructor(private val startup: Startup) {

    fun saveInfo() {


        Logger.tag("MetaStartup")
                .log("saveInfo")

        // An empty startupStates does not return here, because it does not contain Open, so the
        // markers are rewritten.
        if (startup.startupStates.size <= 1
            && startup.startupStates.contains(StartupEvent.Open)
        ) {
            Logger.tag("MetaStartup")
                    .log("saveInfo no changed %s", startup.startupStates)
            return
        }

        // Any failure is swallowed, and marker files created before the failure stay on disk.
        kotlin.runCatching {

            val file = File(startup.application.filesDir, "d_meta_startup_info")

            if (file.exists()) {
                // Clearing the directory first removes the old build's markers, so each prefix has
                // one file and the version lookup finds the current values.
                file.deleteRecursively()
            }

            file.mkdirs()


            // the info is kept in the names of empty marker files

            // build time
            File(file, "bt-" + startup.buildTime).createNewFile()

            // version
            File(file, "vnvc-" + startup.versionName + "#####" + startup.versionCode).createNewFile()

            // build abi
            File(file, "ba-" + startup.buildAbi).createNewFile()
        }

    }
}
