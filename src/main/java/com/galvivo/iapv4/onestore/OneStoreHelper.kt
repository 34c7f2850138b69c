/*
 * Wraps the in-app purchase SDK's PurchaseClient in coroutine calls that connect, query products
 * and owned purchases, start a purchase, and consume or acknowledge it. One client is shared by
 * every call. getPurchaseClient builds it when needed, and each failed setup, disconnect or
 * destroy clears it, while isConnected decides whether a call must first run awaitStartConnection.
 * SDK callbacks become suspend results through suspendCancellableCoroutine, with client calls made
 * on the main dispatcher and follow-up work on the default dispatcher. A purchase takes two steps:
 * purchaseFlow stores the caller's listener once the flow launches, then the purchases-updated
 * listener or the onResume timeout delivers one result and clears it.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.IapResultListener
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import com.galvivo.analytics.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Holds the activity the client is built with and the key passed to setBase64PublicKey; an
 * instance owns at most one PurchaseClient at a time.
 */
class OneStoreHelper(val activity: Activity, private val licenseKey: String) {
    /**
     * onPause sets this and onResume clears it; the resume timeout reads it so no timeout is
     * forced once the activity is in the background again.
     */
    private var isPause = false

    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * Null until getPurchaseClient builds it, and set back to null on destroy, failed setup,
     * disconnect or a connection exception, so the next call builds a fresh client.
     */
    internal var purchaseClient: PurchaseClient? = null
    /**
     * Set true only after a successful setup; the product, purchase and purchase-list calls
     * reconnect first whenever it is false.
     */
    internal var isConnected = false

    /**
     * Written after each successful connection from awaitGetStoreInfo and readable elsewhere in
     * the module.
     */
    internal var storeCode: String? = null
        private set

    /**
     * Pending purchase callback, set only after a successful launchPurchaseFlow; whoever delivers
     * a result sets it back to null, so later deliveries find nothing to call.
     */
    internal var purchaseListener: ((IapResult, PurchaseData?) -> Unit)? = null

    fun onResume() {
        isPause = false

        // The timer is armed only when a purchase result is still pending at resume time.
        if (purchaseListener != null) {
            // Reports a timeout if no purchase result arrived within 5 seconds after resuming
            val timer = Handler(Looper.getMainLooper())
            timer.postDelayed({
                // The check and the delivery in the purchases-updated listener both run on the
                // main thread, so whichever comes first wins and the other sees a null listener.
                if (isPause || purchaseListener == null) return@postDelayed
                purchaseListener?.let { listener ->
                    val iapResult = IapResult.newBuilder()
                        .setResponseCode(1009)
                        .setMessage("OneStoreHelper onResume purchase failed, timeout")
                        .build()

                    LoggerImpl.w("[HiveIAP] OneStoreHelper onResume purchase failed, timeout")

                    // The caller gets response code 1009 with a null purchase, and the listener is
                    // cleared only after it has been called.
                    listener(iapResult, null)
                    purchaseListener = null
                }
            }, 5000)
        }
    }

    fun onPause() {
        isPause = true
    }

    /**
     * Ends the connection on the main dispatcher and drops the client, so any later call builds a
     * new client through getPurchaseClient and connects it.
     */
    fun onDestroy() {
        // The cleanup is launched rather than run inline, so the old client stays in place briefly
        // after onDestroy returns.
        CoroutineScope(mainDispatcher).launch {
            purchaseClient?.endConnection()
            purchaseClient = null
            isConnected = false
        }
    }

    private fun getPurchaseClient(): PurchaseClient {
        // Builds a new client only when none is stored and saves it through also; building does
        // not connect it, which is the job of awaitStartConnection.
        return purchaseClient ?: PurchaseClient.newBuilder(activity)
            .setBase64PublicKey(licenseKey)
            .setListener(PurchasesUpdatedListener { iapResult, list: MutableList<PurchaseData>? ->
                CoroutineScope(defaultDispatcher).launch {
                    LoggerImpl.i("[HiveIAP] OneStoreHelper iapResult: ${iapResult.responseCode} (${iapResult.message})")

                    // Failures that need a login or an update start the matching recovery flow
                    // before the caller is told.
                    if (iapResult.isFailure) {
                        handleErrorCode(activity, iapResult)
                    }

                    withContext(mainDispatcher) {
                        // An update that arrives while no purchase is pending is logged and
                        // otherwise ignored.
                        purchaseListener?.let { listener ->
                            if (iapResult.isSuccess && list != null) {
                                for (purchaseData in list) {
                                    LoggerImpl.iL(("[HiveIAP] OneStoreHelper Purchase State Updated ").plus(purchaseData))
                                    LoggerImpl.iR(("[HiveIAP] OneStoreHelper Purchase State Updated "))
                                }
                                // Only the first purchase of a successful list reaches the caller;
                                // for a list of two purchases, the second is only logged.
                                listener(iapResult, list.first())
                            } else {
                                listener(iapResult, null)
                            }
                            purchaseListener = null
                        }
                    }
                }
            })
            .build()
            .also {
                purchaseClient = it
            }
    }

    /**
     * Resumes true only after setup succeeds and the store code has been read; a failed setup, a
     * disconnect or an exception resumes false and drops the client. The isActive checks stop a
     * later callback, such as a disconnect after success, from resuming the continuation a second
     * time.
     */
    suspend fun awaitStartConnection(): Boolean = suspendCancellableCoroutine { continuation ->
        LoggerImpl.i("[HiveIAP] OneStoreHelper awaitStartConnection")

        try {
            // startConnection is issued on the main dispatcher.
            CoroutineScope(mainDispatcher).launch {
                getPurchaseClient().startConnection(object : PurchaseClientStateListener {
                    override fun onSetupFinished(iapResult: IapResult) {
                        LoggerImpl.d("[HiveIAP] OneStoreHelper setup Result: ${iapResult.responseCode} (${iapResult.message})")

                        // The result is handled on the default dispatcher because the success path
                        // must suspend on awaitGetStoreInfo before resuming.
                        CoroutineScope(defaultDispatcher).launch {
                            if (!iapResult.isSuccess) {
                                LoggerImpl.e("[HiveIAP] OneStoreHelper connecting failed")
                                isConnected = false

                                handleErrorCode(activity, iapResult)

                                // This runs after handleErrorCode, so any recovery flow has
                                // already taken the client that failed before it is dropped.
                                purchaseClient = null
                                if (continuation.isActive) continuation.resume(false)
                                return@launch
                            }

                            isConnected = true

                            // Connection success is reported only once the store code is known, so
                            // callers that reconnect first can read storeCode right away.
                            storeCode = awaitGetStoreInfo()
                            LoggerImpl.e("[HiveIAP] OneStoreHelper storeCode $storeCode")

                            if (continuation.isActive) continuation.resume(true)
                        }
                    }

                    // A disconnect at any later time also clears the connection state; the
                    // continuation is resumed only if it is still waiting.
                    override fun onServiceDisconnected() {
                        LoggerImpl.w("[HiveIAP] OneStoreHelper onServiceDisconnected")
                        isConnected = false
                        purchaseClient = null
                        if (continuation.isActive) continuation.resume(false)
                    }
                })
            }
        } catch (exception: Throwable) {
            LoggerImpl.e("[HiveIAP] OneStoreHelper connecting exception : $exception")
            isConnected = false
            purchaseClient = null
            if (continuation.isActive) continuation.resume(false)
        }
    }

    /**
     * Consumable products are queried with the INAPP type and subscriptions with AUTO, both
     * through queryProductDetails.
     */
    suspend fun awaitQueryConsumableProductDetails(productList: ArrayList<String>) =
        queryProductDetails(productList, PurchaseClient.ProductType.INAPP)

    suspend fun awaitQuerySubsProductDetails(productList: ArrayList<String>) =
        queryProductDetails(productList, PurchaseClient.ProductType.AUTO)

    /**
     * Returns null when reconnecting fails or the SDK call throws; otherwise the value is whatever
     * ProductDetailsResponder resumes the continuation with.
     */
    private suspend fun queryProductDetails(productList: ArrayList<String>, productType: String): List<ProductDetail>? {
        LoggerImpl.i("[HiveIAP] OneStoreHelper queryProductDetails ProductType: ($productType)")

        // Connects on demand: a dropped or never-made connection is attempted once, and the query
        // is skipped if that attempt fails.
        if (!isConnected) {
            if (!awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetails reconnect failed")
                return null
            }
        }

        return suspendCancellableCoroutine { continuation ->
            val queryProductDetailsParams =
                ProductDetailsParams.newBuilder().setProductIdList(productList)
                    .setProductType(productType).build()

            try {
                // The responder gets this helper and the continuation, and the continuation is
                // resumed from its callback.
                getPurchaseClient().queryProductDetailsAsync(
                    queryProductDetailsParams,
                    ProductDetailsResponder(this@OneStoreHelper, continuation)
                )
            } catch (exception: Throwable) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetailsAsync exception: $exception")
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }

    /**
     * Starts a purchase without suspending. The listener is called directly when reconnecting or
     * launching fails; otherwise it is stored and later called by the purchases-updated listener
     * or the onResume timeout. The activity parameter, not the one the helper was built with,
     * hosts the purchase screen and any recovery flow.
     */
    fun purchaseFlow(
        activity: Activity,
        productDetail: ProductDetail,
        oldProductId: String?,
        payload: String?,
        gameUserId: String?,
        listener: (IapResult, PurchaseData?) -> Unit
    ) {
        LoggerImpl.i(
            "[HiveIAP] OneStoreHelper purchaseFlow: $productDetail" + "\n" +
                    "    oldProductId: $oldProductId"
        )

        CoroutineScope(defaultDispatcher).launch {
            if (!isConnected) {
                if (!awaitStartConnection()) {
                    LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow reconnect failed")
                    val iapResult = IapResult.newBuilder()
                        .setResponseCode(PurchaseClient.ResponseCode.RESULT_SERVICE_UNAVAILABLE)
                        .setMessage("OneStoreHelper purchaseFlow reconnect failed")
                        .build()
                    // On this path the listener runs on the default dispatcher, while the other
                    // paths call it on the main thread.
                    listener(iapResult, null)
                    return@launch
                }
            }

            val purchaseFlowParams = PurchaseFlowParams.newBuilder()
            purchaseFlowParams.setProductId(productDetail.productId)
            purchaseFlowParams.setProductType(productDetail.type)
            purchaseFlowParams.setProductName(productDetail.title)
            payload?.let {
                purchaseFlowParams.setDeveloperPayload(it)
            }
            gameUserId?.let {
                purchaseFlowParams.setGameUserId(it)
            }
            // A null or blank old product id is not sent, so only a real id takes part in the
            // purchase.
            if (!oldProductId.isNullOrBlank()) {
                purchaseFlowParams.setOldProductId(oldProductId)
            }
            val flowParams = purchaseFlowParams.build()

            withContext(mainDispatcher) {
                try {
                    val launchPurchaseFlowResult =
                        getPurchaseClient().launchPurchaseFlow(activity, flowParams)

                    LoggerImpl.d("HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow Result: ${launchPurchaseFlowResult.responseCode} (${launchPurchaseFlowResult.message})")

                    // The listener is stored only after a successful launch; on failure the caller
                    // is answered at once and nothing is left pending.
                    if (launchPurchaseFlowResult.isSuccess) {
                        purchaseListener = listener
                    } else {
                        handleErrorCode(activity, launchPurchaseFlowResult)
                        listener(launchPurchaseFlowResult, null)
                    }
                } catch (throwable: Throwable) {
                    LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow exception: $throwable")
                    val iapResult = IapResult.newBuilder()
                        .setResponseCode(3)
                        .setMessage("OneStoreHelper purchaseFlow launchPurchaseFlow exception")
                        .build()
                    listener(iapResult, null)
                }
            }
        }
    }

    /**
     * Resumes with a service-unavailable result and a null list when reconnecting fails; otherwise
     * PurchasesResponder resumes it from the SDK callback. The work runs in a separate scope on
     * the default dispatcher while the caller stays suspended.
     */
    suspend fun awaitQueryPurchases(productType: String): Pair<IapResult, List<PurchaseData>?> =
        suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper queryPurchases")

            CoroutineScope(defaultDispatcher).launch {
                if (!isConnected) {
                    if (!awaitStartConnection()) {
                        LoggerImpl.e("[HiveIAP] OneStoreHelper queryPurchases reconnect failed")

                        val iapResult = IapResult.newBuilder()
                            .setResponseCode(PurchaseClient.ResponseCode.RESULT_SERVICE_UNAVAILABLE)
                            .setMessage("OneStoreHelper queryPurchases reconnect failed")
                            .build()

                        if (continuation.isActive) continuation.resume(Pair(iapResult, null))
                        return@launch
                    }
                }

                withContext(mainDispatcher) {
                    // The query itself is made on the main dispatcher, like the other client
                    // calls.
                    getPurchaseClient().queryPurchasesAsync(productType,
                        PurchasesResponder(this@OneStoreHelper, continuation)
                    )
                }
            }
        }

    suspend fun awaitConsumePurchase(productId: String): Pair<IapResult, PurchaseData?> =
        suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase: $productId")

            CoroutineScope(defaultDispatcher).launch {
                // The purchase to consume is found by product id among the currently owned "inapp"
                // purchases. If the query fails, its failure is reported.
                val (queryResult, purchaseList) = awaitQueryPurchases(PurchaseClient.ProductType.INAPP)
                // When several owned purchases share the product id, only the first match is
                // consumed.
                val purchaseData = purchaseList?.find { (it.productId == productId) }

                if (purchaseData != null) {
                    LoggerImpl.d(
                        "[HiveIAP] OneStoreHelper find PurchaseData inapp type: (${purchaseData.productId})" + "\n" +
                                "    ${purchaseData.originalJson}"
                    )

                    withContext(mainDispatcher) {
                        val consumeParams =
                            ConsumeParams.newBuilder().setPurchaseData(purchaseData).build()
                        getPurchaseClient().consumeAsync(
                            consumeParams,
                            ConsumeResponder(this@OneStoreHelper, continuation)
                        )
                    }
                } else {
                    val iapResult = IapResult.newBuilder()
                        .setResponseCode(PurchaseClient.ResponseCode.RESULT_ITEM_NOT_OWNED)
                        .setMessage("OneStoreHelper awaitConsumePurchase item not owned: $productId")
                        .build()
                    // A failed query is passed on unchanged; only a successful query with no match
                    // reports item not owned. For example, a service-unavailable query yields that
                    // result rather than item not owned.
                    if (continuation.isActive) continuation.resume(Pair(if (queryResult.isFailure) queryResult else iapResult, null))
                }
            }
        }

    /**
     * Follows the same steps as awaitConsumePurchase, but it searches the AUTO purchases and
     * acknowledges the match instead of consuming it.
     */
    suspend fun awaitAcknowledgePurchase(productId: String): Pair<IapResult, PurchaseData?> =
        suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase: $productId")

            CoroutineScope(defaultDispatcher).launch {
                val (queryResult, purchaseList) = awaitQueryPurchases(PurchaseClient.ProductType.AUTO)
                val purchaseData = purchaseList?.find { (it.productId == productId) }

                if (purchaseData != null) {
                    LoggerImpl.d(
                        "[HiveIAP] OneStoreHelper find PurchaseData auto type: (${purchaseData.productId})" + "\n" +
                                "    ${purchaseData.originalJson}"
                    )

                    withContext(mainDispatcher) {
                        val acknowledgeParams = AcknowledgeParams.newBuilder()
                            .setPurchaseData(purchaseData).build()
                        getPurchaseClient().acknowledgeAsync(
                            acknowledgeParams,
                            AcknowledgeResponder(this@OneStoreHelper, continuation)
                        )
                    }
                } else {
                    val iapResult = IapResult.newBuilder()
                        .setResponseCode(PurchaseClient.ResponseCode.RESULT_ITEM_NOT_OWNED)
                        .setMessage("OneStoreHelper awaitConsumePurchase item not owned: $productId")
                        .build()
                    if (continuation.isActive) continuation.resume(Pair(if (queryResult.isFailure) queryResult else iapResult, null))
                }
            }
        }

    /**
     * Only the need-login and need-update codes start a flow; other codes do nothing here, so
     * callers still report the failure themselves.
     */
    fun handleErrorCode(activity: Activity, iapResult: IapResult) {
        when (iapResult.responseCode) {
            PurchaseClient.ResponseCode.RESULT_NEED_LOGIN -> {
                launchLoginFlowAsync(activity)
            }

            PurchaseClient.ResponseCode.RESULT_NEED_UPDATE -> {
                launchUpdateOrInstallFlow(activity)
            }
        }
    }

    private fun launchUpdateOrInstallFlow(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_UPDATE, launchUpdateOrInstallFlow")

        // The client that asked is taken now: a failed setup drops it before this flow runs.
        val client = getPurchaseClient()
        // The flow runs on the main dispatcher and its result is only logged; nothing waits for it
        // or retries the call that failed.
        CoroutineScope(mainDispatcher).launch {
            client.launchUpdateOrInstallFlow(
                activity,
                IapResultListener { iapResult ->
                    LoggerImpl.d("[HiveIAP] OneStoreHelper launchUpdateOrInstallFlow Result: ${iapResult.responseCode} (${iapResult.message})")
                }
            )
        }
    }

    private fun launchLoginFlowAsync(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_LOGIN, launchLoginFlowAsync")

        val client = getPurchaseClient()
        // As with the update flow, the login result is only logged and the client is the one taken
        // before launching.
        CoroutineScope(mainDispatcher).launch {
            client.launchLoginFlowAsync(
                activity,
                IapResultListener { iapResult ->
                    LoggerImpl.d("[HiveIAP] OneStoreHelper launchLoginFlowAsync Result: ${iapResult.responseCode} (${iapResult.message})")
                })
        }
    }

    /**
     * Needs a connected client, which is why awaitStartConnection calls it right after setup
     * succeeds; the value that StoreInfoResponder resumes with becomes storeCode.
     */
    suspend fun awaitGetStoreInfo() = suspendCancellableCoroutine { continuation ->
        CoroutineScope(mainDispatcher).launch {
            getPurchaseClient().getStoreInfoAsync(StoreInfoResponder(continuation))
        }
    }
}
