package com.veldenix.shared.multiplayer.data

/**
 * Life of a room on the server: WAITING rooms are listed for joining, PLAYING rooms hold a match,
 * FINISHED rooms are about to be removed.
 */
enum class Status {
    /**
     * Only WAITING rooms can be joined.
     */
    WAITING,
    PLAYING,
    FINISHED
}
