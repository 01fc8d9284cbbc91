/*
 * Supplies its Random by returning whatever a RandomThreadLocal holder gives from get().
 */
package app.random

import java.util.Random

class ThreadLocalRandomProvider : RandomSource() {

    private val randomHolder = RandomThreadLocal()

    override fun getRandom(): Random {
        return randomHolder.get()
    }
}
