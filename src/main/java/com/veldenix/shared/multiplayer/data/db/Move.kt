package com.veldenix.shared.multiplayer.data.db

/**
 * One placed checker: the cell and the round it was played in.
 */
class Move(@JvmField val row: Int, @JvmField val col: Int, @JvmField val round: Int) {
    /**
     * For logging only: Move has no equals, so two moves with the same values are still different
     * objects.
     */
    override fun toString(): String = "Move(row=$row, col=$col, round=$round)"
}
