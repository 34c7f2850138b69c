// Stand-in for the Amazon Appstore SDK's IAP model (com.amazon.device.iap.model), which is not served here: the
// requests' ids, the store's users, products and receipts and the four responses, with the members the SDK's
// callers read. Written by PurchasingService's stand-in store.
package com.amazon.device.iap.model

import java.util.Date
import org.json.JSONObject

/** The id of one request to the store; its response carries the same id. */
data class RequestId constructor(private val id: String) {
    override fun toString() = id
}

enum class ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

enum class FulfillmentResult { FULFILLED, UNAVAILABLE }

/** The Appstore user signed in on the device and the marketplace (country) the user buys in. */
class UserData constructor(val userId: String, val marketplace: String) {
    override fun toString() = "UserData(userId=$userId, marketplace=$marketplace)"
}

/** A product as the store sells it; [price] is the display price in the user's marketplace, as "$1.99". */
class Product internal constructor(
    val sku: String,
    val productType: ProductType,
    val description: String,
    val price: String,
    val smallIconUrl: String,
    val title: String
) {
    override fun toString() = "Product(sku=$sku, productType=$productType, price=$price, title=$title)"
}

/** One purchase of the user; [cancelDate] is set once it was cancelled or refunded. */
class Receipt constructor(
    val receiptId: String,
    val sku: String,
    val productType: ProductType,
    val purchaseDate: Date,
    val cancelDate: Date?
) {
    fun isCanceled(): Boolean = cancelDate != null

    fun toJSON(): JSONObject = JSONObject()
        .put("receiptId", receiptId)
        .put("sku", sku)
        .put("itemType", productType.name)
        .put("purchaseDate", purchaseDate.time)
        .put("cancelDate", cancelDate?.time ?: JSONObject.NULL)

    override fun toString() = toJSON().toString()
}

class UserDataResponse internal constructor(val requestId: RequestId, val requestStatus: RequestStatus, val userData: UserData?) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

class ProductDataResponse internal constructor(
    val requestId: RequestId,
    val requestStatus: RequestStatus,
    val unavailableSkus: Set<String>,
    val productData: Map<String, Product>
) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

class PurchaseUpdatesResponse internal constructor(
    val requestId: RequestId,
    val requestStatus: RequestStatus,
    val userData: UserData,
    val receipts: List<Receipt>,
    private val more: Boolean
) {
    /** More receipts follow: ask again with getPurchaseUpdates(false). */
    fun hasMore(): Boolean = more

    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}
