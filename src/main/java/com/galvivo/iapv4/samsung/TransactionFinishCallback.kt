/*
 * Maps consumeItem's answer to a transactionFinish result: code 0 with an owned purchase is
 * success, no owned purchase is NOT_OWNED, and anything else is RESPONSE_FAIL. Only a success
 * carries a receipt.
 */
package com.galvivo.iapv4.samsung

import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

/** Reports the outcome of consuming an owned purchase (GalaxyStoreHelper.consumeItem) to the transactionFinish listener. */
internal class TransactionFinishCallback(
    private val marketPid: String,
    private val listener: IAPV4TransactionFinishListener
) : (Int, String, OwnedProductVo?) -> Unit {
    override fun invoke(code: Int, message: String, owned: OwnedProductVo?) {
        // owned is checked before the code, so a failed owned-list query, which passes no
        // purchase, is reported as NOT_OWNED and not as RESPONSE_FAIL. A subscription arrives with
        // code 0 and its purchase, so it succeeds without being consumed.
        val result = when {
            code == HelperDefine.IAP_ERROR_NONE && owned != null -> ResultAPI()
            owned == null -> ResultAPI(ResultAPI.NOT_OWNED, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] GalaxyStore transactionFinish - not owned purchase item : $marketPid")
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] GalaxyStore transactionFinish failed : $code $message")
        }
        if (result.isFailure) LoggerImpl.w("[HiveIAP] GalaxyStore transactionFinish $marketPid: $code $message")
        // owned cannot be null here, because success requires it; when the pid has no product
        // info, the receipt is null even on success.
        val receipt = if (result.isSuccess) GalaxyStore.getProductInfo(marketPid)?.let { GalaxyStoreReceipt(it, PurchaseVo(owned!!.jsonString)) } else null
        IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
    }
}
