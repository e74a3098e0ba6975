package app.friends

/**
 * A friend's presence as the platform reports it, keyed by player id in the friend maps.
 */
enum class FriendStatus {
    /**
     * Ordinals follow the declared order, so UNKNOWN is 0.
     */
    UNKNOWN,
    ONLINE,
    PLAYING
}
