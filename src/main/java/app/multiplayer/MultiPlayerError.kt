package app.multiplayer

/**
 * Why a multiplayer request failed. Errors are only reported to the listener; the request has no
 * effect.
 */
enum class MultiPlayerError {
    ROOM_NOT_FOUND,
    ROOM_NOT_AVAILABLE,
    NO_JOIN_REQUEST,
    NO_GAME,
    /**
     * Any failure that the other values do not name.
     */
    UNKNOWN
}
