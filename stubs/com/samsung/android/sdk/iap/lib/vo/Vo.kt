// Stand-in for the Samsung IAP SDK's value objects (com.samsung.android.sdk.iap.lib.vo): each reads the store's JSON.
package com.samsung.android.sdk.iap.lib.vo

import org.json.JSONObject

class ErrorVo(val errorCode: Int, val errorString: String, val errorDetailsString: String?) {
    fun dump(): String = "ErrorCode    : $errorCode\nErrorString  : $errorString\nErrorDetailsString : $errorDetailsString"

    override fun toString() = dump()
}

/** What every item carries: id, name, price, currency, description and type ("item" or "subscription"). */
open class BaseVo(val jsonString: String) {
    protected val json = JSONObject(jsonString)
    val itemId: String get() = json.getString("mItemId")
    val itemName: String get() = json.optString("mItemName")
    val itemPrice: Double get() = json.optDouble("mItemPrice", 0.0)
    val itemPriceString: String get() = json.optString("mItemPriceString")
    val currencyUnit: String get() = json.optString("mCurrencyUnit")
    val currencyCode: String get() = json.optString("mCurrencyCode")
    val itemDesc: String get() = json.optString("mItemDesc")
    val type: String get() = json.optString("mType")

    override fun toString() = "${javaClass.simpleName}: $jsonString"
}

class ProductVo(jsonString: String) : BaseVo(jsonString)

class PurchaseVo(jsonString: String) : BaseVo(jsonString) {
    val paymentId: String get() = json.optString("mPaymentId")
    val purchaseId: String get() = json.optString("mPurchaseId")
    val orderId: String get() = json.optString("mOrderId")
    val purchaseDate: String get() = json.optString("mPurchaseDate")
    val passThroughParam: String get() = json.optString("mPassThroughParam")
    val isConsumable: Boolean get() = json.optBoolean("mIsConsumable")
}

class OwnedProductVo(jsonString: String) : BaseVo(jsonString) {
    val paymentId: String get() = json.optString("mPaymentId")
    val purchaseId: String get() = json.optString("mPurchaseId")
    val purchaseDate: String get() = json.optString("mPurchaseDate")
    val passThroughParam: String get() = json.optString("mPassThroughParam")
    val isConsumable: Boolean get() = json.optBoolean("mIsConsumable")
}

class ConsumeVo(jsonString: String) {
    private val json = JSONObject(jsonString)
    val purchaseId: String get() = json.optString("mPurchaseId")
    val statusCode: Int get() = json.optInt("mStatusCode")
    val statusString: String get() = json.optString("mStatusString")

    companion object {
        const val STATUS_SUCCESS = 0
        const val STATUS_INVALID_PURCHASE_ID = 1
        const val STATUS_INVALID_PRODUCT_TYPE = 3
        const val STATUS_ALREADY_CONSUMED = 4
    }
}
