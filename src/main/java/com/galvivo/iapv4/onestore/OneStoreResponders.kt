package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.AcknowledgeListener
import com.gaa.sdk.iap.ConsumeListener
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchasesListener
import com.gaa.sdk.iap.StoreInfoListener
import com.galvivo.analytics.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/*
 * The ONE store SDK's answers to OneStoreHelper's await calls. Each resumes its continuation once, only while it is
 * still active; a failure the store can mend itself (login, update) is first handed to the helper's handleErrorCode.
 */

/** Product details: the list on success, null on failure. */
class ProductDetailsResponder(
    private val helper: OneStoreHelper,
    private val continuation: CancellableContinuation<List<ProductDetail>?>
) : ProductDetailsListener {
    override fun onProductDetailsResponse(iapResult: IapResult, productDetailList: MutableList<ProductDetail>?) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper queryProductDetails: ${iapResult.responseCode} (${iapResult.message}) ${productDetailList?.size}")
        // A failure goes to handleErrorCode before the continuation resumes, so the helper sees it
        // before the awaiting caller does.
        if (iapResult.isFailure) helper.handleErrorCode(helper.activity, iapResult)
        // The store may answer after the await was cancelled or already resumed, and a second
        // resume would throw. A success that brings no list also resumes with null.
        if (continuation.isActive) continuation.resume(if (iapResult.isSuccess) productDetailList else null)
    }
}

/** Owned purchases: the store's result and its list. */
class PurchasesResponder(
    private val helper: OneStoreHelper,
    private val continuation: CancellableContinuation<Pair<IapResult, List<PurchaseData>?>>
) : PurchasesListener {
    override fun onPurchasesResponse(iapResult: IapResult, purchaseData: MutableList<PurchaseData>?) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper queryPurchases: ${iapResult.responseCode} (${iapResult.message}) ${purchaseData?.size}")
        if (iapResult.isFailure) helper.handleErrorCode(helper.activity, iapResult)
        // The result and list are handed back even on failure. The caller reads the result to tell
        // them apart.
        if (continuation.isActive) continuation.resume(Pair(iapResult, purchaseData))
    }
}

/** A consumed purchase: the store's result and the purchase. */
class ConsumeResponder(
    private val helper: OneStoreHelper,
    private val continuation: CancellableContinuation<Pair<IapResult, PurchaseData?>>
) : ConsumeListener {
    override fun onConsumeResponse(iapResult: IapResult, purchaseData: PurchaseData?) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper consume: ${iapResult.responseCode} (${iapResult.message})")
        if (iapResult.isFailure) helper.handleErrorCode(helper.activity, iapResult)
        // The purchase is returned with the result whether or not the consume succeeded.
        if (continuation.isActive) continuation.resume(Pair(iapResult, purchaseData))
    }
}

/** An acknowledged purchase: the store's result and the purchase. */
class AcknowledgeResponder(
    private val helper: OneStoreHelper,
    private val continuation: CancellableContinuation<Pair<IapResult, PurchaseData?>>
) : AcknowledgeListener {
    override fun onAcknowledgeResponse(iapResult: IapResult, purchaseData: PurchaseData?) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper acknowledge: ${iapResult.responseCode} (${iapResult.message})")
        if (iapResult.isFailure) helper.handleErrorCode(helper.activity, iapResult)
        if (continuation.isActive) continuation.resume(Pair(iapResult, purchaseData))
    }
}

/** The store's code (which ONE store market the app runs in), or null when the store cannot tell. */
class StoreInfoResponder(
    private val continuation: CancellableContinuation<String?>
) : StoreInfoListener {
    /**
     * Unlike the other responders, a failure here skips handleErrorCode and resumes with null.
     */
    override fun onStoreInfoResponse(iapResult: IapResult, storeCode: String) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper storeInfo: ${iapResult.responseCode} (${iapResult.message}) $storeCode")
        if (continuation.isActive) continuation.resume(if (iapResult.isSuccess) storeCode else null)
    }
}
