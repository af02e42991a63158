/*
 * Hands out a per-thread Random kept in an IndexedThreadLocal, cast from whatever that holder
 * returns.
 */
package app.util.random

import app.util.threads.IndexedThreadLocal
import java.util.Random

class ThreadLocalRandomSource : RandomSource() {
    @JvmField
    val randomHolder = IndexedThreadLocal(2)

    override val random: Random
        get() {
            return this.randomHolder.get() as Random
        }
}
