package app.services

/**
 * Outcome of the check for Google Play services (and the network) before Play Games or billing is
 * used.
 */
enum class GoogleServicesResult {
    SUCCEED,
    NO_NETWORK,
    SERVICE_MISSING,
    /**
     * The installed Play services are older than the game needs.
     */
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED
}
