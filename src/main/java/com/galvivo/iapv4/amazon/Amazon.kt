/*
 * Connects the shared in-app purchase layer to the Amazon Appstore through AmazonStoreHelper, as a
 * singleton BaseMarketAPI. marketConnect has to succeed first: it fetches product data for the
 * configured consumable and subscription pids and caches it in amazonStoreProducts, which the
 * product-info and purchase paths read. A purchase first asks the helper for purchase updates,
 * then starts the Amazon purchase. PurchaseResponseCallback then clears isPurchasing and reports
 * the result. Restore and transactionFinish also start from purchase updates. Restore filters the
 * returned receipts by product type, and transactionFinish hands them to
 * AmazonTransactionFinishHandler, while resume and pause are forwarded to the helper.
 */
package com.galvivo.iapv4.amazon

import android.app.Activity
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.galvivo.IAPV4.IAPV4MarketInfoListener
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

object Amazon : BaseMarketAPI() {
    private val amazonStoreHelper = AmazonStoreHelper()
    /**
     * Keyed by Amazon SKU. The shown code only adds or overwrites entries, so a later
     * marketConnect keeps products cached by earlier calls.
     */
    private val amazonStoreProducts: MutableMap<String, AmazonStoreProduct> = mutableMapOf()

    /**
     * Set in internalPurchase just before the request goes out and cleared in
     * PurchaseResponseCallback, so a second purchase started in between is rejected with
     * IN_PROGRESS.
     */
    internal var isPurchasing = false

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[Amazon] Amazon marketConnect")

        val marketList = arrayListOf<IAPV4Type>()
        marketList.add(IAPV4Type.AMAZON_APPSTORE)

        // With zero consumable and zero subscription pids there is nothing to query, so the
        // connect fails at once without calling Amazon.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] Amazon pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] Amazon pids is nothing"
                ),
                marketList
            )
            return
        }

        // Consumable pids come first, then subscription pids, in one request; for example 2
        // consumables and 1 subscription give 3 SKUs.
        val marketPids = mutableListOf<String>().apply {
            addAll(market.marketPidList)
            addAll(market.marketSubscriptionPidList)
        }

        LoggerImpl.i("[HiveIAP] Amazon pid (${marketPids.size} size) : $marketPids")
        // The callback runs once the Amazon product data request returns. isInitialized is set on
        // each branch before the listener is told the result.
        amazonStoreHelper.getProductData(marketPids) { response ->
            when (response.requestStatus) {
                ProductDataResponse.RequestStatus.SUCCESSFUL -> {
                    // If building an AmazonStoreProduct throws, the connect is reported as failed,
                    // but products stored before the exception stay in the cache.
                    try {
                        LoggerImpl.i("[HiveIAP] Amazon productData Size: ${response.productData.size}")
                        for (product: Product in response.productData.values) {
                            val sku = product.sku
                            val amazonStoreProduct = AmazonStoreProduct(product)
                            LoggerImpl.v("[HiveIAP] Amazon AmazonStoreProduct: $amazonStoreProduct")
                            amazonStoreProducts[sku] = amazonStoreProduct
                        }

                        // Success is reported even when Amazon returns fewer products than
                        // requested; SKUs it leaves out are simply absent from the cache.
                        isInitialized = true
                        listener.onIAPV4MarketInfo(ResultAPI(), marketList)
                    } catch (e: Exception) {
                        isInitialized = false
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailMarketConnect,
                                "Amazon response exception. $e"
                            ),
                            marketList
                        )
                    }
                }
                else -> {
                    isInitialized = false
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailMarketConnect,
                            "Amazon response failed. ${response.requestStatus}"
                        ),
                        marketList
                    )
                }
            }
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Amazon getProductInfo")
        // Only cached entries whose Amazon product type is CONSUMABLE are passed on, so
        // subscriptions never appear here.
        internalProductInfo(
            "Amazon",
            ArrayList(amazonStoreProducts.values.filter { it.amazonProduct.productType == ProductType.CONSUMABLE }),
            listener
        )
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Amazon getSubscriptionProductInfo")
        internalSubscriptionProductInfo(
            "Amazon",
            ArrayList(amazonStoreProducts.values.filter { it.amazonProduct.productType == ProductType.SUBSCRIPTION }),
            listener
        )
    }

    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.v("[HiveIAP] Amazon purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.v("[HiveIAP] Amazon purchaseSubscriptionUpdate")
        // oldMarketPid is not used: a subscription change goes through the same purchase path as a
        // new purchase.
        internalPurchase(marketPid, additionalInfo, listener)
    }

    private fun internalPurchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] Amazon purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] Amazon purchase error: now Purchasing!"
                ),
                null,
                listener
            )
            return
        }

        // The pid must be known both to the base class product info and to the Amazon cache; a
        // blank or unknown pid ends in INVALID_PARAM.
        val iapProduct = getProductInfo(marketPid)
        val amazonStoreProduct =
            if (iapProduct != null) {
                LoggerImpl.i("[HiveIAP] Amazon purchase marketPid: $marketPid")
                amazonStoreProducts[marketPid]
            } else null

        if (marketPid.isBlank() || iapProduct == null || amazonStoreProduct == null) {
            LoggerImpl.wL("[HiveIAP] Amazon purchase error: need product info for market pid: $marketPid, $iapProduct, $amazonStoreProduct")
            LoggerImpl.wR("[HiveIAP] Amazon purchase error: need product info for market pid: ")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] Amazon purchase error: need product info for market pid"
                ),
                null,
                listener
            )
            return
        }

        LoggerImpl.i("[HiveIAP] Amazon Purchasing")
        // Set only after every check has passed, so the early error returns never leave the flag
        // stuck.
        isPurchasing = true

        // Purchase updates are fetched before the actual purchase request, and
        // PurchaseUpdatesCallback starts the purchase once they arrive.
        amazonStoreHelper.getPurchaseUpdates(PurchaseUpdatesCallback(listener, marketPid, additionalInfo))
    }

    internal class PurchaseUpdatesCallback(
        private val listener: IAPV4PurchaseListener,
        private val marketPid: String,
        private val additionalInfo: String?
    ) : (PurchaseUpdatesResponse, List<Receipt>) -> Unit {
        /**
         * The update response and receipts are ignored; the purchase starts whatever status the
         * update request returned.
         */
        override fun invoke(response: PurchaseUpdatesResponse, receipts: List<Receipt>) {
            amazonStoreHelper.purchase(marketPid, PurchaseResponseCallback(listener, additionalInfo))
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Amazon restore")
        internalRestore(ProductType.CONSUMABLE, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Amazon restoreSubscription")
        internalRestore(ProductType.SUBSCRIPTION, listener)
    }

    private fun internalRestore(productType: ProductType, listener: IAPV4RestoreListener) {
        amazonStoreHelper.getPurchaseUpdates { response, receipts ->
            val resultAPI: ResultAPI
            // Stays null when the request fails. On success it is an empty list, even when nothing
            // matches.
            var iapReceipts: ArrayList<IAPV4Receipt>? = null
            when (response.requestStatus) {
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    iapReceipts = arrayListOf()
                    if (receipts.isEmpty()) {
                        resultAPI = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                    } else {
                        for (receipt: Receipt in receipts) {
                            // Receipts of the other product type are skipped, and so are SKUs
                            // unknown to getProductInfo. For example, 3 receipts (1 subscription,
                            // 1 unknown consumable, 1 known consumable) restored as consumables
                            // give 1 receipt.
                            if (receipt.productType != productType) {
                                continue
                            }

                            val iapProduct = getProductInfo(receipt.sku) ?: continue
                            // Restored receipts carry an empty additional info string, while
                            // purchases carry the caller's value.
                            iapReceipts.add(
                                AmazonReceipt(
                                    iapProduct,
                                    "",
                                    response.userData,
                                    receipt
                                )
                            )
                        }
                        // If every receipt was filtered out, the result is the same not-owned
                        // result as for an empty receipt list.
                        resultAPI = if (iapReceipts.isEmpty()) {
                            ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                        } else {
                            ResultAPI()
                        }
                    }
                }
                else -> {
                    resultAPI = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] Amazon restore failed. ${response.requestStatus}"
                    )
                }
            }

            IAPV4Impl.onRestoreFinish(resultAPI, iapReceipts, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] Amazon transactionFinish : $marketPid")
        // Completion and the listener call are left to AmazonTransactionFinishHandler, which
        // receives the purchase updates for this pid.
        amazonStoreHelper.getPurchaseUpdates(AmazonTransactionFinishHandler(marketPid, listener))
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.v("[HiveIAP] Amazon resume")
        // The helper resumes after the base class resumes. On pause the order is reversed.
        amazonStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] Amazon pause")
        amazonStoreHelper.onPause()
        super.onPause(activity)
    }
}
