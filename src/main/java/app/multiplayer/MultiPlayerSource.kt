package app.multiplayer

/**
 * Which part of the multiplayer service reported an error.
 */
enum class MultiPlayerSource {
    ROOM,
    /**
     * JOIN covers join requests and their answers, GAME the match itself.
     */
    JOIN,
    GAME
}
