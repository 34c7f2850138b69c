/*
 * Connects to Google Play billing, caches product details and runs purchases, subscription
 * changes, restores and transaction finishing, reporting each outcome through IAPV4Impl or the
 * caller's listener. marketConnect must succeed first: it fills playStoreProducts, and purchase,
 * restore and transactionFinish all look products up there and through getProductInfo. The
 * isPurchasing and isRestoring flags make purchases and restores exclusive of each other. They are
 * set under @Synchronized before any asynchronous work starts and are cleared on every completion
 * path, with onDestroy also resetting them. Billing calls run in coroutines on the Default
 * dispatcher, and only marketConnect switches its callbacks to Main.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A single shared instance, so the flags, the product cache and the helper survive across
 * activities. Lifecycle calls from any activity act on the same state.
 */
object PlayStore : BaseMarketAPI() {

    /**
     * Default carries the suspending billing queries. Main is used only to deliver marketConnect
     * results to its listener.
     */
    private val defaultDispatcher = Dispatchers.Default
    private val mainDispatcher = Dispatchers.Main

    /**
     * True from the moment a purchase or subscription update is accepted until finishPurchase
     * runs, or until the update path rejects the product. While it is true, new purchases and
     * restores are refused with IN_PROGRESS.
     */
    internal var isPurchasing = false
    /**
     * True while a restore query is in flight. internalRestore clears it on each exit path,
     * including the exception handler.
     */
    internal var isRestoring = false

    /**
     * Keyed by SKU and holding both in-app and subscription products. marketConnect adds or
     * overwrites entries on each full query, and nothing in this object removes them.
     */
    internal val playStoreProducts = HashMap<String, PlayStoreProduct>()

    init {
        LoggerImpl.v("[HiveIAP] create PlayStore")
    }

    /**
     * Handed to PlayStoreHelper as its update callback. Its body is empty; purchase outcomes reach
     * finishPurchase through the per-call callback given to purchaseFlow instead.
     */
    private val purchaseUpdateListener: () -> Unit = {}

    /**
     * Built when the object is first accessed, using whichever activity
     * HiveActivity.recentActivity holds at that moment.
     */
    internal val playStoreHelper = PlayStoreHelper(HiveActivity.recentActivity, purchaseUpdateListener)

    override fun onResume(activity: Activity) {
        super.onResume(activity)

        LoggerImpl.v("[HiveIAP] PlayStore resume")
        // The helper resumes after the base class, mirroring onPause, where the helper pauses
        // before the base class does.
        playStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore pause")
        playStoreHelper.onPause()
        super.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore destroy")
        // Clearing isInitialized makes the next marketConnect rerun the product queries instead of
        // taking the skip path. Clearing both busy flags keeps an interrupted purchase or restore
        // from blocking later calls.
        isInitialized = false
        isPurchasing = false
        isRestoring = false

        playStoreHelper.onDestroy()
        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")

        val supportTypes = ArrayList<IAPV4Type>().apply {
            add(IAPV4Type.GOOGLE_PLAYSTORE)
        }

        // With no configured pids there is nothing to query. The listener is called synchronously
        // on the caller's thread here, unlike the later paths.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] PlayStore pids is nothing"), supportTypes)
            return
        }

        market.marketPidList.forEach { LoggerImpl.i("[HiveIAP] PlayStore pid : $it") }

        CoroutineScope(defaultDispatcher).launch {

            LoggerImpl.i("[HiveIAP] PlayStore starting setup")

            // The connection is attempted on every call, even when already initialized. The
            // isInitialized skip check comes only after this succeeds.
            if (!playStoreHelper.awaitStartConnection()) {
                LoggerImpl.w("[HiveIAP] PlayStore connection failed")
                isInitialized = false
                // Like the later failure paths, this callback is switched to mainDispatcher.
                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreSetupFail, "[HiveIAP] PlayStore connection failed"), supportTypes)
                }
                return@launch
            }

            // A second successful connect reports success without requerying, so products added to
            // the pid lists after the first setup are not loaded until onDestroy clears
            // isInitialized.
            if (isInitialized) {
                LoggerImpl.i("[HiveIAP] PlayStore was isInitialized, skip.")
                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success (skip)"), supportTypes)
                }
                return@launch
            }

            // inapp
            val pidList = ArrayList<String>().apply {
                market.marketPidList.forEach { add(it) }
            }

            // A null list means the query itself failed and aborts setup. A non-null list may
            // still be missing some requested pids.
            val detailsList = playStoreHelper.awaitQueryConsumableSkuDetails(pidList)
            if (detailsList == null) {
                LoggerImpl.w("[HiveIAP] PlayStore consumable query sku detail error")
                isInitialized = false
                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore consumable query sku detail error"), supportTypes)
                }
                return@launch
            }

            // Products are keyed by the SKU returned from Play, not by the requested pid. For
            // example, requesting "a" and "b" and receiving details only for "a" stores one entry,
            // logs "b" as not existing below, and setup still succeeds.
            detailsList.forEach {
                playStoreProducts[it.sku] = PlayStoreProduct(it)
                LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[${it.sku}]: $it")
            }

            // This loop only logs which configured pids resolved. A missing pid does not fail the
            // connection.
            market.marketPidList.forEach {
                if (playStoreProducts.containsKey(it)) {
                    LoggerImpl.v("[HiveIAP] PlayStore consumable playStoreProducts[${it}]: ${playStoreProducts[it]}")
                } else {
                    LoggerImpl.v("[HiveIAP] PlayStore consumable playStoreProducts[${it}]: does not exist")
                }
            }

            // subscriptions
            if (market.marketSubscriptionPidList.isNotEmpty()) {
                val subsPidList = ArrayList<String>().apply {
                    market.marketSubscriptionPidList.forEach { add(it) }
                }

                val detailsList = playStoreHelper.awaitQuerySubsSkuDetails(subsPidList)
                if (detailsList == null) {
                    LoggerImpl.w("[HiveIAP] PlayStore subs query sku detail error")
                    isInitialized = false
                    withContext(mainDispatcher) {
                        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore subs query sku detail error"), supportTypes)
                    }
                    return@launch
                }

                detailsList.forEach {
                    playStoreProducts[it.sku] = PlayStoreProduct(it)
                    LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[${it.sku}]: $it")
                }

                market.marketSubscriptionPidList.forEach {
                    if (playStoreProducts.containsKey(it)) {
                        LoggerImpl.v("[HiveIAP] PlayStore subs playStoreProducts[${it}]: ${playStoreProducts[it]}")
                    } else {
                        LoggerImpl.v("[HiveIAP] PlayStore subs playStoreProducts[${it}]: does not exist")
                    }
                }
            }

            LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful. setup finished.")
            // isInitialized is set only here, after every required query succeeded.
            isInitialized = true
            withContext(mainDispatcher) {
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"), supportTypes)
            }
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")
        // The list is a snapshot of every cached product, in-app and subscription alike, taken at
        // call time.
        internalProductInfo("PlayStore", ArrayList<PlayStoreProduct>().apply { playStoreProducts.forEach { add(it.value) } }, listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore getSubscriptionProductInfo")
        // Passes the same all-products snapshot as getProductInfo; internalSubscriptionProductInfo
        // receives both kinds.
        internalSubscriptionProductInfo("PlayStore", ArrayList<PlayStoreProduct>().apply { playStoreProducts.forEach { add(it.value) } }, listener)
    }

    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $marketPid")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchase error: now Restoring!"), null, listener)
            return
        }

        // All three must be present: a non-blank pid, base-class product info and cached SKU
        // details. Calling this before marketConnect has filled the cache leads to INVALID_PARAM.
        val productInfo = getProductInfo(marketPid)
        val playStoreProduct = playStoreProducts[marketPid]
        val skuDetails = playStoreProduct?.skuDetails
        when {
            marketPid.isNotBlank() && productInfo != null && skuDetails != null -> {
                LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $marketPid")
                // Set before the flow is launched. finishPurchase clears it, so the flag stays
                // true until the billing result callback arrives.
                isPurchasing = true
                // Passing null as the existing purchase makes this a plain new purchase, in
                // contrast to purchaseSubscriptionUpdate.
                playStoreHelper.purchaseFlow(HiveActivity.recentActivity, skuDetails, null, IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)) { billingResult, purchase ->
                    finishPurchase(playStoreProduct, billingResult, purchase, listener)
                }
            }

            else -> {
                LoggerImpl.w("[HiveIAP] PlayStore purchase error: need product info for market pid: $marketPid")
                IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] PlayStore purchase error: need product info for market pid"), null, listener)
            }
        }
    }

    /**
     * Same guards as purchase, but the lookup and purchase query run in a coroutine, so the busy
     * flag is set before launching.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate: $marketPid / $oldMarketPid")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"), null, listener)
            return
        }

        // The flag is set under @Synchronized with the busy checks above, so a second call that
        // arrives before this coroutine runs is refused as IN_PROGRESS.
        isPurchasing = true
        CoroutineScope(defaultDispatcher).launch {

            val productInfo = getProductInfo(marketPid)
            val playStoreProduct = playStoreProducts[marketPid]
            val skuDetails = playStoreProduct?.skuDetails
            // Queries the currently owned subscriptions to find the one being replaced. If
            // oldMarketPid is null or not owned, purchase stays null and the flow runs as a new
            // subscription.
            val purchaseResult = playStoreHelper.queryPurchases(BillingClient.SkuType.SUBS)
            val purchase = purchaseResult.purchasesList?.firstOrNull { it.sku == oldMarketPid }

            when {
                marketPid.isNotBlank() && productInfo != null && skuDetails != null -> {
                    LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate")
                    playStoreHelper.purchaseFlow(HiveActivity.recentActivity, skuDetails, purchase, IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)) { billingResult, updatedPurchase ->
                        finishPurchase(playStoreProduct, billingResult, updatedPurchase, listener)
                    }
                }

                else -> {
                    LoggerImpl.w("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid: $marketPid")
                    // This path never reaches finishPurchase, so the flag must be cleared here or
                    // every later purchase and restore would be refused.
                    isPurchasing = false
                    IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"), null, listener)
                }
            }
        }
    }

    @Synchronized
    override fun restore(listener: IAPV4RestoreListener) {
        internalRestore(BillingClient.SkuType.INAPP, listener)
    }

    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        internalRestore(BillingClient.SkuType.SUBS, listener)
    }

    /**
     * Shared by in-app and subscription restore. billingSkuType selects which owned purchases Play
     * returns. Every exit clears isRestoring before notifying IAPV4Impl.
     */
    private fun internalRestore(billingSkuType: String, listener: IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore $billingSkuType restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore $billingSkuType restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore $billingSkuType restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"), null, listener)
            return
        }
        isRestoring = true

        CoroutineScope(defaultDispatcher).launch {
            try {
                val result: Purchase.PurchasesResult = playStoreHelper.queryPurchases(billingSkuType)
                // A non-OK code or a null list counts as a failed restore. It is reported as
                // RESPONSE_FAIL rather than as nothing owned.
                if (result.responseCode != BillingClient.BillingResponseCode.OK || result.purchasesList == null) {
                    val message = "[HiveIAP] PlayStore $billingSkuType restore queryPurchases failed: ${result.billingResult.responseCode} (${result.billingResult.debugMessage})"
                    LoggerImpl.w(message)
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message), null, listener)
                    return@launch
                }

                LoggerImpl.d("[HiveIAP] PlayStore $billingSkuType restore query was successful.")

                val receipts = ArrayList<PlayStoreReceipt>()
                result.purchasesList!!.forEach { purchase ->

                    if (purchase?.purchaseState != Purchase.PurchaseState.PURCHASED) {
                        return@forEach
                    }

                    val playStoreProduct = playStoreProducts[purchase.sku]
                    val productInfo = getProductInfo(purchase.sku)
                    // A purchase whose SKU is not cached or has no product info is logged and
                    // dropped. For example, two owned purchases with only one known SKU yield one
                    // receipt and a success result.
                    if (playStoreProduct != null && productInfo != null) {
                        receipts.add(PlayStoreReceipt(productInfo, playStoreProduct, purchase))
                    } else {
                        LoggerImpl.e("[HiveIAP] PlayStore $billingSkuType restored but unknown product: (${purchase.sku})")
                    }
                }

                // Either no purchases or none usable: reported as RESTORE_NOT_OWNED, not as an
                // error.
                if (receipts.isEmpty()) {
                    LoggerImpl.i("[HiveIAP] PlayStore $billingSkuType restore not owned.")
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] PlayStore $billingSkuType restore not owned"), null, listener)
                    return@launch
                }

                LoggerImpl.i("[HiveIAP] PlayStore $billingSkuType restore owned. : ${receipts.size}")
                isRestoring = false
                IAPV4Impl.onRestoreFinish(ResultAPI(), receipts, listener)
            } catch (exception: Throwable) {
                val message = "[HiveIAP] PlayStore $billingSkuType restore queryPurchases exception: $exception"
                LoggerImpl.w(message)
                isRestoring = false
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message), null, listener)
            }
        }
    }

    /**
     * There are no busy-flag checks here, so finishing can run during a purchase or restore. The
     * work happens in a coroutine, and the listener is called from it.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] PlayStore transactionFinish : $marketPid")
        CoroutineScope(defaultDispatcher).launch {

            val playStoreProduct = playStoreProducts[marketPid]
            val productInfo = getProductInfo(marketPid)
            var receipt: PlayStoreReceipt? = null
            val responseCode = when {
                // An unknown pid never reaches the billing client. ITEM_UNAVAILABLE then falls to
                // the generic failure branch below as RESPONSE_FAIL.
                playStoreProduct == null || productInfo == null -> {
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                }

                // Any product whose type is not INAPP is treated as a subscription and only
                // acknowledged, so it stays owned.
                playStoreProduct.type != BillingClient.SkuType.INAPP -> {
                    // not inapp: acknowledge only
                    val (acknowledgePurchaseBillingResult, purchase) = playStoreHelper.awaitAcknowledgePurchase(marketPid)
                    if (acknowledgePurchaseBillingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
                        receipt = PlayStoreReceipt(productInfo, playStoreProduct, purchase)
                    }
                    acknowledgePurchaseBillingResult.responseCode
                }

                else -> {
                    // consumable
                    val (consumeBillingResult, purchase) = playStoreHelper.awaitConsumePurchase(marketPid)
                    if (consumeBillingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
                        receipt = PlayStoreReceipt(productInfo, playStoreProduct, purchase)
                    }
                    consumeBillingResult.responseCode
                }
            }

            val result: ResultAPI = when (responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    LoggerImpl.i("[HiveIAP] PlayStore transactionFinish successful")
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore transactionFinish successful")
                }

                // Not owned maps to NOT_OWNED, separate from other failures, so callers can tell a
                // missing purchase from a billing error.
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                    val message = "[HiveIAP] PlayStore transactionFinish - not owned purchase item : $marketPid"
                    LoggerImpl.d(message)
                    ResultAPI(ResultAPI.NOT_OWNED, ResultAPI.Code.IAPV4PlayStoreFinishFail, message)
                }

                else -> {
                    val message = "[HiveIAP] PlayStore transactionFinish consume failed: $responseCode"
                    LoggerImpl.w(message)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail, message)
                }
            }
            // receipt is null on every path except an OK response with a found purchase.
            IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
        }
    }

    /**
     * Completion callback for both purchase paths. It maps the billing response to a ResultAPI,
     * builds a receipt only for a completed purchase, then releases both busy flags.
     */
    private fun finishPurchase(playStoreProduct: PlayStoreProduct?, billingResult: BillingResult, purchase: Purchase?, listener: IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("\n    purchase: $purchase")
        val result: ResultAPI = when {
            // OK alone is not enough: an OK result with a null purchase falls to the branch below
            // and, matching neither named code, becomes RESPONSE_FAIL with the OK code in its
            // message.
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null -> {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        LoggerImpl.d("[HiveIAP] PlayStore purchase successful")
                        ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore purchase successful")
                    }

                    // A pending purchase is reported as ITEM_PENDING with no receipt, because the
                    // receipt check below requires the PURCHASED state.
                    Purchase.PurchaseState.PENDING -> {
                        LoggerImpl.d("[HiveIAP] PlayStore purchase PENDING")
                        ResultAPI(ResultAPI.ITEM_PENDING, ResultAPI.Code.IAPV4PlayStorePending, "[HiveIAP] PlayStore purchase PENDING")
                    }

                    else -> {
                        LoggerImpl.w("[HiveIAP] PlayStore purchase UNSPECIFIED_STATE")
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE")
                    }
                }
            }

            else -> {
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        LoggerImpl.w("[HiveIAP] PlayStore purchase user canceled")
                        ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] PlayStore purchase user canceled")
                    }

                    // The item is already owned, so the result asks the caller to restore rather
                    // than retry the purchase.
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        LoggerImpl.w("[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
                        ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
                    }

                    else -> {
                        val message = "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode}"
                        LoggerImpl.w(message)
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, message)
                    }
                }
            }
        }

        var receipt: PlayStoreReceipt? = null
        // Success is not enough without product info: if getProductInfo returns null for the SKU,
        // the result stays successful but the receipt is null.
        if (result.isSuccess && purchase?.purchaseState == Purchase.PurchaseState.PURCHASED) {
            getProductInfo(purchase.sku)?.let {
                // When the cached product is missing, a PlayStoreProduct built from the SKU alone
                // stands in for it.
                receipt = PlayStoreReceipt(it, playStoreProduct ?: PlayStoreProduct(purchase.sku), purchase)
            }
        }

        // Both flags are cleared on every outcome, including failures and cancellations, before
        // the listener is notified, so the callback can start a new purchase.
        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onPurchaseFinish(result, receipt, listener)
    }
}
