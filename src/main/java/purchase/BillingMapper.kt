/*
 * Three stateless functions map Play Billing values onto the game's enums: the client's connection
 * state to ConnectionState, a query's response code to FetchStatus, and a setup response code to
 * ResponseCode. Each has an else branch, so any unlisted code still maps to a value.
 */
package purchase

import billing.ConnectionState
import billing.FetchStatus
import billing.ResponseCode
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

/**
 * Translates the store's codes into the game's billing states.
 */
object BillingMapper {

    /**
     * Reads the client's state at call time; any state not listed, including the client's own
     * DISCONNECTED, becomes DISCONNECTED.
     */
    fun connectionState(billingClient: BillingClient): ConnectionState =
        when (billingClient.connectionState) {
            BillingClient.ConnectionState.CONNECTED -> ConnectionState.CONNECTED
            BillingClient.ConnectionState.CONNECTING -> ConnectionState.CONNECTING
            BillingClient.ConnectionState.CLOSED -> ConnectionState.CLOSED
            else -> ConnectionState.DISCONNECTED
        }

    fun fetchStatus(billingResult: BillingResult): FetchStatus =
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> FetchStatus.READY
            BillingResponseCode.USER_CANCELED -> FetchStatus.CANCELLED
            // Timeout, unavailable, disconnected and network codes all give NETWORK_ERROR, so
            // callers treat every connectivity failure alike.
            BillingResponseCode.SERVICE_TIMEOUT,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.NETWORK_ERROR -> FetchStatus.NETWORK_ERROR
            BillingResponseCode.ERROR -> FetchStatus.UNKNOWN_ERROR
            else -> FetchStatus.FAILED
        }

    fun responseCode(billingResult: BillingResult): ResponseCode =
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> ResponseCode.OK
            // BILLING_UNAVAILABLE maps to UPDATE_REQUIRED; any other non-OK code, such as
            // SERVICE_DISCONNECTED, becomes ERROR.
            BillingResponseCode.BILLING_UNAVAILABLE -> ResponseCode.UPDATE_REQUIRED
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> ResponseCode.NOT_SUPPORTED
            else -> ResponseCode.ERROR
        }
}
