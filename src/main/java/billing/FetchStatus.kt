package billing

/**
 * State of a product or purchase query: NONE before the first one, PENDING while it runs, READY
 * after success, otherwise how it failed.
 */
enum class FetchStatus {
    /**
     * Only NONE means that no query has run yet.
     */
    NONE,
    PENDING,
    READY,
    CANCELLED,
    NETWORK_ERROR,
    UNKNOWN_ERROR,
    FAILED
}
