package com.galvivo.iapv4.huawei

import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The answer of the Huawei environment check in marketConnect: once the store is usable (HMS present, HUAWEI ID
 * signed in) the market's consumable and subscription products are asked for, and HuaweiMarketInfoCallback
 * finishes the connect; otherwise the connect fails.
 */
internal class HuaweiMarketConnectCallback(
    private val listener: IAPV4MarketInfoListener,
    private val iapTypeList: ArrayList<IAPV4Type>
) : (Boolean) -> Unit {
    override fun invoke(isEnvReady: Boolean) {
        if (!isEnvReady) {
            val msg = "[HiveIAP] Huawei environment not ready."
            LoggerImpl.e(msg)
            // The connect counts as failed, so the market stays unusable until a later connect
            // succeeds.
            Huawei.isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, msg), iapTypeList)
            return
        }
        // Both pid lists go in one request. HuaweiMarketInfoCallback tells the listener, whether
        // the request succeeds or fails.
        Huawei.huaweiStoreHelper.obtainProductInfo(
            Huawei.market.marketPidList,
            Huawei.market.marketSubscriptionPidList,
            HuaweiMarketInfoCallback(listener, iapTypeList)
        )
    }
}
