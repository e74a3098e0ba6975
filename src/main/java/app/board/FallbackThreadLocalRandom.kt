package app.board

import kotlin.random.Random

/**
 * The default random source: one java.util.Random for each thread.
 */
internal class FallbackThreadLocalRandom : Random() {
    private val perThread = ThreadLocal.withInitial { java.util.Random() }

    /**
     * Takes the top bitCount bits. The mask makes bitCount 0 return 0 rather than the whole int.
     */
    override fun nextBits(bitCount: Int): Int =
        perThread.get().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
