/*
 * Fills the product map shared with `Huawei` from two store product lists, consumables first and
 * then subscriptions, wrapping each in a `HuaweiStoreProduct` keyed by `productId`. After that it
 * sets `Huawei.isInitialized` and reports once to the market listener. `isInitialized` is set true
 * only after both lists are stored without an exception. A failed query or any exception during
 * storing sets it false and reports `IAPV4FailMarketConnect`.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.huawei.hms.iap.entity.ProductInfo

// Stores the queried consumable and subscription products and reports the market connect result.
internal class HuaweiMarketInfoCallback(
    private val listener: IAPV4MarketInfoListener,
    private val iapTypeList: ArrayList<IAPV4Type>
) : (Boolean, List<ProductInfo>, List<ProductInfo>) -> Unit {
    /**
     * The function-type signature lets this instance be passed directly as the helper's
     * product-query callback.
     */
    override fun invoke(
        isSuccess: Boolean,
        consumableProductList: List<ProductInfo>,
        subscriptionProductList: List<ProductInfo>
    ) {
        if (isSuccess) {
            try {
                // Entries replace any existing entry with the same id. Since subscriptions are
                // stored second, a subscription sharing an id with a consumable overwrites it.
                consumableProductList.forEach {
                    HuaweiStoreProduct(it).apply {
                        LoggerImpl.v("[HiveIAP] Huawei consumable StoreProduct:\n $this")
                    }.let { storeProduct ->
                        Huawei.huaweiStoreProducts[it.productId] = storeProduct
                    }
                }
                subscriptionProductList.forEach {
                    HuaweiStoreProduct(it).apply {
                        LoggerImpl.v("[HiveIAP] Huawei subscription StoreProduct:\n $this")
                    }.let { storeProduct ->
                        Huawei.huaweiStoreProducts[it.productId] = storeProduct
                    }
                }

                Huawei.isInitialized = true

                listener.onIAPV4MarketInfo(ResultAPI(), iapTypeList)
            } catch (e: Exception) {
                // Products stored before the exception stay in the map even though `isInitialized`
                // becomes false.
                val msg = "[HiveIAP] Huawei obtain ProductInfo exception($e)."
                LoggerImpl.e(msg)

                Huawei.isInitialized = false

                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailMarketConnect,
                        msg
                    ), iapTypeList
                )
            }
        } else {
            // On a failed query, no entries are added to the map before the failure is reported.
            val msg = "[HiveIAP] Huawei obtain ProductInfo failed."
            LoggerImpl.e(msg)
            Huawei.isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    msg
                ), iapTypeList
            )
        }
    }

}
