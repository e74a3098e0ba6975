package app.game

/**
 * Who plays: against the computer, two players on one device, or online.
 */
enum class GameMode2 {
    ONE_PLAYER,
    MULTI_PLAYER,
    ONLINE
}
