package billing

/**
 * Outcome of a purchase flow or of acknowledging a purchase.
 */
enum class PurchaseResult {
    SUCCEED,
    FAILED,
    CANCELLED,
    /**
     * The store has not completed the payment yet.
     */
    PENDING,
    NETWORK_ERROR,
    UNKNOWN_ERROR
}
