// Stand-in for HMS IAP's entities (com.huawei.hms.iap.entity), which are not served here: requests, results,
// products and the order status codes, with the members callers use. Filled by the stand-in IapClient.
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status

object OrderStatusCode {
    const val ORDER_STATE_SUCCESS = 0
    const val ORDER_STATE_FAILED = -1
    const val ORDER_STATE_PARAM_ERROR = 60001
    const val ORDER_STATE_CANCEL = 60000
    const val ORDER_HWID_NOT_LOGIN = 60050
    const val ORDER_PRODUCT_OWNED = 60051
    const val ORDER_PRODUCT_NOT_OWNED = 60052
}

class ProductInfoReq {
    var priceType: Int = 0
    var productIds: List<String> = emptyList()
}

class PurchaseIntentReq {
    var productId: String? = null
    var priceType: Int = 0
    var developerPayload: String? = null
}

class OwnedPurchasesReq {
    var priceType: Int = 0
    var continuationToken: String? = null
}

class ConsumeOwnedPurchaseReq {
    var purchaseToken: String? = null
}

class IsEnvReadyResult(val returnCode: Int, val status: Status)

class ProductInfoResult(val returnCode: Int, val productInfoList: List<ProductInfo>)

class PurchaseIntentResult(val returnCode: Int, val errMsg: String?, val status: Status)

class OwnedPurchasesResult(
    val returnCode: Int,
    val itemList: List<String>,
    val inAppPurchaseDataList: List<String>,
    val inAppSignature: List<String>,
    val continuationToken: String?
)

class ConsumeOwnedPurchaseResult(val returnCode: Int, val errMsg: String?, val consumePurchaseData: String?, val status: Status)

/** A purchase screen's answer; purchase data and signature are empty unless it was paid. */
class PurchaseResultInfo(val returnCode: Int, val errMsg: String, val inAppPurchaseData: String, val inAppDataSignature: String)

/** A product as the store sells it; prices in micros are millionths of the currency unit. */
class ProductInfo {
    var productId: String = ""
    var priceType: Int = 0
    var price: String = ""
    var microsPrice: Long = 0
    var originalLocalPrice: String = ""
    var originalMicroPrice: Long = 0
    var currency: String = ""
    var productName: String = ""
    var productDesc: String = ""
    var subPeriod: String? = null
    var subSpecialPrice: String? = null
    var subSpecialPriceMicros: Long = 0
    var subSpecialPeriod: String? = null
    var subSpecialPeriodCycles: Int = 0
    var subFreeTrialPeriod: String? = null
    var subGroupId: String? = null
    var subGroupTitle: String? = null
    var subProductLevel: Int = 0
}
