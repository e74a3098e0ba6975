package com.veldenix.shared.multiplayer.data

/**
 * SHOW: the rooms lobby is on screen, so the rooms and their changes are reported to the listener.
 * ONLY_STORE: the rooms are kept up to date without being reported.
 */
enum class ObserveRoomsStatus {
    /**
     * observeRooms(status) switches between the two without listing the boards again.
     */
    SHOW,
    ONLY_STORE
}
