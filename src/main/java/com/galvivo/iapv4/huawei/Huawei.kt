/*
 * Connects the shared in-app purchase API to the Huawei store through `IapClient` via
 * `huaweiStoreHelper`, and turns each asynchronous store callback into a `ResultAPI` reported
 * through `IAPV4Impl` or the caller's listener. `marketConnect` checks the configured pid lists
 * and then hands an environment check to the helper. Product queries only read
 * `huaweiStoreProducts`, which `HuaweiMarketInfoCallback` fills. So `purchase` and
 * `transactionFinish` find nothing until that map holds the product. The `isPurchasing` flag
 * allows only one purchase flow at a time, and `onActivityResult` passes activity results on to
 * the helper.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.OrderStatusCode

/**
 * As a Kotlin object, `Huawei` is a single instance, so `isPurchasing` and the product map are
 * shared by every caller and by the callback classes that write to them.
 */
internal object Huawei : BaseMarketAPI() {
    /**
     * Set to true just before `createPurchaseIntent` and set back to false in its callback. While
     * it is true, `internalPurchase` rejects new requests with `IN_PROGRESS`.
     */
    private var isPurchasing = false

    internal val huaweiStoreHelper: HuaweiStoreHelper = HuaweiStoreHelper()
    /**
     * Keyed by Huawei `productId`, and holds consumables and subscriptions together. The query
     * methods tell them apart by `priceType`.
     */
    internal val huaweiStoreProducts: MutableMap<String, HuaweiStoreProduct> = mutableMapOf()

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[Huawei] Huawei marketConnect")

        // This one-element list goes back to the listener on every outcome, whether the connect
        // fails here or finishes later.
        val iapTypeList = arrayListOf(market.iapType)

        // When both pid lists are empty, the connect fails at once without contacting the store
        // and leaves `isInitialized` false.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            val msg = "[HiveIAP] Huawei pids is nothing."

            LoggerImpl.e(msg)

            isInitialized = false

            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    msg
                ), iapTypeList
            )

            return
        }

        // The result arrives asynchronously through `HuaweiMarketConnectCallback`, which receives
        // the same listener and type list.
        huaweiStoreHelper.isHuaweiEnvReady(HuaweiMarketConnectCallback(listener, iapTypeList))
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Huawei getProductInfo")
        // Only consumable products are passed on. For example, a map holding one consumable and
        // one subscription yields a list of one.
        internalProductInfo(
            marketName = "Huawei",
            productInfoList = ArrayList(huaweiStoreProducts.values.filter { it.huaweiProduct.priceType == IapClient.PriceType.IN_APP_CONSUMABLE }),
            listener = listener
        )
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Huawei getSubscriptionProductInfo")
        // This is the mirror of `getProductInfo`, keeping only entries whose `priceType` is
        // `IN_APP_SUBSCRIPTION`.
        internalSubscriptionProductInfo(
            marketName = "Huawei",
            productInfoList = ArrayList(huaweiStoreProducts.values.filter { it.huaweiProduct.priceType == IapClient.PriceType.IN_APP_SUBSCRIPTION }),
            listener = listener
        )
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // `oldMarketPid` is only logged here. The update runs exactly like a new purchase of
        // `marketPid`.
        LoggerImpl.vL("[HiveIAP] Huawei purchaseSubscriptionUpdate: $marketPid, old: $oldMarketPid, additionalInfo: $additionalInfo")
        // This companion log line leaves `additionalInfo` out, while the line above includes it.
        LoggerImpl.vR("[HiveIAP] Huawei purchaseSubscriptionUpdate: $marketPid, old: $oldMarketPid, additionalInfo: ")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // A second request made while one is running fails at once and does not touch the flag the
        // running purchase owns.
        if (isPurchasing) {
            val msg = "[HiveIAP] Huawei purchase error: now Purchasing!"
            LoggerImpl.e(msg)
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    msg
                ), null, listener
            )
            return
        }

        // The store entry is looked up only when the base-class product info exists, so both must
        // be present for the purchase to go ahead.
        val productInfo = getProductInfo(marketPid)
        var storeProduct: HuaweiStoreProduct? = null
        if (productInfo != null) {
            LoggerImpl.i("[HiveIAP] Huawei purchase marketPid: $marketPid")
            storeProduct = huaweiStoreProducts[marketPid]
        }

        // A blank pid, missing product info or a missing map entry all give `INVALID_PARAM`.
        // `isPurchasing` is still false at this point, so a rejected request never locks out later
        // purchases.
        if (marketPid.isBlank() || null == productInfo || null == storeProduct) {
            val msg =
                "[HiveIAP] Huawei purchase error: need product info for market pid: $marketPid, $productInfo, $storeProduct"
            LoggerImpl.wL(msg)
            LoggerImpl.wR("[HiveIAP] Huawei purchase error: need product info for market pid:")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    msg
                ), null, listener
            )
            return
        }

        LoggerImpl.iL("[HiveIAP] Huawei purchase: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.iR("[HiveIAP] Huawei purchase: $marketPid, additionalInfo: ")
        // The flag is set before the asynchronous call, and every branch of the callback below
        // resets it.
        isPurchasing = true

        huaweiStoreHelper.createPurchaseIntent(
            product = storeProduct.huaweiProduct,
            additionalInfo = additionalInfo
        ) { isSuccess, msg, result ->
            val apiResult: ResultAPI
            var receipt: HuaweiReceipt? = null
            when {
                // The store's `returnCode` is read only when the helper reports success and
                // returns a result. Any other case is a payment failure that carries the helper's
                // `msg`.
                isSuccess && result != null -> {
                    when (result.returnCode) {
                        OrderStatusCode.ORDER_STATE_FAILED    -> {
                            apiResult = ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailPayment,
                                "[HiveIAP] Huawei purchase failed. ${result.errMsg}"
                            )
                        }

                        // This is the only branch that builds a receipt. Every other outcome
                        // reports a null receipt.
                        OrderStatusCode.ORDER_STATE_SUCCESS   -> {
                            receipt = HuaweiReceipt(
                                iapType = this.market.iapType,
                                product = productInfo,
                                purchaseData = result.inAppPurchaseData,
                                signature = result.inAppDataSignature
                            )
                            apiResult = ResultAPI()
                        }

                        OrderStatusCode.ORDER_STATE_CANCEL    -> {
                            apiResult = ResultAPI(
                                ResultAPI.CANCELED,
                                ResultAPI.Code.IAPV4CancelPayment,
                                "[HiveIAP] Huawei purchase canceled. ${result.errMsg}"
                            )
                        }

                        // An already-owned product is reported as `NEED_RESTORE` rather than as a
                        // failure.
                        OrderStatusCode.ORDER_PRODUCT_OWNED   -> {
                            apiResult = ResultAPI(
                                ResultAPI.NEED_RESTORE,
                                ResultAPI.Code.IAPV4NeedRestore,
                                "[HiveIAP] Huawei need restore. ${result.errMsg}"
                            )
                        }

                        else                                  -> {
                            // Unlisted return codes are put into the message. For example, a code
                            // of 1 gives "purchase failed.(1): …".
                            apiResult = ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailPayment,
                                "[HiveIAP] Huawei purchase failed.(${result.returnCode}): ${result.errMsg}"
                            )
                        }
                    }
                }

                else                      -> {
                    apiResult = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        "[HiveIAP] Huawei purchase failed: $msg"
                    )
                    LoggerImpl.w("[HiveIAP] Huawei purchase failed: $msg")
                }
            }
            // The flag is cleared before `onPurchaseFinish`, so a listener that starts another
            // purchase from inside that callback is not rejected as in progress.
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(apiResult, receipt, listener)
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Huawei restore")
        internalRestore(IapClient.PriceType.IN_APP_CONSUMABLE, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Huawei restoreSubscription")
        internalRestore(IapClient.PriceType.IN_APP_SUBSCRIPTION, listener)
    }

    /**
     * `priceType` chooses which owned purchases the store returns. Each one arrives as a triple of
     * product id, purchase data and signature.
     */
    private fun internalRestore(priceType: Int, listener: IAPV4RestoreListener) {
        huaweiStoreHelper.obtainOwnedPurchases(priceType) { isSuccess, msg, ownedPurchases ->
            val apiResult: ResultAPI
            var receiptList: ArrayList<IAPV4Receipt>? = null
            // On success the receipt list is non-null even when empty. On failure it stays null.
            if (isSuccess) {
                receiptList = ArrayList()
                if (ownedPurchases.isEmpty()) {
                    apiResult = ResultAPI(
                        ResultAPI.RESTORE_NOT_OWNED,
                        ResultAPI.Code.IAPV4NothingToRestore
                    )
                } else {
                    // Purchases whose id has no product info are skipped without error. For
                    // example, three owned purchases with one unknown id give two receipts.
                    ownedPurchases.forEach { purchase ->
                        this.getProductInfo(purchase.first)?.let {
                            receiptList.add(
                                HuaweiReceipt(
                                    iapType = this.market.iapType,
                                    product = it,
                                    purchaseData = purchase.second,
                                    signature = purchase.third
                                )
                            )
                        }
                    }

                    // If every purchase was skipped, the result is the same "nothing to restore"
                    // as having no purchases at all.
                    apiResult = if (receiptList.isEmpty()) {
                        ResultAPI(
                            ResultAPI.RESTORE_NOT_OWNED,
                            ResultAPI.Code.IAPV4NothingToRestore
                        )
                    } else {
                        ResultAPI()
                    }
                }
            } else {
                apiResult = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailToRestore,
                    "[HiveIAP] Huawei restore failed. $msg"
                )
            }

            IAPV4Impl.onRestoreFinish(apiResult, receiptList, listener)
        }
    }

    /**
     * Subscriptions finish at once with success and no receipt. Consumables are finished through a
     * fresh owned-purchases query. An unknown pid fails with `IAPV4ProductNotExist`.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] Huawei transactionFinish : $marketPid")
        huaweiStoreProducts[marketPid]?.let {
            if (it.huaweiProduct.priceType == IapClient.PriceType.IN_APP_SUBSCRIPTION) {
                LoggerImpl.d("[HiveIAP] Huawei transactionFinish subscription : $marketPid")
                IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, null, listener)
                return
            }

            // Only a non-subscription `priceType` reaches this call.
            // `HuaweiOwnedPurchasesCallback` takes over reporting to the listener.
            huaweiStoreHelper.obtainOwnedPurchases(
                it.huaweiProduct.priceType,
                HuaweiOwnedPurchasesCallback(marketPid, listener)
            )
        } ?: run {
            val msg = "[HiveIAP] Huawei transactionFinish - store product missing : $marketPid"
            LoggerImpl.w(msg)
            IAPV4Impl.onTransactionFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    msg
                ), marketPid, null, listener
            )
        }
    }

    /**
     * Without this forwarding, the helper never sees the activity result.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        huaweiStoreHelper.onActivityResult(activity, requestCode, resultCode, data)
    }
}
