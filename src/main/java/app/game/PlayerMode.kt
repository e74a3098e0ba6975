package app.game

/**
 * Who plays: against the computer, two players on one device, or online.
 */
enum class PlayerMode {
    ONE_PLAYER,
    /**
     * Both sides are played on this device, taking turns.
     */
    MULTI_PLAYER,
    ONLINE
}
