// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api), which needs the Play Store app and
// cannot be had here: the members PlayStoreHelper/PlayStore call, in the 3.x shape (Purchase.sku). The "store" is in
// memory: products come from what was queried and the catalogue file products.json next to this package; a purchase
// flow ends USER_CANCELED with nothing owned unless a test's own call (StandInBilling.payNext) sets the next flow to
// pay. Paid purchases stay owned until consumed; every answer arrives on the main thread, as the library's do.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/** The stand-in store's state, which a test may set. */
object StandInBilling {
    private var nextPurchaseState: Int? = null
    internal val owned = mutableListOf<Purchase>()
    internal val history = mutableListOf<Purchase>()

    /** The next purchase flow pays and ends in [state] (PURCHASED or PENDING) instead of being cancelled. */
    @Synchronized
    fun payNext(state: Int = Purchase.PurchaseState.PURCHASED) {
        nextPurchaseState = state
    }

    /** Nothing owned, nothing bought, the next flow is cancelled. */
    @Synchronized
    fun reset() {
        nextPurchaseState = null
        owned.clear()
        history.clear()
    }

    /** The skus the player owns now. */
    @Synchronized
    fun ownedSkus(): List<String> = owned.map { it.sku }

    @Synchronized
    internal fun takeNextPurchaseState(): Int? = nextPurchaseState.also { nextPurchaseState = null }

    /** The catalogue: sku → {type, price_amount_micros, price_currency_code, title, description}. */
    internal val catalogue: JSONObject by lazy {
        val path = System.getProperty("standin.billing.products") ?: "stubs/com/android/billingclient/products.json"
        JSONObject(File(path).readText())
    }

    /** The store's signature over the purchase data: a digest stands in for the store's key. */
    fun sign(data: String): String =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder {
        private var code = BillingClient.BillingResponseCode.OK
        private var message = ""
        fun setResponseCode(code: Int) = apply { this.code = code }
        fun setDebugMessage(message: String) = apply { this.message = message }
        fun build() = BillingResult(code, message)
    }

    override fun toString() = "BillingResult($responseCode, $debugMessage)"

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        internal fun of(code: Int, message: String = "") = Builder().setResponseCode(code).setDebugMessage(message).build()
    }
}

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.getString("productId")
    val type: String get() = json.getString("type")
    val price: String get() = json.getString("price")
    val priceAmountMicros: Long get() = json.getLong("price_amount_micros")
    val priceCurrencyCode: String get() = json.getString("price_currency_code")
    val title: String get() = json.getString("title")
    val description: String get() = json.getString("description")
    val originalPrice: String get() = json.optString("original_price", price)
    val originalPriceAmountMicros: Long get() = json.optLong("original_price_micros", priceAmountMicros)
    val iconUrl: String get() = json.optString("iconUrl")

    override fun toString() = "SkuDetails: $originalJson"
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = ArrayList(skus) }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String get() = json.optString("orderId")
    val packageName: String get() = json.optString("packageName")
    val sku: String get() = json.optString("productId")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val purchaseState: Int get() = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)
    val developerPayload: String get() = json.optString("developerPayload")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")
    val accountIdentifiers: AccountIdentifiers?
        get() = json.optString("obfuscatedAccountId").takeIf { it.isNotEmpty() }?.let { AccountIdentifiers(it, null) }

    internal val skuType: String get() = json.optString("type")

    override fun toString() = "Purchase. Json: $originalJson"

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?) {
        val responseCode: Int get() = billingResult.responseCode
    }
}

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    val sku: String get() = JSONObject(originalJson).optString("productId")
}

class BillingFlowParams private constructor(
    val skuDetails: SkuDetails?, val oldSku: String?, val oldSkuPurchaseToken: String?,
    val replaceSkusProrationMode: Int, val obfuscatedAccountId: String?
) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        private var oldSku: String? = null
        private var oldToken: String? = null
        private var proration = ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY
        private var accountId: String? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun setOldSku(sku: String, purchaseToken: String) = apply { oldSku = sku; oldToken = purchaseToken }
        fun setReplaceSkusProrationMode(mode: Int) = apply { proration = mode }
        fun setObfuscatedAccountId(id: String) = apply { accountId = id }
        fun build() = BillingFlowParams(skuDetails, oldSku, oldToken, proration, accountId)
    }

    object ProrationMode {
        const val UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY = 0
        const val IMMEDIATE_WITH_TIME_PRORATION = 1
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener) {
    @Volatile
    var isReady: Boolean = false
        private set

    private val main = Handler(Looper.getMainLooper())
    private val store = StandInBilling

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var pending = false
        fun enablePendingPurchases() = apply { pending = true }
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build(): BillingClient {
            // As the library does: no listener or no pending-purchase support is a developer error.
            val l = listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
            require(pending) { "Support for pending purchases must be enabled." }
            return BillingClient(context, l)
        }
    }

    annotation class SkuType {
        companion object {
            const val INAPP = "inapp"
            const val SUBS = "subs"
        }
    }

    annotation class BillingResponseCode {
        companion object {
            const val SERVICE_TIMEOUT = -3
            const val FEATURE_NOT_SUPPORTED = -2
            const val SERVICE_DISCONNECTED = -1
            const val OK = 0
            const val USER_CANCELED = 1
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
            const val ITEM_NOT_OWNED = 8
        }
    }

    fun startConnection(listener: BillingClientStateListener) {
        // The connection is ready at once and setup always reports OK. The library instead binds
        // to the Play Store service asynchronously and can report an error such as
        // BILLING_UNAVAILABLE.
        isReady = true
        main.post { listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    private fun disconnected(what: String) = BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "$what: not connected")

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        if (!isReady) {
            main.post { listener.onSkuDetailsResponse(disconnected("querySkuDetails"), null) }
            return
        }
        val details = params.skusList.mapNotNull { sku ->
            store.catalogue.optJSONObject(sku)?.takeIf { it.optString("type") == params.skuType }?.let { entry ->
                val micros = entry.getLong("price_amount_micros")
                val currency = entry.getString("price_currency_code")
                // The display price is the currency code plus the amount. For example, 1990000
                // micros in USD gives "USD 1.99", unlike the library's locale-formatted price such
                // as "$1.99".
                SkuDetails(JSONObject(entry.toString())
                    .put("productId", sku)
                    .put("price", "%s %.2f".format(java.util.Locale.US, currency, micros / 1_000_000.0))
                    .toString())
            }
        }
        main.post { listener.onSkuDetailsResponse(BillingResult.of(BillingResponseCode.OK), details) }
    }

    /**
     * No payment screen opens. The outcome is settled at once by StandInBilling's next-purchase
     * state and posted to the PurchasesUpdatedListener on the main thread, while this call returns
     * OK.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return disconnected("launchBillingFlow")
        val details = params.skuDetails ?: return BillingResult.of(BillingResponseCode.DEVELOPER_ERROR, "SKU details are missing")
        val (result, purchases) = synchronized(store) { buy(activity, details, params) }
        main.post { listener.onPurchasesUpdated(result, purchases) }
        return BillingResult.of(BillingResponseCode.OK)
    }

    private fun buy(activity: Activity, details: SkuDetails, params: BillingFlowParams): Pair<BillingResult, List<Purchase>?> {
        // The buyer leaves the payment sheet unless a test has set this flow to pay.
        val state = store.takeNextPurchaseState()
            ?: return BillingResult.of(BillingResponseCode.USER_CANCELED, "User canceled") to null
        if (store.owned.any { it.sku == details.sku }) {
            return BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.") to null
        }
        if (params.oldSku != null) {
            val old = store.owned.firstOrNull { it.sku == params.oldSku && it.purchaseToken == params.oldSkuPurchaseToken }
                ?: return BillingResult.of(BillingResponseCode.DEVELOPER_ERROR, "The old subscription is not owned.") to null
            store.owned.remove(old)
        }
        val data = JSONObject()
            .put("orderId", "GPA.${UUID.randomUUID()}")
            .put("packageName", activity.packageName)
            .put("productId", details.sku)
            .put("type", details.type)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", state)
            .put("purchaseToken", UUID.randomUUID().toString())
            .put("acknowledged", false)
            .put("developerPayload", "")
        params.obfuscatedAccountId?.let { data.put("obfuscatedAccountId", it) }
        val json = data.toString()
        val purchase = Purchase(json, StandInBilling.sign(json))
        store.owned.add(purchase)
        store.history.add(purchase)
        return BillingResult.of(BillingResponseCode.OK) to listOf(purchase)
    }

    fun queryPurchases(@SkuType skuType: String): Purchase.PurchasesResult {
        if (!isReady) return Purchase.PurchasesResult(disconnected("queryPurchases"), null)
        val owned = synchronized(store) { store.owned.filter { it.skuType == skuType } }
        return Purchase.PurchasesResult(BillingResult.of(BillingResponseCode.OK), owned)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val result = synchronized(store) {
            val purchase = store.owned.firstOrNull { it.purchaseToken == params.purchaseToken }
            when {
                !isReady -> disconnected("consume")
                purchase == null -> BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned")
                purchase.purchaseState != Purchase.PurchaseState.PURCHASED ->
                    BillingResult.of(BillingResponseCode.DEVELOPER_ERROR, "A pending purchase cannot be consumed")
                else -> {
                    store.owned.remove(purchase)
                    BillingResult.of(BillingResponseCode.OK)
                }
            }
        }
        main.post { listener.onConsumeResponse(result, params.purchaseToken) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val result = synchronized(store) {
            val index = store.owned.indexOfFirst { it.purchaseToken == params.purchaseToken }
            when {
                !isReady -> disconnected("acknowledge")
                index < 0 -> BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned")
                else -> {
                    val old = store.owned[index]
                    val json = JSONObject(old.originalJson).put("acknowledged", true).toString()
                    store.owned[index] = Purchase(json, StandInBilling.sign(json))
                    BillingResult.of(BillingResponseCode.OK)
                }
            }
        }
        main.post { listener.onAcknowledgePurchaseResponse(result) }
    }

    fun queryPurchaseHistoryAsync(@SkuType skuType: String, listener: PurchaseHistoryResponseListener) {
        if (!isReady) {
            main.post { listener.onPurchaseHistoryResponse(disconnected("queryPurchaseHistory"), null) }
            return
        }
        val records = synchronized(store) {
            // This returns every purchase ever made of the type, including consumed ones and
            // repeats of a sku. The library returns only the most recent purchase for each sku.
            store.history.filter { it.skuType == skuType }.map { PurchaseHistoryRecord(it.originalJson, it.signature) }
        }
        main.post { listener.onPurchaseHistoryResponse(BillingResult.of(BillingResponseCode.OK), records) }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
