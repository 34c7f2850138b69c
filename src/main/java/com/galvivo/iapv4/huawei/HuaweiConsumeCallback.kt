/*
 * Builds a `ResultAPI` from the boolean outcome and, on success, a receipt from the first
 * owned-purchase triple, then passes both with the pid to `IAPV4Impl.onTransactionFinish`.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl

// Reports the outcome of consuming an owned purchase to the transactionFinish listener.
internal class HuaweiConsumeCallback(
    private val marketPid: String,
    private val listener: IAPV4TransactionFinishListener,
    private val consumeList: List<Triple<String, String, String>>
) : (Boolean, String) -> Unit {
    /**
     * Because the class implements the function type `(Boolean, String) -> Unit`, an instance can
     * be passed wherever such a callback is expected.
     */
    override fun invoke(
        isSuccess: Boolean,
        msg: String
    ) {
        val apiResult: ResultAPI
        var receipt: HuaweiReceipt? = null
        if (isSuccess) {
            apiResult = ResultAPI()
            // When the product info is missing, the result is still a success but the receipt is
            // null.
            val productInfo = Huawei.getProductInfo(marketPid)
            if (null != productInfo) {
                receipt = HuaweiReceipt(
                    iapType = Huawei.market.iapType,
                    product = productInfo,
                    purchaseData = consumeList[0].second,
                    signature = consumeList[0].third
                )
            }
        } else {
            apiResult = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4ResponseError,
                "[HiveIAP] Huawei transactionFinish failed : $msg"
            )
            // A failure carries no receipt. The store's message goes both into the result and into
            // the log.
            LoggerImpl.w("[HiveIAP] Huawei transactionFinish failed : $msg")
        }

        IAPV4Impl.onTransactionFinish(apiResult, marketPid, receipt, listener)
    }
}
