/*
 * Suspending wrappers that turn the billing client's callback-based queries into results a
 * coroutine can await.
 */
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CompletableDeferred

/**
 * The callback completes the deferred, and await suspends the caller until then; status and list
 * are passed on unchanged.
 */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult = CompletableDeferred<ProductDetailsResult>().also { deferred ->
    queryProductDetailsAsync(params) { result, list ->
        deferred.complete(ProductDetailsResult(result, list))
    }
}.await()

/**
 * Same bridge for the purchases query.
 */
suspend fun BillingClient.queryPurchases(params: QueryPurchasesParams): PurchasesResult = CompletableDeferred<PurchasesResult>().also { deferred ->
    queryPurchasesAsync(params) { result, list ->
        deferred.complete(PurchasesResult(result, list))
    }
}.await()
