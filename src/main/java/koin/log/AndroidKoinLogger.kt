/*
 * Sends Koin log messages at or above the logger's level, DEBUG here, to Logcat with the tag
 * "[Koin]", and writes any level besides DEBUG, INFO and ERROR as an error.
 */
package koin.log

import android.util.Log
import org.koin.core.logger.Level
import org.koin.core.logger.Logger

class AndroidKoinLogger : Logger(Level.DEBUG) {
    override fun log(level : Level, msg : String) {
        if (this.level <= level) {
            when (level) {
                Level.DEBUG -> {
                    Log.d("[Koin]", msg)
                }

                Level.INFO -> {
                    Log.i("[Koin]", msg)
                }

                Level.ERROR -> {
                    Log.e("[Koin]", msg)
                }

                else -> {
                    Log.e("[Koin]", msg)
                }
            }
        }
    }
}
