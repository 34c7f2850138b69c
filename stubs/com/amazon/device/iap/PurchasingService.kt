// Stand-in for the Amazon Appstore SDK's purchasing API (com.amazon.device.iap: PurchasingService,
// PurchasingListener), which needs the Appstore app and cannot be had here. The "store" is in memory: one Appstore
// user per reset, products from what was asked for and the catalogue file products.json next to this file, and the
// user's receipts. A purchase ends FAILED (the buyer leaves the purchase screen) with nothing bought unless a test's
// own call (StandInAppstore.payNext) sets the next one to pay. Consumables stay in the purchase updates until
// fulfilled; every response reaches the registered listener on the main thread, as the SDK's do.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import java.io.File
import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

interface PurchasingListener {
    fun onUserDataResponse(response: UserDataResponse)
    fun onProductDataResponse(response: ProductDataResponse)
    fun onPurchaseResponse(response: PurchaseResponse)
    fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse)
}

/** The stand-in Appstore's state, which a test may set. */
object StandInAppstore {
    /** Receipts per purchase-updates page, as the store pages long histories. */
    internal const val PAGE_SIZE = 10

    private var payNext = false
    internal var user = newUser()
    internal val receipts = mutableListOf<Receipt>()
    internal val fulfilled = mutableSetOf<String>()

    /** Where the next getPurchaseUpdates(false) continues. */
    internal var updatesCursor = 0

    private fun newUser() = UserData("amzn1.account.${UUID.randomUUID()}", "US")

    /** The next purchase pays instead of being left. */
    @Synchronized
    fun payNext() {
        payNext = true
    }

    /** A new Appstore user with nothing bought; the next purchase is left unpaid. */
    @Synchronized
    fun reset() {
        payNext = false
        user = newUser()
        receipts.clear()
        fulfilled.clear()
        updatesCursor = 0
    }

    /** The skus the user holds now: consumables not fulfilled yet, entitlements and subscriptions not cancelled. */
    @Synchronized
    fun ownedSkus(): List<String> = held().map { it.sku }

    @Synchronized
    internal fun takePayNext(): Boolean = payNext.also { payNext = false }

    internal fun held(): List<Receipt> =
        receipts.filter { !it.isCanceled() && !(it.productType == ProductType.CONSUMABLE && it.receiptId in fulfilled) }

    /**
     * The Appstore's receipt verification service, which the game's server asks: the receipt [receiptId] of the user
     * [userId], or null when the store has no such purchase of that user.
     */
    @Synchronized
    fun verifyReceipt(userId: String, receiptId: String): Receipt? = receipts.firstOrNull { it.receiptId == receiptId }?.takeIf { userId == user.userId }

    /** The catalogue: sku → {type, price, currency, title, description}. */
    internal val catalogue: JSONObject by lazy {
        JSONObject(File(System.getProperty("standin.appstore.products") ?: "stubs/com/amazon/device/iap/products.json").readText())
    }

    /**
     * The price is always formatted with US conventions, whatever the user's marketplace. The
     * Appstore gives the price of the user's marketplace.
     */
    internal fun product(sku: String): Product? = catalogue.optJSONObject(sku)?.let { entry ->
        val price = NumberFormat.getCurrencyInstance(Locale.US).apply { currency = Currency.getInstance(entry.getString("currency")) }
            .format(entry.getDouble("price"))
        Product(sku, ProductType.valueOf(entry.getString("type")), entry.getString("description"), price, "", entry.getString("title"))
    }
}

object PurchasingService {
    private val main = Handler(Looper.getMainLooper())
    private var listener: PurchasingListener? = null
    private val store = StandInAppstore

    /** The app's listener for every response; registered again, the newer one takes the responses. */
    @JvmStatic
    fun registerListener(context: Context, listener: PurchasingListener) {
        requireNotNull(context.applicationContext) { "context must be an application's" }
        this.listener = listener
    }

    private fun newId() = RequestId(UUID.randomUUID().toString())

    private fun answer(deliver: (PurchasingListener) -> Unit) {
        val target = checkNotNull(listener) { "PurchasingListener is not registered" }
        main.post { deliver(target) }
    }

    @JvmStatic
    fun getUserData(): RequestId = newId().also { id ->
        val user = synchronized(store) { store.user }
        // This stub always answers SUCCESSFUL. The Appstore can also answer FAILED or
        // NOT_SUPPORTED.
        answer { it.onUserDataResponse(UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user)) }
    }

    @JvmStatic
    fun getProductData(skus: Set<String>): RequestId = newId().also { id ->
        val products = skus.mapNotNull { store.product(it) }.associateBy { it.sku }
        val unavailable = skus - products.keys
        answer { it.onProductDataResponse(ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, unavailable, products)) }
    }

    /** The user's receipts, a page at a time: [reset] starts from the first, otherwise the next page follows. */
    @JvmStatic
    fun getPurchaseUpdates(reset: Boolean): RequestId = newId().also { id ->
        val response = synchronized(store) {
            val held = store.held()
            val from = if (reset) 0 else store.updatesCursor.coerceAtMost(held.size)
            val page = held.subList(from, (from + StandInAppstore.PAGE_SIZE).coerceAtMost(held.size)).toList()
            store.updatesCursor = from + page.size
            PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, store.user, page, store.updatesCursor < held.size)
        }
        answer { it.onPurchaseUpdatesResponse(response) }
    }

    @JvmStatic
    fun purchase(sku: String): RequestId = newId().also { id ->
        val response = synchronized(store) {
            val product = store.product(sku)
            val status = when {
                product == null -> PurchaseResponse.RequestStatus.INVALID_SKU
                store.held().any { it.sku == sku } -> PurchaseResponse.RequestStatus.ALREADY_PURCHASED
                // The buyer leaves the purchase screen unless a test has set this purchase to pay.
                !store.takePayNext() -> PurchaseResponse.RequestStatus.FAILED
                else -> PurchaseResponse.RequestStatus.SUCCESSFUL
            }
            val receipt = if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                Receipt("amzn1.receipt.${UUID.randomUUID()}", sku, product!!.productType, Date(), null).also { store.receipts.add(it) }
            } else null
            PurchaseResponse(id, status, store.user, receipt)
        }
        answer { it.onPurchaseResponse(response) }
    }

    /** The app has delivered (FULFILLED) or cannot deliver (UNAVAILABLE) the purchase [receiptId]. */
    @JvmStatic
    fun notifyFulfillment(receiptId: String, fulfillmentResult: FulfillmentResult) {
        synchronized(store) {
            if (fulfillmentResult == FulfillmentResult.FULFILLED && store.receipts.any { it.receiptId == receiptId }) {
                store.fulfilled.add(receiptId)
            }
        }
    }
}
