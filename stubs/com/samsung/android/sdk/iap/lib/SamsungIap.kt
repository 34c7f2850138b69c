// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which needs the Galaxy Store app and cannot be
// had here: IapHelper, its listeners and value objects, as GalaxyStoreHelper calls them. The "store" is in memory:
// products come from the catalogue file products.json next to this package. A payment ends cancelled (error code 1)
// unless a test's own call (StandInGalaxy.payNext) sets the next one to pay; paid items stay owned until consumed
// (subscriptions stay owned). The store keeps each purchase for its server-to-server check by purchase id. Answers
// arrive on the main thread.
package com.samsung.android.sdk.iap.lib.helper

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** The stand-in store's state, which a test may set. */
object StandInGalaxy {
    private var payNext = false

    /** Every purchase by purchase id, with whether it is still owned. */
    internal val purchases = LinkedHashMap<String, Pair<JSONObject, Boolean>>()

    @Synchronized
    fun payNext() {
        payNext = true
    }

    @Synchronized
    fun reset() {
        payNext = false
        purchases.clear()
    }

    /** The item ids the player owns now. */
    @Synchronized
    fun ownedItemIds(): List<String> = purchases.values.filter { it.second }.map { it.first.getString("mItemId") }

    @Synchronized
    internal fun takePayNext(): Boolean = payNext.also { payNext = false }

    /** The store's server-to-server check: the purchase (its JSON) for a purchase id the store issued, else null. */
    @Synchronized
    fun verify(purchaseId: String): JSONObject? = purchases[purchaseId]?.first?.let { JSONObject(it.toString()) }

    internal val catalogue: JSONObject by lazy {
        JSONObject(File(System.getProperty("standin.galaxy.products") ?: "stubs/com/samsung/android/sdk/iap/lib/products.json").readText())
    }
}

object HelperDefine {
    const val PRODUCT_TYPE_ITEM = "item"
    const val PRODUCT_TYPE_SUBSCRIPTION = "subscription"
    const val PRODUCT_TYPE_ALL = "all"

    const val IAP_ERROR_NONE = 0
    const val IAP_PAYMENT_IS_CANCELED = 1
    const val IAP_ERROR_COMMON = -1002
    const val IAP_ERROR_ALREADY_PURCHASED = -1003
    const val IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005
}

class IapHelper private constructor(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val store = StandInGalaxy

    private fun ok() = ErrorVo(HelperDefine.IAP_ERROR_NONE, "", "")

    private fun itemJson(itemId: String, entry: JSONObject) = JSONObject(entry.toString())
        .put("mItemId", itemId)
        .put("mItemName", entry.getString("itemName"))
        .put("mItemDesc", entry.getString("itemDesc"))
        .put("mItemPrice", entry.getDouble("itemPrice"))
        .put("mItemPriceString", "%s%.2f".format(Locale.US, entry.getString("currencyUnit"), entry.getDouble("itemPrice")))
        .put("mCurrencyUnit", entry.getString("currencyUnit"))
        .put("mCurrencyCode", entry.getString("currencyCode"))
        .put("mType", entry.getString("type"))

    /** The products of [productIds] (comma separated), all of the app's for "". */
    fun getProductsDetails(productIds: String, listener: OnGetProductsDetailsListener): Boolean {
        val ids = productIds.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val list = ArrayList<ProductVo>()
        store.catalogue.keys().forEach { id ->
            if (ids.isEmpty() || id in ids) list.add(ProductVo(itemJson(id, store.catalogue.getJSONObject(id)).toString()))
        }
        main.post { listener.onGetProducts(ok(), list) }
        return true
    }

    /** The payment screen for [itemId]; [passThroughParam] comes back with the purchase. */
    fun startPayment(itemId: String, passThroughParam: String, listener: OnPaymentListener): Boolean {
        val (error, purchase) = synchronized(store) {
            val entry = store.catalogue.optJSONObject(itemId)
            when {
                entry == null -> ErrorVo(HelperDefine.IAP_ERROR_PRODUCT_DOES_NOT_EXIST, "Product does not exist", "") to null
                // The buyer leaves the payment screen unless a test has set this payment to pay.
                !store.takePayNext() -> ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment is canceled", "") to null
                store.purchases.values.any { it.second && it.first.getString("mItemId") == itemId } ->
                    ErrorVo(HelperDefine.IAP_ERROR_ALREADY_PURCHASED, "Already purchased", "") to null
                else -> {
                    val purchaseId = UUID.randomUUID().toString().replace("-", "")
                    val json = itemJson(itemId, entry)
                        .put("mPaymentId", "PAY" + System.nanoTime())
                        .put("mPurchaseId", purchaseId)
                        .put("mOrderId", "S" + System.nanoTime())
                        .put("mPurchaseDate", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                        .put("mPassThroughParam", passThroughParam)
                        .put("mIsConsumable", entry.getString("type") == HelperDefine.PRODUCT_TYPE_ITEM)
                    store.purchases[purchaseId] = json to true
                    ok() to PurchaseVo(json.toString())
                }
            }
        }
        main.post { listener.onPayment(error, purchase) }
        return true
    }

    /** The owned purchases of [productType] ("item", "subscription" or "all"). */
    fun getOwnedList(productType: String, listener: OnGetOwnedListListener): Boolean {
        val list = synchronized(store) {
            store.purchases.values.filter { it.second }.map { it.first }
                .filter { productType == HelperDefine.PRODUCT_TYPE_ALL || it.getString("mType") == productType }
                .mapTo(ArrayList()) { OwnedProductVo(it.toString()) }
        }
        main.post { listener.onGetOwnedProducts(ok(), list) }
        return true
    }

    /** Consumes the purchases of [purchaseIds] (comma separated). */
    fun consumePurchasedItems(purchaseIds: String, listener: OnConsumePurchasedItemsListener): Boolean {
        val list = synchronized(store) {
            purchaseIds.split(",").map { it.trim() }.filter { it.isNotEmpty() }.mapTo(ArrayList()) { id ->
                val purchase = store.purchases[id]
                val consumable = purchase?.first?.optBoolean("mIsConsumable") == true
                if (purchase != null && purchase.second && consumable) store.purchases[id] = purchase.first to false
                val status = when {
                    purchase == null -> ConsumeVo.STATUS_INVALID_PURCHASE_ID
                    !purchase.second -> ConsumeVo.STATUS_ALREADY_CONSUMED
                    !consumable -> ConsumeVo.STATUS_INVALID_PRODUCT_TYPE
                    else -> ConsumeVo.STATUS_SUCCESS
                }
                ConsumeVo(JSONObject().put("mPurchaseId", id).put("mStatusCode", status).put("mStatusString", if (status == 0) "success" else "failed").toString())
            }
        }
        main.post { listener.onConsumePurchasedItems(ok(), list) }
        return true
    }

    /** Unbinds from the store; a later call binds again. */
    fun dispose() {}

    companion object {
        /**
         * Each call makes a new helper in this stub, whereas the Samsung SDK hands back one shared
         * instance.
         */
        @JvmStatic
        fun getInstance(context: Context) = IapHelper(context.applicationContext ?: context)
    }
}
