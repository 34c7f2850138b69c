/*
 * Wraps the Play Billing client for one Activity. It builds a single BillingClient on demand,
 * connects it, queries SKU details, launches purchase flows, and consumes or acknowledges
 * purchases found by SKU. Any method that needs the service first calls awaitStartConnection when
 * the client is not ready or isConnected is false. Purchase results come back through the client's
 * listener. That listener hands them to the pending purchaseListener set by purchaseFlow, or to
 * purchaseUpdateListener when no request is pending. onResume and onPause drive a 5-second timeout
 * that fails a pending purchase whose result never arrives, and onDestroy drops the client so the
 * next call builds a fresh one.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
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
 * purchaseUpdateListener takes no arguments and runs on the main dispatcher for purchase updates
 * that arrive while no purchaseFlow request is waiting.
 */
internal class PlayStoreHelper(private val activity: Activity, private val purchaseUpdateListener: () -> Unit) {
    /**
     * Written only by the connection callbacks and the connection catch block; each query checks
     * it together with the client's isReady.
     */
    private var isConnected = false
    private var billingClient: BillingClient? = null
    /**
     * The built client is cached through apply, so the builder runs only while billingClient is
     * null: on first use, after onDestroy, or after a failed startConnection.
     */
    private fun getBillingClient(): BillingClient {
        return billingClient ?: BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener { billingResult, purchases ->
                CoroutineScope(defaultDispatcher).launch {
                    LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")

                    val responseCode = billingResult.responseCode

                    // Captures the pending request at this moment; the identity check inside
                    // withContext drops the answer if that request was already answered and
                    // cleared.
                    purchaseListener?.let { listener ->
                        // 구매 요청에 대한 결과를 요청자에게 전달
                        withContext(mainDispatcher) {
                            // The onResume timeout may have answered and cleared it meanwhile.
                            if (purchaseListener !== listener) return@withContext
                            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                                for (purchase in purchases) {
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper Billing State Updated $purchase")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                                }
                                // Only the first purchase reaches the requester: for a list of two
                                // purchases, the listener gets purchases[0] and the second is only
                                // logged.
                                listener(billingResult, purchases.first())
                            } else {
                                listener(billingResult, null)
                            }
                            // Clearing it gives each request exactly one answer and makes the
                            // onResume timeout do nothing when it fires.
                            purchaseListener = null
                        }
                    } ?: run {
                        // 요청 없이 들어온 구매 업데이트(프로모션 구매 등)는 업데이트 리스너로 알림
                        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (purchase in purchases) {
                                LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchase")
                                LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                            }
                        }

                        // Called even when the response code is not OK or purchases is null, since
                        // the update listener gets no result to inspect.
                        withContext(mainDispatcher) {
                            purchaseUpdateListener()
                        }
                    }
                }
            }
            .build()
            .apply { billingClient = this }
    }
    /**
     * Suspends until setup finishes or the service disconnects, and resumes true only for an OK
     * setup. The isActive checks make the first callback win, so a disconnect after a finished
     * setup only updates isConnected.
     */
    suspend fun awaitStartConnection(): Boolean = suspendCancellableCoroutine { cont ->
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")
        // startConnection is always issued from the main dispatcher, whatever thread the caller
        // suspends on.
        CoroutineScope(mainDispatcher).launch {
            // 연결 시작 중 예외가 발생하면 연결 실패로 처리한다.
            try {
                getBillingClient().startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        isConnected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                        if (cont.isActive) cont.resume(isConnected)
                    }

                    override fun onBillingServiceDisconnected() {
                        isConnected = false
                        if (cont.isActive) cont.resume(false)
                    }
                })
            } catch (t: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $t")
                isConnected = false
                // Dropping the client makes the next getBillingClient build a new one instead of
                // reusing one that threw.
                billingClient = null
                if (cont.isActive) cont.resume(false)
            }
        }
    }

    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * Set by onPause and read when the timeout fires, so a pause that is still in effect at that
     * moment suppresses the failure answer.
     */
    private var isPause = false
    /**
     * The pending purchaseFlow request. It is set on the main dispatcher just before
     * launchBillingFlow, and cleared after one answer from either the billing listener or the
     * timeout.
     */
    private var purchaseListener: ((BillingResult, Purchase?) -> Unit)? = null
    /**
     * A timeout is scheduled only if a request is pending at resume. Example: the app resumes at 0
     * ms with no result and no pause, so at 5000 ms the listener receives ERROR with a null
     * purchase. A result at 2000 ms clears the request, and the timeout then finds nothing.
     */
    fun onResume() {
        isPause = false
        with(purchaseListener) {
            if (this == null) return@with
            // 구매 진행 중 복귀한 경우, 5초 후에도 결과가 없으면 실패로 처리함
            Handler(Looper.getMainLooper()).postDelayed({
                if (!this@PlayStoreHelper.isPause && purchaseListener != null) {
                    // 구매 창으로 이동했다가 결과를 받지 못하고 돌아왔다면 실패로 넘겨줌
                    with(purchaseListener) {
                        if (this == null) return@with
                        val billingResult = BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage("PlayStoreHelper onResume purchase failed, timeout")
                            .build()
                        LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                        this(billingResult, null)
                        purchaseListener = null
                    }
                }
            }, 5000)
        }
    }

    fun onPause() {
        isPause = true
    }

    /**
     * Runs on the main dispatcher. Later calls rebuild the client through getBillingClient and
     * reconnect.
     */
    fun onDestroy() {
        CoroutineScope(mainDispatcher).launch {
            billingClient?.endConnection()
            billingClient = null
        }
    }

    /**
     * Queries one-time products of type INAPP.
     */
    suspend fun awaitQueryConsumableSkuDetails(skuList: ArrayList<String>): List<SkuDetails>? =
        querySkuDetails(skuList, BillingClient.SkuType.INAPP)

    /**
     * Queries subscriptions of type SUBS.
     */
    suspend fun awaitQuerySubsSkuDetails(skuList: ArrayList<String>): List<SkuDetails>? =
        querySkuDetails(skuList, BillingClient.SkuType.SUBS)

    /**
     * Returns null when reconnecting fails or the query throws. Otherwise it returns whatever list
     * the callback gives, whatever the response code, so an error callback with a null list also
     * yields null.
     */
    private suspend fun querySkuDetails(
        skuList: ArrayList<String>,
        @BillingClient.SkuType skuType: String
    ): List<SkuDetails>? = run {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper querySkuDetails SkuType: ($skuType)")
        if (!getBillingClient().isReady || !isConnected) {
            if (!awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper querySkuDetails reconnect failed")
                return@run null
            }
        }
        suspendCancellableCoroutine { cont ->
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(skuType)
                .build()
            // 조회 요청 중 예외가 발생하면 null로 결과를 넘겨준다.
            try {
                getBillingClient().querySkuDetailsAsync(params, SkuDetailsResponseListener { _, skuDetailsList ->
                    if (cont.isActive) cont.resume(skuDetailsList)
                })
            } catch (t: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper querySkuDetails exception: $t")
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    /**
     * {@link #querySkuDetails} success before purchases
     */
    fun purchaseFlow(
        activity: Activity,
        skuDetails: SkuDetails,
        oldPurchase: Purchase?,
        obfuscatedAccountId: String?,
        listener: (BillingResult, Purchase?) -> Unit
    ) {
        // Runs on the Default dispatcher. If reconnecting fails, the listener is called right
        // there with SERVICE_UNAVAILABLE and a null purchase, and purchaseListener is never set.
        LoggerImpl.i("[HiveIAP] PlayStoreHelper purchaseFlow: $skuDetails\n    oldSku: $oldPurchase")
        CoroutineScope(defaultDispatcher).launch {
            if (!getBillingClient().isReady || !isConnected) {
                if (!awaitStartConnection()) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")
                    listener(
                        BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                            .setDebugMessage("PlayStoreHelper purchaseFlow reconnect failed")
                            .build()
                    , null)
                    return@launch
                }
            }

            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)

            // With a previous purchase, the flow replaces its SKU and token using
            // IMMEDIATE_WITH_TIME_PRORATION.
            if (null != oldPurchase) {
                billingFlowParamsBuilder.setOldSku(oldPurchase.sku, oldPurchase.purchaseToken)
                billingFlowParamsBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
            }

            if (null != obfuscatedAccountId)
                billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId)

            val billingFlowParams = billingFlowParamsBuilder.build()

            // The listener is stored before the flow launches, on the same dispatcher the billing
            // listener reads it on. The value launchBillingFlow returns is discarded, so the
            // outcome arrives only through the billing listener or the onResume timeout.
            withContext(mainDispatcher) {
                purchaseListener = listener
                getBillingClient().launchBillingFlow(activity, billingFlowParams)
            }
        }
    }

    /**
     * Returns the blocking query's result from the current client, even a disconnected one. The
     * reconnect it may start is not awaited, so it only helps later calls.
     */
    fun queryPurchases(@BillingClient.SkuType skuType: String): Purchase.PurchasesResult {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchases")
        // Blocking call to get owned purchases
        val result = getBillingClient().queryPurchases(skuType)
        if (!getBillingClient().isReady || !isConnected) {
            // 구매내역 조회에서 끊긴 BillingClient 재시작 처리
            CoroutineScope(defaultDispatcher).launch {
                awaitStartConnection()
            }
        }
        LoggerImpl.d("[HiveIAP] PlayStoreHelper queryPurchases Result: ${result.billingResult.responseCode} (${result.billingResult.debugMessage})")
        return result
    }

    /**
     * Finds an owned INAPP purchase by SKU and consumes it by token. If none is found, including
     * when reconnecting fails inside awaitFindPurchase, it resumes with ITEM_NOT_OWNED and null.
     */
    suspend fun awaitConsumePurchase(sku: String): Pair<BillingResult, Purchase?> = run {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $sku")
        suspendCancellableCoroutine { cont ->
            CoroutineScope(defaultDispatcher).launch {
                // 소모성 재화의 토큰 정보를 알아오고
                val purchase = awaitFindPurchase(sku, BillingClient.SkuType.INAPP)
                    ?: return@launch run {
                     val billingResult = BillingResult.newBuilder()
                         .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                         .setDebugMessage("PlayStoreHelper awaitConsumePurchase item not owned: $sku")
                         .build()
                    if (cont.isActive) cont.resume(billingResult to null)
                }
                // 요청함
                val params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The consume result is paired with the found purchase whatever its response code.
                getBillingClient().consumeAsync(params, ConsumeResponseListener { billingResult, _ ->
                    if (cont.isActive) cont.resume(billingResult to purchase)
                })
            }
        }
    }

    /**
     * Same path as awaitConsumePurchase, but it looks up SUBS purchases and acknowledges the token
     * instead of consuming it.
     */
    suspend fun awaitAcknowledgePurchase(sku: String): Pair<BillingResult, Purchase?> = run {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $sku")
        suspendCancellableCoroutine { cont ->
            CoroutineScope(defaultDispatcher).launch {
                // 구독 재화의 토큰 정보를 알아오고
                val purchase = awaitFindPurchase(sku, BillingClient.SkuType.SUBS)
                    ?: return@launch run {
                        val billingResult = BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                            .setDebugMessage("PlayStoreHelper awaitAcknowledgePurchase item not owned: $sku")
                            .build()
                        if (cont.isActive) cont.resume(billingResult to null)
                    }
                // 요청함
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                getBillingClient().acknowledgePurchase(params, AcknowledgePurchaseResponseListener { billingResult ->
                    if (cont.isActive) cont.resume(billingResult to purchase)
                })
            }
        }
    }

    /**
     * Searches in two stages and returns the first purchase whose sku matches. It checks owned
     * purchases from queryPurchases first, then the purchase history, and gives null after a
     * failed reconnect or when neither stage finds a match.
     */
    private suspend fun awaitFindPurchase(sku: String, @BillingClient.SkuType skuType: String): Purchase? =
        run {
            LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $sku")
            suspendCancellableCoroutine { cont ->
                CoroutineScope(defaultDispatcher).launch {
                    if (!getBillingClient().isReady || !isConnected) {
                        if (!awaitStartConnection()) {
                            LoggerImpl.e("[HiveIAP] PlayStoreHelper findPurchase reconnect failed")
                            if (cont.isActive) cont.resume(null)
                            return@launch
                        }
                    }
                    // 먼저 쿼리를 해보고
                    kotlin.runCatching {
                        queryPurchases(skuType)
                    }.onSuccess {
                        it.purchasesList?.find { purchase -> purchase.sku == sku }?.let { purchase ->
                            LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchases: $sku")
                            if (cont.isActive) cont.resume(purchase)
                            // Leaving here keeps the history query from running once an owned
                            // purchase has answered.
                            return@launch
                        }
                    }
                    // 쿼리에서 검색한 결과가 없으면 구매내역을 쿼리해본다.
                    kotlin.runCatching {
                        // A history record is turned back into a Purchase from its original JSON
                        // and signature. If records is null or nothing matches, the caller resumes
                        // with null.
                        getBillingClient().queryPurchaseHistoryAsync(skuType, PurchaseHistoryResponseListener { _, records ->
                            val purchase = records?.find { record -> record.sku == sku }
                                ?.let { record -> Purchase(record.originalJson, record.signature) }
                            if (cont.isActive) cont.resume(purchase)
                        })
                    }.onFailure {
                        LoggerImpl.w("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchaseHistoryAsync exception: $it")
                        if (cont.isActive) cont.resume(null)
                    }
                }
            }
        }
}
