/*
 * createRandom returns the calling thread's ThreadLocalRandom, so each thread gets its own
 * generator instead of one shared instance.
 */
package app.random2

import app.random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomSource() {
    override fun createRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
