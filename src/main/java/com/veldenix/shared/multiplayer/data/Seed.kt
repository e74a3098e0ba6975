package com.veldenix.shared.multiplayer.data

/**
 * What occupies a cell or which side a player plays. ANY matches either side in line searches;
 * symbol is the mark shown for the side.
 */
enum class Seed(@JvmField val symbol: Char) {
    /**
     * EMPTY prints as a space, so a printed board keeps its columns.
     */
    EMPTY(' '),
    CROSS('X'),
    NOUGHT('O'),
    ANY('*')
}
