/*
 * Wraps the Play Billing client in a singleton that connects to the service, loads the one-time
 * product catalogue and the user's owned items, launches purchases and acknowledges them.
 * initialize must run first, because the listener, activity reference and client are all lateinit.
 * Connection goes from refresh or startConnection through connect to BillingSetupListener. On
 * success, launchFetchAll queries purchases and products on Dispatchers.IO. Every outcome reaches
 * the app through PurchaseListener callbacks. The status fields, retry counters, cached product
 * details and owned-item set are shared between the callbacks, the coroutines and the public entry
 * points.
 */
package purchase

import android.app.Activity
import bridge.Security
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import billing.ProductDetailsResult
import com.android.billingclient.api.Purchase
import billing.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import billing.queryProductDetails
import billing.queryPurchases as queryPurchasesAsync
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import app.platform.Logger
import billing.ConnectionState
import billing.FetchStatus
import billing.ItemType
import billing.PurchaseListener
import billing.PurchaseResult
import billing.ResponseCode

object PurchaseManager : CoroutineScope {

    /**
     * Held weakly so this long-lived object does not keep a finished activity alive. Every use
     * goes through get() and must allow for null.
     */
    private lateinit var refActivity: WeakReference<Activity>
    private lateinit var listener: PurchaseListener

    private lateinit var billingClient: BillingClient

    /**
     * Filled only by a successful product query. purchaseItem needs an entry here, so a purchase
     * fails until products have loaded.
     */
    private val productDetailsMap: HashMap<ItemType, ProductDetails> = HashMap()
    /**
     * Items are only added, by processPurchases and notifySucceeded. This live set is what
     * onPurchasesLoaded receives.
     */
    private val purchasedItems: HashSet<ItemType> = HashSet()
    /**
     * Holds item types whose acknowledgement request is in flight. An entry is added in
     * acknowledgeOnce and removed in onAcknowledgeResult whatever the response.
     */
    private val ackInProgress: HashSet<ItemType> = HashSet()

    /**
     * Used as a bound on reconnects and on both query retries. Because of the post-increment
     * checks, it allows three retries after the first failure: four attempts in all.
     */
    private const val MAX_RETRIES: Int = 3

    private var reconnectCount: Int = 0
    private var productRetryCount: Int = 0
    private var purchaseRetryCount: Int = 0

    private var billingState: ConnectionState = ConnectionState.NONE
    private var productsFetchStatus: FetchStatus = FetchStatus.NONE
    private var purchasesFetchStatus: FetchStatus = FetchStatus.NONE

    /**
     * Because the job is a SupervisorJob, one failing fetch coroutine does not cancel its
     * siblings. Uncaught exceptions are logged by exceptionHandler instead of crashing.
     */
    private val scope: Job = SupervisorJob()
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.e("shop", "PurchaseManager CoroutineExceptionHandler: ${context}, ${exception}")
        }
    }
    /**
     * Cancelling this context in release cancels the job. Any coroutine launched later starts
     * already cancelled.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + scope + exceptionHandler

    /**
     * Receives the outcome of every billing flow started by purchaseItem. Example: code OK with a
     * null purchase list matches no specific branch and is reported as UNKNOWN_ERROR.
     */
    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
        Logger.d("shop", "PurchaseManager billingResult code = " + billingResult.responseCode + " debug: " + billingResult.debugMessage)
        when {
            billingResult.responseCode == BillingResponseCode.OK && purchases != null -> {
                handleNewPurchases(purchases)
            }
            // The item is owned but not known locally, so owned purchases are re-queried. The
            // result is reported through onPurchasesLoaded rather than onResult.
            billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED -> {
                launch { fetchPurchasedItems() }
            }
            billingResult.responseCode == BillingResponseCode.USER_CANCELED -> {
                listener.onResult(PurchaseResult.CANCELLED)
            }
            billingResult.responseCode in setOf(BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.NETWORK_ERROR) -> {
                listener.onResult(PurchaseResult.NETWORK_ERROR)
            }
            else -> {
                listener.onResult(PurchaseResult.UNKNOWN_ERROR)
            }
        }
    }

    /**
     * Must precede every other call. The activity argument is still strongly referenced here, so
     * get() cannot return null on the next line.
     */
    fun initialize(activity: Activity, listener: PurchaseListener) {
        this.listener = listener
        this.refActivity = WeakReference(activity)
        buildBillingClient(refActivity.get()!!)
    }

    /**
     * When the client is not ready, this goes through the feature check and connection. Otherwise
     * it forces a new purchase query, and products are fetched or re-sent according to their
     * status.
     */
    fun refresh() {
        if (!billingClient.isReady) {
            checkFeatureAndConnect()
        } else {
            launchFetchAll(true)
        }
    }

    private fun buildBillingClient(activity: Activity) {
        billingClient = BillingClient.newBuilder(activity)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
    }

    private fun checkFeatureAndConnect() {
        // The connection is attempted only for OK, disconnected, network-error or timeout
        // responses. Any other code leaves the client unconnected.
        val result = billingClient.isFeatureSupported("fff")
        if (result.responseCode in setOf(BillingResponseCode.OK, BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.NETWORK_ERROR, BillingResponseCode.SERVICE_TIMEOUT)) {
            startConnection()
        } else {
            // Billing not available on this device: no connection is attempted
            if (result.responseCode in setOf(BillingResponseCode.BILLING_UNAVAILABLE, BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.FEATURE_NOT_SUPPORTED)) {

            }
        }
    }

    /**
     * When the client is already ready, this skips connecting and runs a non-forced fetch. That
     * re-sends cached results instead of querying again where a status is READY.
     */
    fun startConnection() {
        if (!billingClient.isReady) {
            Logger.d("shop", "PurchaseManager startConnection")
            billingState = ConnectionState.CONNECTING
            connect()
        } else {
            launchFetchAll(false)
        }
    }

    /**
     * Safe to call when initialize never ran (the activity can end before billing was set up).
     */
    fun release() {
        if (::refActivity.isInitialized) {
            refActivity.clear()
        }
        if (::billingClient.isInitialized) billingClient.endConnection()
        coroutineContext.cancel()
        billingState = ConnectionState.CLOSED
    }

    /**
     * The CONNECTING status set by the caller is replaced at once with the state mapped from the
     * client. A connected or connecting client is left alone, so startConnection is not called
     * twice.
     */
    private fun connect() {
        billingState = BillingMapper.connectionState(billingClient)
        when (billingState) {
            ConnectionState.CONNECTED,
            ConnectionState.CONNECTING -> { }
            ConnectionState.DISCONNECTED,
            ConnectionState.CLOSED -> {
                // The client is rebuilt first, because a client that has ended its connection
                // cannot be reused. If the activity is gone, the old client is restarted as it is.
                refActivity.get()?.let { activity -> buildBillingClient(activity) }
                billingClient.startConnection(BillingSetupListener())
            }
            else -> {
                billingClient.startConnection(BillingSetupListener())
            }
        }
    }

    /**
     * Both retry counters are reset, so every fetch round gets a full set of retries. force skips
     * the purchase status check; products always go by their status.
     */
    private fun launchFetchAll(force: Boolean) {
        launch {
            Logger.d("shop", "fetchStatusPurchasedItems=$purchasesFetchStatus, fetchStatusProducts=$productsFetchStatus")
            purchaseRetryCount = 0
            productRetryCount = 0
            if (force) {
                fetchPurchasedItems()
            } else {
                when (purchasesFetchStatus) {
                    FetchStatus.NONE, FetchStatus.CANCELLED, FetchStatus.NETWORK_ERROR, FetchStatus.UNKNOWN_ERROR, FetchStatus.FAILED -> fetchPurchasedItems()
                    // Already loaded, so the cached set is re-sent without a query. An empty set
                    // sends nothing.
                    FetchStatus.READY -> if (purchasedItems.isNotEmpty()) { listener.onPurchasesLoaded(purchasedItems) }
                    // A query is already running and will report its own result.
                    FetchStatus.PENDING -> { }
                    else -> listener.onFetchError(purchasesFetchStatus)
                }
            }
            when (productsFetchStatus) {
                FetchStatus.NONE, FetchStatus.CANCELLED, FetchStatus.NETWORK_ERROR, FetchStatus.UNKNOWN_ERROR, FetchStatus.FAILED -> fetchAvailableProducts()
                FetchStatus.READY -> notifyProductsLoaded()
                FetchStatus.PENDING -> {}
                else -> listener.onFetchError(productsFetchStatus)
            }
        }
    }

    /**
     * Builds one in-app product entry for each ItemType constant, using its string form as the
     * product id. The result must map back through valueOf.
     */
    private suspend fun fetchAvailableProducts() {
        val products = mutableListOf<QueryProductDetailsParams.Product>()
        ItemType.values().forEach { item ->
            products.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(item.toString())
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
        // PENDING is set before suspending, so a concurrent launchFetchAll sees the query in
        // progress and does not start another.
        productsFetchStatus = FetchStatus.PENDING
        val result: ProductDetailsResult = billingClient.queryProductDetails(params.build())
        productsFetchStatus = BillingMapper.fetchStatus(result.billingResult)
        Logger.d("shop", "fetchStatusProducts = $productsFetchStatus")
        when (productsFetchStatus) {
            FetchStatus.READY -> {
                productRetryCount = 0
                // A successful but empty list leaves the map untouched, and onProductsLoaded is
                // not called.
                if (!result.productDetailsList.isNullOrEmpty()) {
                    result.productDetailsList?.forEach { productDetails ->
                        productDetailsMap[ItemType.valueOf(productDetails.productId)] = productDetails
                    }
                    notifyProductsLoaded()
                }
            }
            FetchStatus.NETWORK_ERROR, FetchStatus.CANCELLED -> {
                // Example: counts 0, 1 and 2 pass and retry after 10 s each. On the fourth failure
                // the count is 3, so the error is reported after about 30 s of waiting.
                if (productRetryCount++ < MAX_RETRIES) {
                    // Retry after a pause
                    delay(10_000)
                    fetchAvailableProducts()
                } else {
                    listener.onFetchError(productsFetchStatus)
                }
            }
            else -> listener.onFetchError(productsFetchStatus)
        }
    }

    /**
     * Only in-app purchases are queried. Results pass through the same verify-and-acknowledge path
     * as processPurchases.
     */
    private suspend fun fetchPurchasedItems() {
        Logger.d("shop", "PurchaseManager fetchPurchasedItems start query.. $purchaseRetryCount")
        purchasesFetchStatus = FetchStatus.PENDING
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val result: PurchasesResult = billingClient.queryPurchasesAsync(params)
        purchasesFetchStatus = BillingMapper.fetchStatus(result.billingResult)
        Logger.d("shop", "fetchStatusPurchasedItems = $purchasesFetchStatus")
        when (purchasesFetchStatus) {
            FetchStatus.READY -> {
                purchaseRetryCount = 0
                if (!result.purchasesList.isNullOrEmpty()) {
                    processPurchases(result.purchasesList ?: emptyList())
                }
            }
            FetchStatus.NETWORK_ERROR, FetchStatus.CANCELLED -> {
                // This uses the same retry scheme as products, with its own counter. That counter
                // is reset on success and by launchFetchAll.
                if (purchaseRetryCount++ < MAX_RETRIES) {
                    // Retry after a pause
                    delay(10_000)
                    fetchPurchasedItems()
                } else {
                    listener.onFetchError(purchasesFetchStatus)
                }
            }
            else -> listener.onFetchError(purchasesFetchStatus)
        }
    }

    /**
     * The response code of launchBillingFlow is only logged. The purchase outcome arrives later
     * through purchaseUpdateListener.
     */
    fun purchaseItem(itemType: ItemType) {
        val productDetails = productDetailsMap[itemType]
        val activity = refActivity.get()

        if (productDetails != null && activity != null) {
            val params = listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
            )

            try {
                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(params)
                    .build()

                val result = billingClient.launchBillingFlow(activity, flowParams)

                Logger.d("shop", "PurchaseManager purchaseItem responseCode = ${result.responseCode}")
            } catch (e: Exception) {
                listener.onResult(PurchaseResult.FAILED)
                Logger.exception("shop", e)
            }
        } else {
            // This is reached when products have not loaded or do not include this item, or when
            // the activity has been collected.
            listener.onResult(PurchaseResult.FAILED)
            Logger.w("shop", "PurchaseManager purchaseItem productDetails = ${productDetails == null}, activity = $activity")
        }
    }

    /**
     * Skips an item whose acknowledgement is already in flight. This keeps one request per item
     * type even when new-purchase and query paths both see the same unacknowledged purchase.
     */
    private fun acknowledgeOnce(purchase: Purchase, itemType: ItemType) {
        synchronized(purchase) {
            Logger.d("shop", "PurchaseManager preack purchase $itemType: ${purchase.purchaseState}, isInProgress = ${ackInProgress.contains(itemType)}")
            if (ackInProgress.contains(itemType)) return

            ackInProgress.add(itemType)
            val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            launchAcknowledge(purchase, itemType, acknowledgeParams)
            Logger.d("shop", "PurchaseManager preack purchase $itemType: ${purchase.purchaseState} release SYNCH block")
        }
    }

    /**
     * Handles each product id inside each purchase. An unacknowledged, verified purchase is
     * reported as SUCCEED only after onAcknowledgeResult confirms it. An already acknowledged one
     * is reported at once.
     */
    private fun handleNewPurchases(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            purchase.products.forEach { sku ->
                val itemType = ItemType.valueOf(sku)
                Logger.d("shop", "PurchaseManager iterate new purchase $itemType: ${purchase.purchaseState}")
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        listener.onResult(PurchaseResult.FAILED, itemType)
                    }
                    Purchase.PurchaseState.PURCHASED -> {
                        if (verifySignature(purchase.originalJson, purchase.signature)) {
                            Logger.d("shop", "PurchaseManager new purchase $itemType isAck = ${purchase.isAcknowledged}")
                            if (!purchase.isAcknowledged) {
                                acknowledgeOnce(purchase, itemType)
                            } else {
                                notifySucceeded(itemType)
                            }
                        } else {
                            Logger.d("shop", "PurchaseManager new purchase $itemType failed verify signature")
                            listener.onResult(PurchaseResult.FAILED, itemType)
                        }
                    }
                    Purchase.PurchaseState.PENDING -> {
                        listener.onResult(PurchaseResult.PENDING, itemType)
                    }
                }
            }
        }
    }

    /**
     * return@forEach refers to the inner loop over product ids, so it moves on to the next id.
     * Purchases in any state other than PURCHASED are ignored here.
     */
    private fun processPurchases(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            purchase.products.forEach { sku ->
                val itemType = ItemType.valueOf(sku)
                if (!verifySignature(purchase.originalJson, purchase.signature)) {
                    Logger.d("shop", "PurchaseManager fetchPurchasedItems iterate purchase $itemType VERIFY FAILED")
                    return@forEach
                }
                when(purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        if (purchase.isAcknowledged) {
                            purchasedItems.add(itemType)
                            return@forEach
                        }
                        // Once acknowledged, the item is added to purchasedItems through
                        // notifySucceeded and reported with onResult. It does not join this call's
                        // onPurchasesLoaded.
                        acknowledgeOnce(purchase, itemType)
                    }
                }
            }
        }

        // The whole owned set is sent, including items added by earlier calls.
        if (purchasedItems.isNotEmpty()) {
            listener.onPurchasesLoaded(purchasedItems)
        }
        Logger.d("shop", "PurchaseManager fetchPurchasedItems purchasedItems: $purchasedItems")
    }

    private fun notifySucceeded(itemType: ItemType) {
        purchasedItems.add(itemType)
        listener.onResult(PurchaseResult.SUCCEED, itemType)
    }

    private fun launchAcknowledge(purchase: Purchase, itemType: ItemType, acknowledgeParams: AcknowledgePurchaseParams) {
        billingClient.acknowledgePurchase(acknowledgeParams) { result ->
            onAcknowledgeResult(itemType, purchase, result)
        }
    }

    /**
     * Runs on the billing client's callback. Both OK and ITEM_ALREADY_OWNED count as owned and add
     * the item through notifySucceeded.
     */
    private fun onAcknowledgeResult(itemType: ItemType, purchase: Purchase, result: BillingResult) {
        Logger.d("shop", "PurchaseManager ack purchase in listener: $itemType: ${purchase.purchaseState}, ack status = ${result.responseCode}, debugMsg = ${result.debugMessage}")
        when {
            result.responseCode == BillingResponseCode.OK -> {
                notifySucceeded(itemType)
            }

            result.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED -> {
                notifySucceeded(itemType)
            }

            result.responseCode == BillingResponseCode.USER_CANCELED -> {
                listener.onResult(PurchaseResult.CANCELLED)
            }

            result.responseCode in setOf(BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.NETWORK_ERROR) -> {
                listener.onResult(PurchaseResult.NETWORK_ERROR)
            }

            result.responseCode == BillingResponseCode.DEVELOPER_ERROR -> {
                Logger.d("shop", "ack purchase $itemType: ${purchase.purchaseState}, DEV_ERROR, isAck = ${purchase.isAcknowledged}")
                // The flag comes from the Purchase snapshot passed to acknowledgeOnce. FAILED is
                // sent unless that snapshot already showed the purchase acknowledged.
                if (!purchase.isAcknowledged) {
                    listener.onResult(PurchaseResult.FAILED, itemType)
                }
            }

            else -> {
                listener.onResult(PurchaseResult.UNKNOWN_ERROR, itemType)
            }
        }
        // This runs after every branch, so a failed acknowledgement can be tried again when the
        // purchase is next seen.
        try { ackInProgress.remove(itemType) } catch (e: Exception) { }
    }

    /**
     * Example: an item without one-time offer details is reported with the price "0". map is used
     * only for its side effects on result.
     */
    fun notifyProductsLoaded() {
        val result: HashMap<ItemType, String> = HashMap()
        productDetailsMap.map {
            result[it.key] = it.value.oneTimePurchaseOfferDetails?.formattedPrice ?: "0"
        }
        listener.onProductsLoaded(result)
    }

    /**
     * Any exception during verification is logged and treated as a failed signature. The caller
     * then reports FAILED or skips the purchase.
     */
    private fun verifySignature(signedData: String, signature: String): Boolean {
        return try {
            Security.verify(Security.key(), signedData, signature)
        } catch (e: Exception) {
            Logger.exception("shop", e)
            false
        }
    }

    /**
     * As a nested class, it reads and writes this object's shared state directly. The state is
     * refreshed from the client before the result code is attached.
     */
    class BillingSetupListener : BillingClientStateListener {

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            billingState = BillingMapper.connectionState(billingClient)
            billingState.responseCode = BillingMapper.responseCode(billingResult)
            when (billingState.responseCode) {
                ResponseCode.OK -> {
                    // A successful setup resets the reconnect budget, so later disconnects again
                    // get MAX_RETRIES attempts.
                    reconnectCount = 0
                    launchFetchAll(false)
                }
                else -> {
                    listener.onConnectionError(billingState)
                }
            }
        }

        override fun onBillingServiceDisconnected() {
            Logger.w("shop", "Billing client Disconnected")
            billingState = ConnectionState.DISCONNECTED
            // Example: disconnects with counts 0, 1 and 2 reconnect. The fourth disconnect without
            // a successful setup in between reports onConnectionError.
            if (reconnectCount++ < MAX_RETRIES) {
                connect()
            } else {
                billingState = ConnectionState.DISCONNECTED
                listener.onConnectionError(billingState)
            }
        }
    }
}
