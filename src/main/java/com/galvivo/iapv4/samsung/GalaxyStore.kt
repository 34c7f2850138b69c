/*
 * Adapts the Galaxy Store purchase helper to the shared market API. marketConnect loads store
 * product details into a cache keyed by pid, and the product queries and internalPurchase read
 * that cache afterwards, so marketConnect has to finish successfully first. Purchases and restores
 * each have a busy flag, so a second request made while one is still outstanding gets an
 * in-progress result and is never sent to the store. Results arrive asynchronously through helper
 * callbacks and go to IAPV4Impl.onPurchaseFinish, IAPV4Impl.onRestoreFinish or the caller's
 * listener. onDestroy resets the flags and disposes the helper.
 */
package com.galvivo.iapv4.samsung

import android.app.Activity
import com.prilerex.hivecore.HiveCoreInitProvider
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
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

/**
 * A single process-wide instance, so its flags, helper and product cache are shared by every
 * caller.
 */
internal object GalaxyStore: BaseMarketAPI() {
    /**
     * Built on first access to the object from the init context; onDestroy disposes it, but the
     * same helper instance stays assigned because the property is a val.
     */
    private val galaxyStoreHelper = GalaxyStoreHelper(HiveCoreInitProvider.getInitContext())
    /**
     * Keyed by the store itemId and kept in response order, so filtered product lists keep the
     * store's ordering. A later connect overwrites entries with the same id but never removes
     * older ones.
     */
    val galaxyStoreProducts = LinkedHashMap<String, GalaxyStoreProduct>()

    init {
        LoggerImpl.v("[HiveIAP] create GalaxyStore")
    }

    /**
     * Set just before a purchase request goes to the helper, and cleared in the purchase callback
     * or in onDestroy.
     */
    var isPurchasing: Boolean = false
    /**
     * Set when a restore request is sent, and cleared in onDestroy. While it is true, every
     * further restore or restoreSubscription call is rejected.
     */
    var isRestoring: Boolean = false

    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] GalaxyStore destroy")
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        // Only the flags and the helper are reset here; galaxyStoreProducts keeps its entries.
        galaxyStoreHelper.disposeIapHelper()
        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] GalaxyStore marketConnect")
        val types = arrayListOf(IAPV4Type.SAMSUNG_GALAXYSTORE)

        // With no consumable and no subscription pids configured, the store is never contacted and
        // connection fails straight away.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] GalaxyStore product ids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    api = ResultAPI.NETWORK,
                    code = ResultAPI.Code.IAPV4FailMarketConnect,
                    message = "[HiveIAP] GalaxyStore product ids is nothing"
                ),
                types
            )
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] GalaxyStore consumable pid : $pid")
        }

        for (pid in market.marketSubscriptionPidList) {
            LoggerImpl.i("[HiveIAP] GalaxyStore subs pid : $pid")
        }

        // A null or empty product list counts as failure whatever the error code says, because no
        // cache entry could be made from it.
        val callback = callback@{ error: ErrorVo, productList: ArrayList<ProductVo>? ->
            if (productList.isNullOrEmpty()) {
                isInitialized = false
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        api = ResultAPI.RESPONSE_FAIL,
                        code = ResultAPI.Code.IAPV4FailMarketConnect,
                        message = "GalaxyStore response failed. " + error.dump()
                    ),
                    types
                )
                return@callback
            }

            // If wrapping a product throws, entries added before the failure stay in the cache,
            // even though the connect is reported as failed.
            try {
                LoggerImpl.i("[HiveIAP] GalaxyStore productData Size: ${productList.size}")
                for (product in productList) {
                    galaxyStoreProducts[product.itemId] = GalaxyStoreProduct(product).apply {
                        LoggerImpl.v("[HiveIAP] GalaxyStore GalaxyStoreProduct: $this")
                    }
                }
                // Marked initialized only after every returned product has been cached.
                isInitialized = true
                listener.onIAPV4MarketInfo(ResultAPI(), types)
            } catch (e: Exception) {
                isInitialized = false
                listener.onIAPV4MarketInfo(ResultAPI(
                    api = ResultAPI.RESPONSE_FAIL,
                    code = ResultAPI.Code.IAPV4FailMarketConnect,
                    message = "GalaxyStore response exception. $e"
                ), types)
            }
        }

        val itemGroupId = ""

        // The result arrives later through callback, which reports to listener; nothing is
        // reported synchronously on this path.
        galaxyStoreHelper.getProductsDetails(itemGroupId, callback)
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] GalaxyStore getProductInfo")
        // Passes only the cached entries whose type is PRODUCT_TYPE_ITEM, in cache order.
        internalProductInfo("GalaxyStore", ArrayList(galaxyStoreProducts.values.filter { it.galaxyProduct.type == HelperDefine.PRODUCT_TYPE_ITEM }), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] GalaxyStore getSubscriptionProductInfo")
        // Same as getProductInfo, but it selects PRODUCT_TYPE_SUBSCRIPTION entries.
        internalSubscriptionProductInfo("GalaxyStore", ArrayList(galaxyStoreProducts.values.filter { it.galaxyProduct.type == HelperDefine.PRODUCT_TYPE_SUBSCRIPTION }), listener)
    }

    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.v("[HiveIAP] GalaxyStore purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.v("[HiveIAP] GalaxyStore purchaseSubscriptionUpdate")
        // Shares the plain purchase path, so the busy flag and the error mapping are the same for
        // both.
        internalPurchase(marketPid, additionalInfo, listener)
    }

    private fun internalPurchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        // Rejects the request without touching the flag, so the purchase already running still
        // owns it.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] GalaxyStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    api = ResultAPI.IN_PROGRESS,
                    code = ResultAPI.Code.IAPV4InProgressPurchasing,
                    message = "[HiveIAP] GalaxyStore purchase error: now Purchasing!"
                )
                , null
                , listener)
            return
        }

        val productInfo: IAPV4Product?
        var galaxyProduct: GalaxyStoreProduct? = null
        // Both this lookup and the local cache must know the pid. For example, a pid that is
        // configured but missing from the store response leaves galaxyProduct null, and the
        // request falls through to the INVALID_PARAM result.
        productInfo = getProductInfo(marketPid)
        if (productInfo != null) {
            LoggerImpl.i("[HiveIAP] GalaxyStore purchase marketPid: $marketPid")
            galaxyProduct = galaxyStoreProducts[marketPid]
        }

        if (marketPid.isNotBlank() && productInfo != null && galaxyProduct != null) {
            LoggerImpl.i("[HiveIAP] GalaxyStore Purchasing")
            // Raised before the request is sent, so a call arriving while the store dialog is open
            // is refused.
            isPurchasing = true

            // Every branch sets resultAPI, then clears isPurchasing before calling
            // onPurchaseFinish, so the flag is reset even when the result is a failure.
            val purchaseCallback = { error: ErrorVo, purchaseVo: PurchaseVo? ->
                var resultAPI: ResultAPI? = null
                var receipt: IAPV4Receipt? = null
                when (error.errorCode) {
                    // Code 0 is treated as success, but a receipt is built only if the SDK also
                    // returns a PurchaseVo. Otherwise it is reported as a payment failure with no
                    // receipt.
                    0 -> {
                        if (purchaseVo != null) {
                            receipt = GalaxyStoreReceipt(productInfo, purchaseVo)
                            resultAPI = ResultAPI()
                        } else {
                            resultAPI = ResultAPI(
                                api = ResultAPI.RESPONSE_FAIL,
                                code = ResultAPI.Code.IAPV4FailPayment,
                                message = "[HiveIAP] GalaxyStore Purchase success but store sdk error. PurchaseVo not exist."
                            )
                        }
                    }
                    // Code 1 becomes a cancel result, not a failure.
                    1 -> {
                        resultAPI = ResultAPI(
                            api = ResultAPI.CANCELED,
                            code = ResultAPI.Code.IAPV4CancelPayment,
                            message = "[HiveIAP] GalaxyStore purchase canceled."
                        )
                    }
                    -1003 -> {
                        resultAPI = ResultAPI(
                            api = ResultAPI.NEED_RESTORE,
                            code = ResultAPI.Code.IAPV4NeedRestore,
                            message = "[HiveIAP] GalaxyStore need restore."
                        )
                    }
                    -1002 -> {
                        // A -1002 error becomes a need-restore result only when its detail string
                        // contains that substring. Any other -1002 is a payment failure carrying
                        // the dumped error.
                        if (error.errorDetailsString?.contains("9010") == true) {
                            resultAPI = ResultAPI(
                                api = ResultAPI.NEED_RESTORE,
                                code = ResultAPI.Code.IAPV4NeedRestore,
                                message = "[HiveIAP] GalaxyStore need restore.."
                            )
                        } else {
                            resultAPI = ResultAPI(
                                api = ResultAPI.RESPONSE_FAIL,
                                code = ResultAPI.Code.IAPV4FailPayment,
                                message = "[HiveIAP] GalaxyStore purchase common failed. : " + error.dump()
                            )
                        }
                    }
                    // network and timeout errors
                    -1011, -1010, -1008 -> {
                        resultAPI = ResultAPI(
                            api = ResultAPI.NETWORK,
                            code = ResultAPI.Code.IAPV4NetworkError,
                            message = "[HiveIAP] GalaxyStore network of timeout error. : " + error.dump()
                        )
                    }
                    -1004 -> {
                        // A store-side in-progress error reuses the same result code as the local
                        // isPurchasing guard.
                        resultAPI = ResultAPI(
                            api = ResultAPI.IN_PROGRESS,
                            code = ResultAPI.Code.IAPV4InProgressPurchasing,
                            message = "[HiveIAP] GalaxyStore store in progress. : " + error.dump()
                        )
                    }
                    else -> {
                        // Every unlisted error code becomes a generic payment failure that carries
                        // the dumped ErrorVo.
                        resultAPI = ResultAPI(
                            api = ResultAPI.RESPONSE_FAIL,
                            code = ResultAPI.Code.IAPV4FailPayment,
                            message = "[HiveIAP] GalaxyStore purchase failed. : " + error.dump()
                        )
                    }
                }

                isPurchasing = false

                IAPV4Impl.onPurchaseFinish(
                    resultAPI
                    , receipt
                    , listener)
            }

            // A null additionalInfo is sent as an empty string.
            galaxyStoreHelper.purchaseItem(marketPid, additionalInfo ?: "", purchaseCallback)
        } else {
            LoggerImpl.wL("[HiveIAP] GalaxyStore purchase error: need product info for market pid: " + marketPid + ", " + productInfo + ", " + galaxyProduct)
            LoggerImpl.wR("[HiveIAP] GalaxyStore purchase error: need product info for market pid: ")
            // This INVALID_PARAM result is also returned when the pid is non-blank but unknown to
            // either lookup.
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    api = ResultAPI.INVALID_PARAM,
                    code = ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    message = "[HiveIAP] GalaxyStore purchase error: need product info for market pid"
                )
                , null
                , listener)
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] GalaxyStore restore")
        // Restores owned items of type PRODUCT_TYPE_ITEM.
        internalRestore(HelperDefine.PRODUCT_TYPE_ITEM, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] GalaxyStore restoreSubscription")
        // Restores owned items of type PRODUCT_TYPE_SUBSCRIPTION; it shares the isRestoring flag
        // with restore, so the two cannot run at the same time.
        internalRestore(HelperDefine.PRODUCT_TYPE_SUBSCRIPTION, listener)
    }

    private fun internalRestore(productType: String, listener: IAPV4RestoreListener) {
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] GalaxyStore restore error: in progress restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    api = ResultAPI.IN_PROGRESS,
                    code = ResultAPI.Code.IAPV4InProgressRestoring,
                    message = "[HiveIAP] GalaxyStore restore error: in progress restoring!"
                ),
                null
                , listener)
            return
        }

        LoggerImpl.i("[HiveIAP] GalaxyStore Restoring")
        // Raised before the owned-list request so that concurrent restore calls are refused.
        isRestoring = true

        // The owned list is handed to OwnedListCallback, which receives the caller's listener.
        galaxyStoreHelper.getOwnedList(productType, OwnedListCallback(listener))
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] GalaxyStore transactionFinish : $marketPid")
        // Consumes the item by pid through the helper with no busy flag, and
        // TransactionFinishCallback carries both the pid and the listener.
        galaxyStoreHelper.consumeItem(marketPid, TransactionFinishCallback(marketPid, listener))
    }

}
