/*
 * Continues a Huawei transactionFinish after the owned-purchases query. It keeps the purchases of
 * marketPid and reads a purchase token from the first one's purchase data. It then passes the
 * token and all the matching triples to consumeOwnedPurchase. A failed query, or no usable token,
 * ends the finish here with a null receipt.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl
import org.json.JSONObject

/**
 * The owned purchases of transactionFinish: the purchase of [marketPid] is consumed with its purchase token, and
 * HuaweiConsumeCallback finishes. Triples are (product id, purchase data, signature).
 */
internal class HuaweiOwnedPurchasesCallback(
    private val marketPid: String,
    private val listener: IAPV4TransactionFinishListener
) : (Boolean, String, List<Triple<String, String, String>>) -> Unit {
    override fun invoke(isSuccess: Boolean, msg: String, ownedPurchases: List<Triple<String, String, String>>) {
        // When the query fails, msg from the store helper is appended to the reported message.
        if (!isSuccess) {
            val message = "[HiveIAP] Huawei transactionFinish failed : $msg"
            LoggerImpl.w(message)
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, message), marketPid, null, listener)
            return
        }
        val consumeList = ownedPurchases.filter { it.first == marketPid }
        // Only the first match's token is read. Purchase data that is not valid JSON gives null,
        // and a missing key gives an empty string.
        val purchaseToken = consumeList.firstOrNull()?.let { runCatching { JSONObject(it.second).optString("purchaseToken") }.getOrNull() }
        // Both of those cases, like having no match at all, are reported as NOT_OWNED.
        if (purchaseToken.isNullOrEmpty()) {
            val message = "[HiveIAP] Huawei transactionFinish : $marketPid not owned"
            LoggerImpl.w(message)
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.NOT_OWNED, ResultAPI.Code.IAPV4ResponseError, message), marketPid, null, listener)
            return
        }
        // The whole consumeList is handed on, not only the purchase whose token is consumed.
        Huawei.huaweiStoreHelper.consumeOwnedPurchase(purchaseToken, HuaweiConsumeCallback(marketPid, listener, consumeList))
    }
}
