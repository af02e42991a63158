/*
 * Draws every value from the calling thread's ThreadLocalRandom, fetched anew on each call, so
 * threads never share one generator.
 */
package app.util.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ConcurrentRandomSource : RandomSource() {
    override fun nextLong(from: Long, until: Long): Long {
        // until is exclusive and must be greater than from, or ThreadLocalRandom throws.
        return ThreadLocalRandom.current().nextLong(from, until)
    }

    override val random: Random
        get() = ThreadLocalRandom.current()
}
