/*
 * Reads a JSON object from the zip entry assets/api/i8e that maps class names to lists of method
 * names, and schedules each listed static method that carries @Initialize. The work happens in the
 * constructor, so creating an instance is what triggers registration. Each method is passed
 * through runForProcess with the annotation's process, and the thread it runs on depends on its
 * async flag and on the calling thread.
 */
package plugin

import android.os.Looper
import tasks.BaseInitTask
import com.meta.p4n.tags.Initialize
import app.net.Logger
import org.json.JSONObject
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.zip.ZipFile

/**
 * 负责解析assets目录下的注解 i8e
 */
class InitAnnotationLoader(file: ZipFile) : BaseInitTask() {
    init {
        file.getInputStream(file.getEntry("assets/api/i8e")).use {
            // Any failure while reading or parsing, including a rethrow in strict mode, is printed
            // here. It ends registration of the remaining entries without failing construction.
            kotlin.runCatching {
                val str = it.readText(false)
                val jsonObject = JSONObject(str)
                registerInitMethods(jsonObject)
            }.onFailure { it.printStackTrace() }
        }
    }

    /**
     * 注册需要执行的方法
     */
    fun registerInitMethods(jsonObject: JSONObject) {
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val className = keys.next()
            val jsonArray = jsonObject.getJSONArray(className)
            Logger.info("%s", jsonArray)
            for (index in 0 until jsonArray.length()) {
                val methodName = jsonArray.getString(index)
                val clazz = Class.forName(className)
                // Only no-argument methods are found, because getDeclaredMethod is called with the
                // name alone; outside strict mode a missing method is skipped.
                val method = try {
                    clazz.getDeclaredMethod(methodName)
                } catch (e: Throwable) {
                    if (AppInfo.strictMode) {
                        throw e
                    }
                    e.printStackTrace()
                    continue
                }
                val initTag = method.getAnnotation(Initialize::class.java)
                val isStatic = Modifier.isStatic(method.modifiers)
                if (initTag != null && isStatic) {
                    method.isAccessible = true
                    runForProcess(initTag.process) {
                        if (initTag.async) {
                            val runnable = MethodInvokeAction(this, method)
                            Logger.info("async:%s %s", clazz, method.name)
                            // Async methods go to execAsync only when called from the main thread;
                            // from any other thread they run inline.
                            if (Looper.getMainLooper() == Looper.myLooper()) {
                                execAsync(runnable)
                            } else {
                                invokeMethod(this, method)
                            }
                        } else {
                            Logger.info("sync: %s %s", clazz, method.name)
                            // Sync methods run inline on the main thread and are posted to the
                            // main handler from any other thread.
                            if (Looper.getMainLooper() == Looper.myLooper()) {
                                invokeMethod(this, method)
                            } else {
                                AppInfo.mainHandler.post { invokeMethod(this, method) }
                            }
                        }
                    }
                }
            }
        }
    }


    companion object {
        @JvmStatic
        fun invokeMethod(loader: InitAnnotationLoader, m: Method) {
            kotlin.runCatching {
                m.invoke(null)
            }.onFailure {
                it.printStackTrace()
            }
        }
    }
}
