package billing

/**
 * What PurchaseManager reports about the store. Callbacks may come from any thread.
 */
interface PurchaseListener {
    /**
     * A purchase flow or acknowledgement ended; item is null when the store did not say which.
     */
    fun onResult(result: PurchaseResult, item: ItemType? = null)

    /**
     * Every item the player owns (the set grows; it is never emptied).
     */
    fun onPurchasesLoaded(items: Set<ItemType>)

    /**
     * Formatted price per product.
     */
    fun onProductsLoaded(prices: Map<ItemType, String>)

    /**
     * Reports a product or purchase query that did not succeed.
     */
    fun onFetchError(status: FetchStatus)

    /**
     * state.responseCode holds the answer of the last setup.
     */
    fun onConnectionError(state: ConnectionState)
}
