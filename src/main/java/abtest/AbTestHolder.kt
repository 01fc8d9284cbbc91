package abtest

import com.meta.pandora.data.entity.ABTest
import java.util.concurrent.locks.ReentrantLock

/** The A/B tests in force, keyed by parameter name; readers and writers take the lock. */
class AbTestHolder(val abTests: MutableMap<String, ABTest> = HashMap()) {
    val lock = ReentrantLock()

    fun replaceAll(map: Map<String, ABTest>) {
        lock.lock()
        try {
            abTests.clear()
            abTests.putAll(map)
        } finally {
            lock.unlock()
        }
    }
}
