package app.game

/**
 * The side the player plays: crosses or noughts.
 */
enum class PlayerSide {
    /**
     * These are the only sides; EMPTY and ANY exist only in Seed.
     */
    CROSS,
    NOUGHT
}
