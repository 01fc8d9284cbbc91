/*
 * Builds a Handler on a given Looper whose messages are asynchronous where possible: API 28 and up
 * use Handler.createAsync found by reflection, older versions use the three-argument constructor
 * with async set to true, and a plain Handler is used if that constructor is absent. The init
 * block wraps a main-looper handler in MainHandler and discards any failure.
 */
package app.assist.thread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object MainHandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        val mainHandler = runCatching {
            MainHandler(createMainHandler(Looper.getMainLooper()))
        }.getOrNull()
    }

    fun createMainHandler(looper: Looper): Handler {
        return if (Build.VERSION.SDK_INT >= 28) {
            val createAsync = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            // The null receiver works because createAsync is static.
            createAsync.invoke(null, looper) as Handler
        } else {
            // async Handler through the hidden constructor, plain Handler if it is missing
            try {
                val constructor: Constructor<Handler> =
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                // A null callback means messages go to handleMessage, and true marks them
                // asynchronous.
                constructor.newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                Handler(looper)
            }
        }
    }
}
