/*
 * Serves as the callback of AmazonStoreHelper.getPurchaseUpdates, so it receives the receipts of
 * every page at once. Every path ends in exactly one IAPV4Impl.onTransactionFinish call: a failed
 * query, a product that is not owned, or success. On success the Appstore is told the receipt is
 * fulfilled before the finish is reported.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl

/**
 * Finishes the purchase of [marketPid] once the purchase updates are in: its receipt (not cancelled) is reported
 * fulfilled to the Appstore, which then stops handing it out, and the finish goes on with that receipt.
 */
internal class AmazonTransactionFinishHandler(
    private val marketPid: String,
    private val listener: IAPV4TransactionFinishListener
) : (PurchaseUpdatesResponse, List<Receipt>) -> Unit {
    override fun invoke(response: PurchaseUpdatesResponse, receipts: List<Receipt>) {
        // On a failed query any receipts are ignored and the finish fails with RESPONSE_FAIL.
        if (response.requestStatus != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            val msg = "[HiveIAP] Amazon transactionFinish failed. ${response.requestStatus}"
            LoggerImpl.w(msg)
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, msg), marketPid, null, listener)
            return
        }
        // Only the first receipt for the sku that is not cancelled is taken. If two match, the
        // earlier one in the list is fulfilled and the other is left as it was.
        val receipt = receipts.firstOrNull { it.sku == marketPid && !it.isCanceled() }
        if (receipt == null) {
            val msg = "[HiveIAP] Amazon transactionFinish: $marketPid not owned"
            LoggerImpl.w(msg)
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.NOT_OWNED, ResultAPI.Code.IAPV4ResponseError, msg), marketPid, null, listener)
            return
        }
        LoggerImpl.i("[HiveIAP] Amazon notifyFulfillment: $marketPid ${receipt.receiptId}")
        // Fulfillment is sent whether or not IAPV4 knows the product.
        PurchasingService.notifyFulfillment(receipt.receiptId, FulfillmentResult.FULFILLED)
        // The userData comes from the response of the last page. If Amazon.getProductInfo has no
        // product for marketPid, the finish still succeeds, but with a null receipt.
        val iapReceipt = Amazon.getProductInfo(marketPid)?.let { AmazonReceipt(it, null, response.userData, receipt) }
        IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, iapReceipt, listener)
    }
}
