/*
 * Maps Amazon's purchase response to the shared purchase result and receipt, then hands both to
 * IAPV4Impl.onPurchaseFinish. The caller's additional info is passed through into the receipt.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.model.PurchaseResponse
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IAPV4Impl

internal class PurchaseResponseCallback(
    private val listener: IAPV4.IAPV4PurchaseListener,
    private val additionalInfo: String?,
) : (PurchaseResponse) -> Unit {
    override fun invoke(response: PurchaseResponse) {
        val resultAPI: ResultAPI
        var iapV4Receipt: IAPV4.IAPV4Receipt? = null
        when (response.requestStatus) {
            PurchaseResponse.RequestStatus.SUCCESSFUL -> {

                // The SKU must also be known to Amazon.getProductInfo. When the purchase succeeded
                // but that lookup fails, a failure is reported with no receipt.
                val iapProduct = Amazon.getProductInfo(response.receipt.sku)

                if (iapProduct == null) {
                    resultAPI = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4ProductNotExistInIAPServer,
                        "[HiveIAP] Purchase success but product not exist in iap server."
                    )
                } else {
                    iapV4Receipt = AmazonReceipt(
                        iapProduct,
                        additionalInfo,
                        response.userData,
                        response.receipt
                    )
                    resultAPI = ResultAPI()
                }
            }

            // A product the user already owns is reported as needing a restore, with no receipt.
            PurchaseResponse.RequestStatus.ALREADY_PURCHASED ->
                resultAPI = ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] Amazon need restore")

            else -> {
                resultAPI = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailPayment,
                    "[HiveIAP] Amazon purchase failed. ${response.requestStatus}"
                )
            }
        }

        // Cleared for every status before the listener runs, so the listener can start another
        // purchase from inside its callback.
        Amazon.isPurchasing = false
        IAPV4Impl.onPurchaseFinish(resultAPI, iapV4Receipt, listener)
    }
}
