package app.checker

import com.badlogic.gdx.math.Interpolation

/**
 * Interpolations of the board animations, shared by the tiles, the game logic and the how-to.
 */
object Easings {

    /** Taps and hints: eases in and out. */
    @JvmField
    val standard: Interpolation = Interpolation.smooth

    /** The slow swell of pulsing winning checkers. */
    @JvmField
    val pulse: Interpolation = Interpolation.sine

    /** A checker falling into its cell, bouncing on what is below. */
    @JvmStatic
    fun drop(): Interpolation = Interpolation.bounceOut

    /** The start checker sliding to another column. */
    @JvmStatic
    fun slide(): Interpolation = Interpolation.pow2Out

    /**
     * The same object as standard, kept for callers that ask for the default interpolation.
     */
    @JvmStatic
    fun defaultInterpolation(): Interpolation = standard
}
