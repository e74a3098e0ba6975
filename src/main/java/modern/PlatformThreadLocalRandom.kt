package modern

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.Random

/**
 * The random source of newer platforms: the JDK's ThreadLocalRandom.
 */
internal class PlatformThreadLocalRandom : Random() {
    /**
     * ThreadLocalRandom.current() is looked up on each call, so each thread draws from its own
     * generator. Shifting an Int by 32 leaves it unchanged, so the mask forces 0 when bitCount is
     * 0.
     */
    override fun nextBits(bitCount: Int): Int =
        ThreadLocalRandom.current().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
