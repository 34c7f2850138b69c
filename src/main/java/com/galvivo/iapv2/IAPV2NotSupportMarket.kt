/*
 * Every call answers at once, on the caller's thread, with a failure made by one helper that also
 * logs a warning; isInitialized stays false, so this market never reports itself ready.
 */
package com.galvivo.iapv2

import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import unnamed.IAPV2Impl

/**
 * Stands for a market the server lists that this build cannot sell in: it never becomes ready and answers every
 * call NOT_SUPPORTED.
 */
object IAPV2NotSupportMarket : IAPV2BaseMarketAPI() {
    /**
     * A new ResultAPI with the IAPNotSupportedMarket code is built for each call, and the api name
     * goes into both the log and the message.
     */
    private fun notSupported(api: String): ResultAPI {
        LoggerImpl.w("[HiveIAP] NotSupportMarket $api not supported market")
        return ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] $api not supported market")
    }

    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        listener.onIAPMarketInfo(notSupported("initialize"), null)
    }

    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        listener.onIAPShopInfo(notSupported("shopInfo"), null, 0)
    }

    override fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener) {
        // Purchase and restore answer through IAPV2Impl's finish methods with no product, so their
        // failures reach the listener the same way a real market's results do.
        IAPV2Impl.onPurchaseFinish(notSupported("purchase"), null, listener)
    }

    override fun restore(listener: IAPV2Impl.InternalRestoreListener) {
        IAPV2Impl.onRestoreFinish(notSupported("restore"), null, listener)
    }

    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        listener.onIAPBalance(notSupported("balance"), 0)
    }

    /**
     * The api name reported here is "showPayment", the same name LebiStore uses for this call.
     */
    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        listener.onIAPMarketInfo(notSupported("showPayment"), null)
    }

    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        listener.onIAPBalance(notSupported("showCharge"), 0)
    }
}
