/*
 * Serves random numbers from ThreadLocalRandom, fetching the calling thread's generator on every
 * call instead of caching one.
 */
package util.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

internal class ThreadLocalRandomSource : AbstractPlatformRandom()
{
    override fun nextDouble(until: Double): Double {
        return ThreadLocalRandom.current().nextDouble(until)
    }

    override val impl: Random
        get() {
            return ThreadLocalRandom.current()
        }

    /**
     * until is exclusive, and ThreadLocalRandom throws IllegalArgumentException when from is not
     * below until; for example, nextInt(3, 3) fails.
     */
    override fun nextInt(from: Int, until: Int) : Int
    {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun nextLong(until: Long) : Long
    {
        return ThreadLocalRandom.current().nextLong(until)
    }

    override fun nextLong(from: Long, until: Long): Long
    {
        return ThreadLocalRandom.current().nextLong(from, until)
    }
}
