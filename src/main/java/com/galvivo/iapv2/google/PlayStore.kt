/*
 * Adapts the Play Billing client to the IAPV2 market interface as a process-wide singleton.
 * initialize connects through PlayStoreHelper, queries details for the market's pid list and
 * caches them in playStoreProducts, which getShopInfo, purchase and restore then read. A purchase
 * launches the billing flow, and finishPurchase reports the outcome to IAPV2Network, consumes the
 * item once the server marks the transaction finished, and answers through IAPV2Impl. Restore
 * queries owned in-app purchases, re-sends each to the server and consumes the ones the server
 * finished. The isPurchasing and isRestoring flags keep purchase and restore from overlapping.
 */
package com.galvivo.iapv2.google

import android.annotation.SuppressLint
import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys.KEY_additionalinfo
import com.prilerex.hivecore.HiveKeys.KEY_currency
import com.prilerex.hivecore.HiveKeys.KEY_market_fail_msg
import com.prilerex.hivecore.HiveKeys.KEY_market_pid
import com.prilerex.hivecore.HiveKeys.KEY_market_purchase_status
import com.prilerex.hivecore.HiveKeys.KEY_pid
import com.prilerex.hivecore.HiveKeys.KEY_price
import com.prilerex.hivecore.HiveKeys.KEY_purchase_data
import com.prilerex.hivecore.HiveKeys.KEY_receipt
import com.prilerex.hivecore.HiveKeys.KEY_request_type
import com.prilerex.hivecore.HiveKeys.KEY_server_id
import com.prilerex.hivecore.HiveKeys.KEY_signature
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.IAP.IAPBalanceInfoListener
import com.galvivo.IAP.IAPMarketInfoListener
import com.galvivo.IAP.IAPProduct
import com.galvivo.IAP.IAPShopInfoListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.google.PlayStoreHelper
import com.galvivo.iapv4.google.PlayStoreProduct
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.IAPV2Impl
import unnamed.IAPV2Impl.InternalPurchaseListener
import unnamed.IAPV2Impl.InternalRestoreListener

/**
 * The lint suppression covers this singleton holding playStoreHelper, which is built with whatever
 * Activity HiveActivity reports as most recent when the object is first touched.
 */
@SuppressLint("StaticFieldLeak")
internal object PlayStore : IAPV2BaseMarketAPI() {
    /**
     * Billing work runs on defaultDispatcher. Only initialize switches back to mainDispatcher for
     * its listener; restore and finishPurchase call IAPV2Impl from inside their defaultDispatcher
     * coroutines.
     */
    private val defaultDispatcher = Dispatchers.Default
    private val mainDispatcher = Dispatchers.Main

    init {
        LoggerImpl.v("[HiveIAP] create PlayStore")
    }

    /**
     * Cached store products keyed by the market SKU that the details query returns. initialize
     * adds or overwrites entries and nothing here removes them, so entries from an earlier
     * initialize stay until a later query replaces them.
     */
    private val playStoreProducts: HashMap<String, PlayStoreProduct> = HashMap()

    // Update callback handed to PlayStoreHelper
    private val purchaseUpdateListener: () -> Unit = {}

    /**
     * Created once, during object initialization, so its Activity is fixed from that moment;
     * purchase passes the Activity that is current at call time to each purchase flow.
     */
    private val playStoreHelper = PlayStoreHelper(HiveActivity.getRecentActivity(), purchaseUpdateListener)
    /**
     * isPurchasing is set in purchase and cleared by finishPurchase; isRestoring is set in restore
     * and cleared on every exit of its coroutine. purchase and restore both check the two flags
     * and refuse with an IN_PROGRESS result while either is set.
     */
    private var isPurchasing = false
    private var isRestoring = false

    /**
     * Forwards to the helper after the base class resumes, while onPause forwards before the base
     * class pauses, so the helper's work is nested inside the base lifecycle.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)

        LoggerImpl.v("[HiveIAP] PlayStore resume")
        playStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore pause")
        playStoreHelper.onPause()
        super.onPause(activity)
    }

    /**
     * Clearing isInitialized forces the next initialize to query product details again instead of
     * taking its skip branch. Clearing both flags keeps a flow cut off by destroy from blocking
     * later purchase and restore calls.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore destroy")

        isInitialized = false
        isPurchasing = false
        isRestoring = false

        playStoreHelper.onDestroy()
        super.onDestroy(activity)
    }

    /**
     * Answers the listener on each path it finishes: synchronously on the calling thread when the
     * pid list is empty, otherwise from a background coroutine that switches to the main
     * dispatcher before every callback.
     */
    override fun initialize(listener: IAPMarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")

        val iapTypes = arrayListOf(IAP.IAPType.GOOGLE_PLAYSTORE)

        // An empty pid list fails before any connection is attempted, and nothing is queried or
        // cached.
        if (market.marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")
            isInitialized = false

            listener.onIAPMarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPFailMarketInitialize,
                    "[HiveIAP] PlayStore pids is nothing"
                ), iapTypes
            )
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] PlayStore pid : $pid")
        }

        // Setup runs off the main thread because connecting and querying suspend. Every callback
        // is switched to the main dispatcher.
        CoroutineScope(defaultDispatcher).launch {
            LoggerImpl.i("[HiveIAP] PlayStore starting setup")

            // The connection is attempted on every call, even when already initialized, so the
            // skip branch below is reached only after a successful connection.
            val isConnected = playStoreHelper.awaitStartConnection()
            if (!isConnected) {
                LoggerImpl.w("[HiveIAP] PlayStore connection failed")
                isInitialized = false

                withContext(mainDispatcher) {
                    listener.onIAPMarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPPlayStoreSetupFail,
                            "[HiveIAP] PlayStore connection failed"
                        ), iapTypes
                    )
                }
                return@launch
            }

            // isInitialized means an earlier call already completed the details query, so the
            // cache is reused as it stands and no new query is made.
            if (isInitialized) {
                LoggerImpl.i("[HiveIAP] PlayStore was isInitialized, skip.")

                withContext(mainDispatcher) {
                    listener.onIAPMarketInfo(
                        ResultAPI(
                            ResultAPI.SUCCESS,
                            ResultAPI.Code.Success,
                            "[HiveIAP] PlayStore success (skip)"
                        ), iapTypes
                    )
                }
                return@launch
            }

            // Copies the market pids into a fresh ArrayList for the details query.
            val inappSkuList = ArrayList<String>()
            for (pid in market.marketPidList) {
                inappSkuList.add(pid)
            }

            val skuDetailsList = playStoreHelper.awaitQueryConsumableSkuDetails(inappSkuList)
            // Null means the query itself failed. An empty list is not null, so it falls through
            // to success with nothing added to the cache.
            if (skuDetailsList == null) {
                LoggerImpl.w("[HiveIAP] PlayStore consumable query sku detail error")
                isInitialized = false

                withContext(mainDispatcher) {
                    listener.onIAPMarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPPlayStoreQueryInventoryFail,
                            "[HiveIAP] PlayStore consumable query sku detail error"
                        ), iapTypes
                    )
                }
                return@launch
            }

            // Each returned detail is cached under its own sku. A pid the store did not return
            // gets no entry, and a later purchase for it fails in purchase's product lookup.
            for (skuDetails in skuDetailsList) {
                playStoreProducts[skuDetails.sku] = PlayStoreProduct(skuDetails)
                LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[${skuDetails.sku}]: $skuDetails")
            }

            // Only logs which requested pids are present in the cache; it changes nothing.
            for (pid in market.marketPidList) {
                if (playStoreProducts.containsKey(pid)) {
                    LoggerImpl.v("[HiveIAP] PlayStore consumable playStoreProducts[$pid]: ${playStoreProducts[pid]}")
                } else {
                    LoggerImpl.v("[HiveIAP] PlayStore consumable playStoreProducts[$pid]: does not exist")
                }
            }

            LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful. setup finished.")
            // Set before the callback is posted, so a listener that calls back into this object
            // sees the market as initialized.
            isInitialized = true

            withContext(mainDispatcher) {
                listener.onIAPMarketInfo(
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"), iapTypes
                )
            }
        }
    }

    /**
     * Passes a copy of the cached products, which is empty until an initialize call has completed
     * its query.
     */
    override fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore shopInfo")

        internalShopInfo(
            "PlayStore",
            playStoreProducts.values.toMutableList<MarketProduct>(),
            locationCode,
            listener
        )
    }

    /**
     * The monitor on this object makes the flag checks and the setting of isPurchasing one step
     * with respect to other purchase and restore calls, which lock the same monitor.
     */
    @Synchronized
    override fun purchase(pid: String, listener: InternalPurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $pid")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Purchasing!")

            IAPV2Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressPurchasing,
                    "[HiveIAP] PlayStore purchase error: now Purchasing!"
                ), null, listener
            )
            return
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Restoring!")

            IAPV2Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressRestoring,
                    "[HiveIAP] PlayStore purchase error: now Restoring!"
                ), null, listener
            )
            return
        }

        // Resolves in three links: game pid to IAPProduct through getProductInfo, its marketPid to
        // the cached PlayStoreProduct, then to that product's skuDetails. For example, a pid the
        // game knows whose marketPid the store query did not return yields a null playStoreProduct
        // and ends in IAPNeedShopInitialize.
        val gameProduct = getProductInfo(pid)
        val playStoreProduct = playStoreProducts[gameProduct?.marketPid]
        val skuDetails = playStoreProduct?.skuDetails

        // A blank pid, or a break in any link, answers with INVALID_PARAM, leaves the flags
        // untouched and never starts the billing flow.
        if (pid.isBlank() || gameProduct == null || playStoreProduct == null || skuDetails == null) {
            LoggerImpl.w("[HiveIAP] PlayStore purchase error: need product info for pid: $pid")

            IAPV2Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPNeedShopInitialize,
                    "[HiveIAP] PlayStore purchase error: need product info for pid"
                ), null, listener
            )
            return
        }

        LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $pid")

        // Set just before the flow starts; from here on only finishPurchase clears it, so the
        // flow's callback must reach finishPurchase for later purchases and restores to proceed.
        isPurchasing = true
        playStoreHelper.purchaseFlow(
            HiveActivity.getRecentActivity(),
            skuDetails,
            null,
            IAPV2Impl.getObfuscatedAccountId(HiveLifecycle.account)
        ) { billingResult, purchase ->
            finishPurchase(gameProduct, playStoreProduct, billingResult, purchase, listener)
        }
    }

    @Synchronized
    override fun restore(listener: InternalRestoreListener) {
        // Only in-app purchases are queried here; no other SKU type is restored by this method.
        val skuType = BillingClient.SkuType.INAPP
        LoggerImpl.i("[HiveIAP] PlayStore $skuType restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore $skuType restore error: now Purchasing!")

            IAPV2Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressPurchasing,
                    "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"
                ), null, listener
            )
            return
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore $skuType restore error: now Restoring!")

            IAPV2Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressRestoring,
                    "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"
                ), null, listener
            )
            return
        }
        // Set under the lock before the coroutine starts, so a purchase or second restore that
        // arrives meanwhile is refused. Every exit of the coroutine below clears it before
        // answering.
        isRestoring = true

        CoroutineScope(defaultDispatcher).launch {
            try {
                val purchasesResult = playStoreHelper.queryPurchases(skuType)
                val purchases = purchasesResult.purchasesList
                // The query counts as failed when the response code is not OK or the purchase list
                // is null, and the restore ends with IAPFailRestore without contacting the server.
                if (purchasesResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
                    val msg =
                        "[HiveIAP] PlayStore $skuType restore queryPurchases failed: ${purchasesResult.billingResult.responseCode} (${purchasesResult.billingResult.debugMessage})"
                    LoggerImpl.w(msg)

                    isRestoring = false
                    IAPV2Impl.onRestoreFinish(
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, msg),
                        null,
                        listener
                    )
                    return@launch
                }

                LoggerImpl.d("[HiveIAP] PlayStore $skuType restore query was successful.")

                // A finished transaction replaces localResult unconditionally, and an unfinished
                // one replaces it only when its errorCode is higher, so the last replacement wins.
                // For example, a finished purchase whose result has errorCode 3 followed by an
                // unfinished one with errorCode 7 leaves the errorCode 7 result.
                var localResult = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "UNKNOWN")
                val responsePurchaseList = mutableListOf<Pair<IAPProduct, String>>()

                purchases.forEach { purchase ->
                    try {
                        // A purchase whose SKU maps to no game product is skipped without
                        // contacting the server.
                        val gameProduct = getProductInfoByMarketPid(purchase.sku) ?: return@forEach

                        // Same body as finishPurchase's success request except for request type 2
                        // instead of 1 and a JSON null in place of the caller's additional info.
                        val requestJson = JSONObject().also {
                            put(it, KEY_receipt, JSONObject().also { json ->
                                put(json, KEY_purchase_data, purchase.originalJson)
                                put(json, KEY_signature, purchase.signature)
                            })
                            put(it, KEY_pid, gameProduct.gamePid)
                            put(it, KEY_price, gameProduct.price)
                            put(it, KEY_currency, gameProduct.currency)
                            put(it, KEY_market_pid, purchase.sku)
                            put(it, KEY_market_purchase_status, 1) // success
                            put(it, KEY_request_type, 2)
                            put(it, KEY_server_id, Configuration.getServerId())
                            put(it, KEY_additionalinfo, JSONObject.NULL)
                        }

                        // The isEmpty check below reads responsePurchaseList right after this
                        // loop, so only entries added by callbacks that have already run by then
                        // are counted.
                        IAPV2Network.purchaseSync(requestJson) { result, _, product, transactionId, isTransactionFinish ->
                            LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $result")

                            // A purchase is kept for consuming only when the server reports the
                            // transaction finished and returns both a product and a non-blank
                            // transaction id.
                            if (isTransactionFinish && product != null && !transactionId.isNullOrBlank()) {
                                LoggerImpl.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response isTransactionFinish true")
                                responsePurchaseList.add(Pair(product, transactionId))
                                localResult = result
                            } else {
                                if (localResult.errorCode < result.errorCode) {
                                    localResult = result
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // An exception for one purchase is logged and the loop goes on with the
                        // next, so one bad purchase does not stop the rest.
                        LoggerImpl.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: $e")
                    }
                }

                // An empty list answers RESTORE_NOT_OWNED even when purchases were found but the
                // server finished none of them, and localResult is discarded.
                if (responsePurchaseList.isEmpty()) {
                    LoggerImpl.i("[HiveIAP] PlayStore $skuType restore not owned.")

                    isRestoring = false
                    IAPV2Impl.onRestoreFinish(
                        ResultAPI(
                            ResultAPI.RESTORE_NOT_OWNED,
                            ResultAPI.Code.IAPNothingToRestore,
                            "[HiveIAP] PlayStore $skuType restore not owned"
                        ), null, listener
                    )
                } else {
                    LoggerImpl.i("[HiveIAP] PlayStore $skuType restore owned. : ${responsePurchaseList.size}")

                    // Consuming runs in this coroutine, so the outer try covers it: an exception
                    // there clears isRestoring and answers the listener.
                    run {
                        // The four lists grow together, so index i in each refers to the same
                        // consumed purchase; the goods-code list gets an empty string for each
                        // entry.
                        val productList = arrayListOf<MarketProduct>() // fail 제외
                        val successProductList = arrayListOf<IAPProduct>()
                        val successPurchaseIDList = arrayListOf<String>()
                        val subscriptionProductGoodsCodeList = arrayListOf<String>()
                        for ((product, transactionId) in responsePurchaseList) {
                            // Consumes by market pid, and only after the server finished the
                            // transaction. A purchase whose consume fails is logged and left out
                            // of all four lists, while localResult stays as the server set it.
                            val (billingResult, consumedPurchase) = playStoreHelper.awaitConsumePurchase(product.marketPid)
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                LoggerImpl.i("[HiveIAP] PlayStore restore awaitConsumePurchase successful")

                                // A consumed purchase with no cached product is also left out of
                                // the answer.
                                val playStoreProduct = playStoreProducts[product.marketPid]

                                if (playStoreProduct != null) {
                                    // The receipt comes from the purchase that the consume call
                                    // returns, which may be null.
                                    playStoreProduct.receipt = consumedPurchase?.originalJson

                                    productList.add(playStoreProduct)
                                    successProductList.add(product)
                                    successPurchaseIDList.add(transactionId)
                                    subscriptionProductGoodsCodeList.add("")
                                }
                            } else {
                                LoggerImpl.w("[HiveIAP] PlayStore restore transaction consume error")
                            }
                        }

                        LoggerImpl.i("[HiveIAP] PlayStore restore consume end: ${responsePurchaseList.size}")

                        isRestoring = false
                        // The lists can all be empty here when every consume failed, and
                        // localResult is still passed as the overall result.
                        IAPV2Impl.onRestoreFinish(
                            localResult,
                            productList,
                            successProductList,
                            successPurchaseIDList,
                            subscriptionProductGoodsCodeList,
                            listener
                        )
                    }
                }
            } catch (e: Throwable) {
                val msg = "[HiveIAP] PlayStore $skuType restore queryPurchases exception: $e"
                LoggerImpl.w(msg)

                isRestoring = false
                IAPV2Impl.onRestoreFinish(
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, msg),
                    null,
                    listener
                )
            }
        }
    }

    /**
     * Balance is not available for this market; the listener is answered synchronously with
     * NOT_SUPPORTED and a balance of 0.
     */
    override fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore balance")

        LoggerImpl.w("[HiveIAP] PlayStore balance not supported api")
        listener.onIAPBalance(
                ResultAPI(
                        ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.IAPMarketNotSupportedAPI,
                        "[HiveIAP] PlayStore balance not supported api"
                ), 0
        )
    }

    /**
     * Answers synchronously with NOT_SUPPORTED and no market types.
     */
    override fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore showPayment")

        LoggerImpl.w("[HiveIAP] PlayStore showPayment not supported api")
        listener.onIAPMarketInfo(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPMarketNotSupportedAPI,
                "[HiveIAP] PlayStore showPayment not supported api"
            ), null
        )
    }

    /**
     * Answers synchronously with NOT_SUPPORTED and a balance of 0.
     */
    override fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore showCharge")

        LoggerImpl.w("[HiveIAP] PlayStore showCharge not supported api")
        listener.onIAPBalance(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPMarketNotSupportedAPI,
                "[HiveIAP] PlayStore showCharge not supported api"
            ), 0
        )
    }

    /**
     * Called from the purchaseFlow callback. Maps the billing outcome to a ResultAPI, then either
     * reports the purchase to the server and consumes it, or sends a failure record. Every outcome
     * clears both flags before IAPV2Impl.onPurchaseFinish.
     */
    fun finishPurchase(
        gameProduct: IAPProduct, playStoreProduct: PlayStoreProduct,
        billingResult: BillingResult, purchase: Purchase?, listener: InternalPurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("\n    purchase: $purchase")

        val localResult: ResultAPI
        // Success requires both an OK code and a purchase. OK with a null purchase falls to the
        // else branch, misses both named codes and becomes RESPONSE_FAIL with the OK code in its
        // message.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
            localResult = when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase successful")
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore purchase successful"
                    )
                }
                // A pending purchase maps to ITEM_PENDING. Which branch below it takes depends on
                // what ResultAPI.isFailure reports for that result.
                Purchase.PurchaseState.PENDING -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase PENDING")
                    ResultAPI(
                        ResultAPI.ITEM_PENDING,
                        ResultAPI.Code.IAPV4PlayStorePending,
                        "[HiveIAP] PlayStore purchase PENDING"
                    )
                }
                else -> {
                    val msg = "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE"
                    LoggerImpl.w(msg)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, msg)
                }
            }
        } else {
            localResult = when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    val msg = "[HiveIAP] PlayStore purchase user canceled"
                    LoggerImpl.w(msg)
                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, msg)
                }
                // An already-owned item maps to NEED_RESTORE, pointing the caller to restore,
                // which is the path that consumes purchases the store still holds.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    val msg = "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
                    LoggerImpl.w(msg)
                    ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, msg)
                }
                else -> {
                    val msg = "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode}"
                    LoggerImpl.w(msg)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, msg)
                }
            }
        }

        // The server is told about the purchase and asked to finish it only when the mapped result
        // is not a failure and a purchase object exists.
        if (!localResult.isFailure && purchase != null) {
            try {
                val requestJson = JSONObject().also {
                    put(it, KEY_receipt, JSONObject().also { json ->
                        put(json, KEY_purchase_data, purchase.originalJson)
                        put(json, KEY_signature, purchase.signature)
                    })
                    put(it, KEY_pid, gameProduct.gamePid)
                    put(it, KEY_price, gameProduct.price)
                    put(it, KEY_currency, gameProduct.currency)
                    put(it, KEY_market_pid, purchase.sku)
                    put(it, KEY_market_purchase_status, 1) // success
                    put(it, KEY_request_type, 1)
                    put(it, KEY_server_id, Configuration.getServerId())
                    // The caller's additional info from the listener goes into the request
                    // unchanged.
                    put(it, KEY_additionalinfo, listener.additionalInfo)
                }

                IAPV2Network.purchase(requestJson) { result, _, iapProduct, iapTransactionId, isTransactionFinish ->
                    LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $localResult")

                    // The reply is handled in a new background coroutine because consuming
                    // suspends.
                    CoroutineScope(defaultDispatcher).launch {
                        // When the server has not finished the transaction, its own result is
                        // forwarded and nothing is consumed, so the purchase stays owned in the
                        // store and a later restore query can return it.
                        if (!isTransactionFinish) {
                            LoggerImpl.w("[HiveIAP] PlayStore REQUEST_PURCHASE error: $localResult")

                            isPurchasing = false
                            isRestoring = false
                            IAPV2Impl.onPurchaseFinish(result, null, listener)
                            return@launch
                        }

                        LoggerImpl.d("[HiveIAP] PlayStore purchase isTransactionFinish : $isTransactionFinish")

                        // Consuming only after the server finished the transaction means every
                        // consumed item has been recorded by the server first.
                        val (consumeResult, _) = playStoreHelper.awaitConsumePurchase(purchase.sku)

                        // A good consume pairs the billing-side localResult with the cached
                        // product carrying the purchase JSON as its receipt. A failed consume
                        // yields NEED_RESTORE and no product, so the caller can finish the item
                        // through restore.
                        val localPair: Pair<ResultAPI, MarketProduct?> = if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            LoggerImpl.i("[HiveIAP] PlayStore purchase successful")
                            val playStoreProduct = playStoreProducts[purchase.sku]

                            playStoreProduct?.receipt = purchase.originalJson
                            localResult to playStoreProduct
                        } else {
                            LoggerImpl.w("[HiveIAP] PlayStore finish purchase transaction consume error")
                            ResultAPI(
                                ResultAPI.NEED_RESTORE,
                                ResultAPI.Code.IAPNeedRestore,
                                "[HiveIAP] PlayStore finish purchase transaction consume error"
                            ) to null
                        }

                        isPurchasing = false
                        isRestoring = false
                        // The server's product and transaction id are passed alongside the
                        // market-side result and product.
                        IAPV2Impl.onPurchaseFinish(
                            localPair.first,
                            localPair.second,
                            iapProduct,
                            iapTransactionId,
                            listener
                        )
                    }
                }
            } catch (e: Exception) {
                // An exception while building or sending the request answers NEED_RESTORE and
                // clears both flags.
                val msg = "[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e"
                LoggerImpl.e(msg)

                isPurchasing = false
                isRestoring = false
                IAPV2Impl.onPurchaseFinish(
                    ResultAPI(
                        ResultAPI.NEED_RESTORE,
                        ResultAPI.Code.IAPNeedRestore,
                        "[HiveIAP] PlayStore purchase Error : $e"
                    ), null, listener
                )
            }
        } else {
            try {
                // The failure record has a null receipt and status 0, and takes its market pid
                // from playStoreProduct.productId because purchase may be null here. The billing
                // debug message is sent as the fail message.
                val requestJson = JSONObject().also {
                    put(it, KEY_receipt, JSONObject.NULL)
                    put(it, KEY_pid, gameProduct.gamePid)
                    put(it, KEY_price, gameProduct.price)
                    put(it, KEY_currency, gameProduct.currency)
                    put(it, KEY_market_pid, playStoreProduct.productId)
                    put(it, KEY_market_purchase_status, 0) // fail
                    put(it, KEY_market_fail_msg, billingResult.debugMessage)
                    put(it, KEY_request_type, 1)
                    put(it, KEY_server_id, Configuration.getServerId())
                    put(it, KEY_additionalinfo, listener.additionalInfo)
                }

                // The server's reply to the failure record is only logged; the listener is
                // answered below without waiting for it.
                IAPV2Network.purchase(requestJson) { result, _, _, _, _ ->
                    LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log) : $result")
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: $e")
            }

            // Flags are cleared and the mapped billing result is returned whether or not sending
            // the failure record threw.
            isPurchasing = false
            isRestoring = false
            IAPV2Impl.onPurchaseFinish(localResult, null, listener)
        }
    }
}
