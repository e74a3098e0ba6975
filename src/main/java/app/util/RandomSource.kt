package app.util

import com.badlogic.gdx.math.MathUtils

/**
 * Random numbers for the AI. Both calls return 0..n with n included: nextInt(3) picks one of the
 * four cases 0..3, and nextInt(size - 1) is always a valid index.
 */
object RandomSource {

    @JvmStatic
    fun nextInt(n: Int): Int = MathUtils.random(n)

    /**
     * Identical to nextInt.
     */
    @JvmStatic
    fun random(n: Int): Int = MathUtils.random(n)
}
