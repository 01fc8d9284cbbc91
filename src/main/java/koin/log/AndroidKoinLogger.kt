package koin.log

import android.util.Log
import u8.b_2
import u8.c_2

/**
 * Levels other than DEBUG and INFO, including ERROR, all go to Log.e under the same tag.
 */
class AndroidKoinLogger : c_2(b_2.DEBUG) {
    override fun f(msg : String, level : b_2) {
        if (this.a <= level) {
            when (level) {
                b_2.DEBUG -> {
                    Log.d("[Koin]", msg)
                }

                b_2.INFO -> {
                    Log.i("[Koin]", msg)
                }

                b_2.ERROR -> {
                    Log.e("[Koin]", msg)
                }

                else -> {
                    Log.e("[Koin]", msg)
                }
            }
        }
    }
}
