/*
 * Runs ONE store purchases for IAPV4 through a OneStoreHelper that is built on first use, calling
 * its await methods inside coroutines on Dispatchers.Default. marketConnect queries consumable and
 * subscription details and stores them in oneStoreProducts. Until it has done so, purchase and
 * transactionFinish fail for a pid. Purchase and restore share the object's lock and the
 * isPurchasing and isRestoring flags, so only one of them runs at a time, and each clears its flag
 * before reporting through IAPV4Impl. Lifecycle calls pass through to the helper. onDestroy drops
 * the helper, so the next call builds a new one with the current activity.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ONE store (IAP SDK v19+) for IAPV4, over [OneStoreHelper]. The app's licence key (the store's public key for the
 * app) comes from hive_config: `<providers><onestore licenseKey="..."/></providers>`; without it the market does
 * not connect. Consumables ("inapp") are consumed by transactionFinish, subscriptions ("auto") acknowledged.
 */
object OneStore : BaseMarketAPI() {

    /**
     * The product type decides which detail query marketConnect runs and whether transactionFinish
     * consumes or acknowledges.
     */
    private const val INAPP = PurchaseClient.ProductType.INAPP
    private const val AUTO = PurchaseClient.ProductType.AUTO

    /** ONE store's purchase state of a paid purchase. */
    private const val PURCHASE_STATE_PURCHASED = 0

    /**
     * Set while holding the object's lock in internalPurchase and internalRestore. They are
     * cleared in the completion code.
     */
    internal var isPurchasing = false
    internal var isRestoring = false

    /**
     * Keyed by product id and filled only by a successful marketConnect. Insertion order puts
     * consumables before subscriptions.
     */
    internal val oneStoreProducts = LinkedHashMap<String, OneStoreProduct>()

    /** Built on the first connect with the game's activity; dropped when that activity ends. */
    internal var oneStoreHelper: OneStoreHelper? = null

    init {
        LoggerImpl.v("[HiveIAP] create OneStore")
    }

    /**
     * This is a getter, so hive_config is read again on every use.
     */
    private val licenseKey: String
        get() = ConfigurationImpl.getProviderFromHiveConfig("onestore").optString("@licenseKey")

    private fun helper(): OneStoreHelper = synchronized(this) {
        oneStoreHelper ?: OneStoreHelper(HiveActivity.recentActivity, licenseKey).also { oneStoreHelper = it }
    }

    /**
     * Resume and pause never create a helper; they reach only one that already exists. Pause stops
     * the helper before the base class, and resume starts it after.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        oneStoreHelper?.onResume()
    }

    override fun onPause(activity: Activity) {
        oneStoreHelper?.onPause()
        super.onPause(activity)
    }

    /**
     * The flags are reset here because a purchase or restore in flight does not report back after
     * its helper is destroyed.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] OneStore destroy")
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        synchronized(this) {
            oneStoreHelper?.onDestroy()
            oneStoreHelper = null
        }
        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] OneStore marketConnect")
        val types = arrayListOf(IAPV4Type.ONESTORE)

        // These checks fail the connect on the caller's thread before any store call is made.
        // Later results arrive on a background thread.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] OneStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStore pids is nothing"), types)
            return
        }
        if (licenseKey.isBlank()) {
            LoggerImpl.e("[HiveIAP] OneStore licenseKey is not in hive_config.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStore licenseKey is not in hive_config"), types)
            return
        }

        CoroutineScope(Dispatchers.Default).launch {
            val helper = helper()
            // A connect failure leaves the helper in place, so a later connect reuses it.
            if (!helper.awaitStartConnection()) {
                LoggerImpl.w("[HiveIAP] OneStore connection failed")
                isInitialized = false
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStore connection failed"), types)
                return@launch
            }

            val details = ArrayList<com.gaa.sdk.iap.ProductDetail>()
            // This loop runs at most two queries. For example, consumable pids ["a"] with no
            // subscription pids run only the INAPP query.
            for ((pids, type) in listOf(market.marketPidList to INAPP, market.marketSubscriptionPidList to AUTO)) {
                if (pids.isEmpty()) continue
                val list = if (type == INAPP) helper.awaitQueryConsumableProductDetails(ArrayList(pids))
                else helper.awaitQuerySubsProductDetails(ArrayList(pids))
                // One failed query aborts the connect before the map is touched, so products from
                // an earlier connect remain.
                if (list == null) {
                    LoggerImpl.w("[HiveIAP] OneStore $type query product details error")
                    isInitialized = false
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStore $type query product details error"), types)
                    return@launch
                }
                details.addAll(list)
            }

            // The map is cleared and refilled under its own lock, so products() never copies a
            // half-filled map. If a product id repeats, the later detail wins.
            synchronized(oneStoreProducts) {
                oneStoreProducts.clear()
                details.forEach { oneStoreProducts[it.productId] = OneStoreProduct(it) }
            }
            LoggerImpl.i("[HiveIAP] OneStore setup finished: ${oneStoreProducts.keys} (store ${helper.storeCode})")
            // isInitialized becomes true only after the products are stored.
            isInitialized = true
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStore success"), types)
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    private fun products() = synchronized(oneStoreProducts) { ArrayList(oneStoreProducts.values) }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] OneStore productInfo")
        // Both info calls pass every stored product, consumables and subscriptions alike.
        internalProductInfo("OneStore", products(), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] OneStore getSubscriptionProductInfo")
        internalSubscriptionProductInfo("OneStore", products(), listener)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // A plain purchase is a subscription update with no old pid.
        internalPurchase(marketPid, null, additionalInfo, listener)
    }

    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        internalPurchase(marketPid, oldMarketPid, additionalInfo, listener)
    }

    /**
     * Holding the object's lock makes the busy check and setting isPurchasing one step. A second
     * call waits and then sees the flag.
     */
    @Synchronized
    private fun internalPurchase(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] OneStore purchase: $marketPid / $oldMarketPid")
        if (isPurchasing || isRestoring) {
            // When both flags are set, the error names purchasing.
            val code = if (isPurchasing) ResultAPI.Code.IAPV4InProgressPurchasing else ResultAPI.Code.IAPV4InProgressRestoring
            LoggerImpl.e("[HiveIAP] OneStore purchase error: in progress ($code)")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, code, "[HiveIAP] OneStore purchase error: in progress"), null, listener)
            return
        }
        val productInfo = getProductInfo(marketPid)
        val oneStoreProduct = synchronized(oneStoreProducts) { oneStoreProducts[marketPid] }
        // The pid must be known both to IAPV4 and to the stored ONE store details. If either is
        // missing, the result is INVALID_PARAM.
        if (marketPid.isBlank() || productInfo == null || oneStoreProduct == null) {
            LoggerImpl.w("[HiveIAP] OneStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] OneStore purchase error: need product info for market pid"), null, listener)
            return
        }
        // This stays set until the helper's callback reaches finishPurchase.
        isPurchasing = true
        val helper = helper()
        // The captured helper supplies storeCode at callback time, even if oneStoreHelper has been
        // replaced since.
        helper.purchaseFlow(HiveActivity.recentActivity, oneStoreProduct.productDetail, oldMarketPid, additionalInfo,
            IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)) { iapResult, purchaseData ->
            finishPurchase(productInfo, helper.storeCode, iapResult, purchaseData, listener)
        }
    }

    private fun finishPurchase(productInfo: IAPV4Product, storeCode: String?, iapResult: IapResult, purchaseData: PurchaseData?, listener: IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] OneStore finishPurchase: ${iapResult.responseCode} (${iapResult.message})")
        val message = "[HiveIAP] OneStore purchase: ${iapResult.responseCode} (${iapResult.message})"
        // Success needs both a successful result and purchase state 0. A successful result with
        // another state, or with no purchaseData, becomes IAPV4FailPayment.
        val result = when {
            iapResult.isSuccess && purchaseData?.purchaseState == PURCHASE_STATE_PURCHASED -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)
            iapResult.isSuccess -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "$message, not purchased: $purchaseData")
            else -> when (iapResult.responseCode) {
                PurchaseClient.ResponseCode.RESULT_USER_CANCELED -> ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, message)
                // If the product is already owned, the result asks the game to restore first.
                PurchaseClient.ResponseCode.RESULT_ITEM_ALREADY_OWNED -> ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, message)
                // 2 (reconnect failed) and 1009 (no answer 5 s after the game came back) are the helper's own.
                PurchaseClient.ResponseCode.RESULT_SERVICE_UNAVAILABLE, 1009 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, message)
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, message)
            }
        }
        // The receipt's product is the one the store sold, which is the one asked for.
        val receipt = if (result.isSuccess && purchaseData != null) {
            OneStoreReceipt(getProductInfo(purchaseData.productId) ?: productInfo, purchaseData, storeCode)
        } else null
        // The flag is cleared before the listener runs, so the listener can start a new purchase
        // right away.
        isPurchasing = false
        IAPV4Impl.onPurchaseFinish(result, receipt, listener)
    }

    override fun restore(listener: IAPV4RestoreListener) {
        internalRestore(INAPP, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        // The two restores differ only by product type.
        internalRestore(AUTO, listener)
    }

    @Synchronized
    private fun internalRestore(productType: String, listener: IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] OneStore $productType restore")
        if (isPurchasing || isRestoring) {
            val code = if (isPurchasing) ResultAPI.Code.IAPV4InProgressPurchasing else ResultAPI.Code.IAPV4InProgressRestoring
            LoggerImpl.e("[HiveIAP] OneStore $productType restore error: in progress ($code)")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, code, "[HiveIAP] OneStore restore error: in progress"), null, listener)
            return
        }
        // The query itself runs on Dispatchers.Default after this method returns. Every path below
        // clears the flag.
        isRestoring = true
        val helper = helper()
        CoroutineScope(Dispatchers.Default).launch {
            val (iapResult, purchases) = helper.awaitQueryPurchases(productType)
            // A failed result and a missing list are treated as the same failure.
            if (iapResult.isFailure || purchases == null) {
                val message = "[HiveIAP] OneStore $productType restore failed: ${iapResult.responseCode} (${iapResult.message})"
                LoggerImpl.w(message)
                isRestoring = false
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message), null, listener)
                return@launch
            }
            val receipts = ArrayList<IAPV4Receipt>()
            for (purchase in purchases) {
                // For example, of three purchases where one is unpaid and one has an unknown
                // product, only one receipt is made.
                if (purchase.purchaseState != PURCHASE_STATE_PURCHASED) continue
                val productInfo = getProductInfo(purchase.productId)
                if (productInfo == null) {
                    LoggerImpl.e("[HiveIAP] OneStore $productType restored but unknown product: (${purchase.productId})")
                    continue
                }
                receipts.add(OneStoreReceipt(productInfo, purchase, helper.storeCode))
            }
            isRestoring = false
            // Purchases that the store returned but that were all filtered out count as nothing to
            // restore.
            if (receipts.isEmpty()) {
                LoggerImpl.i("[HiveIAP] OneStore $productType restore not owned.")
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] OneStore $productType restore not owned"), null, listener)
                return@launch
            }
            LoggerImpl.i("[HiveIAP] OneStore $productType restore owned: ${receipts.size}")
            IAPV4Impl.onRestoreFinish(ResultAPI(), receipts, listener)
        }
    }

    /**
     * There is no check for a purchase or restore in progress, so this can run alongside one. The
     * helper is built on the caller's thread.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] OneStore transactionFinish : $marketPid")
        val helper = helper()
        CoroutineScope(Dispatchers.Default).launch {
            // Both lookups happen inside the coroutine, so they see the products as they are when
            // it runs.
            val oneStoreProduct = synchronized(oneStoreProducts) { oneStoreProducts[marketPid] }
            val productInfo = getProductInfo(marketPid)
            if (oneStoreProduct == null || productInfo == null) {
                val message = "[HiveIAP] OneStore transactionFinish - unknown market pid: $marketPid"
                LoggerImpl.w(message)
                IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4ProductNotExist, message), marketPid, null, listener)
                return@launch
            }
            // A subscription stays owned: it is only acknowledged. A consumable is consumed and can be bought again.
            val (iapResult, purchase) = if (oneStoreProduct.productDetail.type == AUTO) helper.awaitAcknowledgePurchase(marketPid)
            else helper.awaitConsumePurchase(marketPid)
            val message = "[HiveIAP] OneStore transactionFinish $marketPid: ${iapResult.responseCode} (${iapResult.message})"
            val result = when {
                iapResult.isSuccess -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)
                // Not owned is reported as NOT_OWNED, as the Amazon and Huawei finishes do.
                iapResult.responseCode == PurchaseClient.ResponseCode.RESULT_ITEM_NOT_OWNED -> ResultAPI(ResultAPI.NOT_OWNED, ResultAPI.Code.IAPV4ResponseError, message)
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, message)
            }
            LoggerImpl.i(message)
            // A success with no purchase from the helper still reports success, but with a null
            // receipt.
            val receipt = if (result.isSuccess && purchase != null) OneStoreReceipt(productInfo, purchase, helper.storeCode) else null
            IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
        }
    }
}
