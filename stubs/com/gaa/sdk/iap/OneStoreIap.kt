// Stand-in for the ONE store IAP SDK v19+ (com.gaa.sdk.iap), which needs the ONE store app and cannot be had here:
// the members OneStoreHelper and the ONE store market call. The "store" is in memory: products come from what was
// queried and the catalogue file products.json next to this package, which also holds the licence key the store
// registered for the app and the store code. A purchase flow ends USER_CANCELED with nothing owned unless a test's
// own call (StandInOneStore.payNext) sets the next flow to pay. The store signs each purchase with the app's key and
// the client checks the signature with the key the app gives (setBase64PublicKey): a wrong or missing key is a
// security error. A test may make the store ask for its login or for an update (requireLogin / requireUpdate); the
// login and update flows clear that. Every answer arrives on the main thread, as the SDK's do.
package com.gaa.sdk.iap

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/** The stand-in store's state, which a test may set. */
object StandInOneStore {
    private var payNext = false
    internal var needLogin = false
    internal var needUpdate = false
    internal val owned = mutableListOf<PurchaseData>()

    /** The player id (gameUserId) each purchase was made for, by purchase token. */
    internal val gameUserIds = HashMap<String, String?>()

    /** How many times the store's login flow and update flow were launched. */
    var loginFlows = 0
        internal set
    var updateFlows = 0
        internal set

    /** The next purchase flow pays instead of being cancelled. */
    @Synchronized
    fun payNext() {
        payNext = true
    }

    /** The store asks for its login before purchases until the login flow runs. */
    @Synchronized
    fun requireLogin() {
        needLogin = true
    }

    /** The store asks for an update at connection until the update flow runs. */
    @Synchronized
    fun requireUpdate() {
        needUpdate = true
    }

    /** Nothing owned, the next flow is cancelled, no login or update asked for. */
    @Synchronized
    fun reset() {
        payNext = false
        needLogin = false
        needUpdate = false
        owned.clear()
        gameUserIds.clear()
        loginFlows = 0
        updateFlows = 0
    }

    /** The product ids the player owns now. */
    @Synchronized
    fun ownedProductIds(): List<String> = owned.map { it.productId }

    /**
     * The store's own record of a purchase, as its server-to-server check answers it: the purchase data and the player
     * it was made for, or null for a token the store never issued.
     */
    @Synchronized
    fun purchase(purchaseToken: String): Pair<PurchaseData, String?>? =
        (owned.firstOrNull { it.purchaseToken == purchaseToken } ?: consumed[purchaseToken])?.let { it to gameUserIds[purchaseToken] }

    internal val consumed = HashMap<String, PurchaseData>()

    @Synchronized
    internal fun takePayNext(): Boolean = payNext.also { payNext = false }

    internal val catalogue: JSONObject by lazy {
        JSONObject(File(System.getProperty("standin.onestore.products") ?: "stubs/com/gaa/sdk/iap/products.json").readText())
    }

    /** The signature of purchase data under a licence key: a digest of both stands in for the store's key pair. */
    fun sign(data: String, licenseKey: String): String = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest("$licenseKey:$data".toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    /** Whether [signature] is the store's signature of [data] under the app's registered key. */
    fun verify(data: String, signature: String): Boolean = sign(data, catalogue.getString("license_key")) == signature
}

class IapResult private constructor(val responseCode: Int, val message: String) {
    val isSuccess: Boolean get() = responseCode == PurchaseClient.ResponseCode.RESULT_OK
    val isFailure: Boolean get() = !isSuccess

    class Builder {
        private var code = PurchaseClient.ResponseCode.RESULT_OK
        private var message = ""
        fun setResponseCode(code: Int) = apply { this.code = code }
        fun setMessage(message: String) = apply { this.message = message }
        fun build() = IapResult(code, message)
    }

    override fun toString() = "IapResult($responseCode, $message)"

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        internal fun of(code: Int, message: String = "") = Builder().setResponseCode(code).setMessage(message).build()
    }
}

class ProductDetail(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val productId: String get() = json.getString("productId")
    val type: String get() = json.getString("type")
    val title: String get() = json.getString("title")
    val price: String get() = json.getString("price")
    val priceCurrencyCode: String get() = json.getString("priceCurrencyCode")
    val priceAmountMicros: String get() = json.getString("priceAmountMicros")

    override fun toString() = "ProductDetail: $originalJson"
}

class PurchaseData(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String get() = json.optString("orderId")
    val packageName: String get() = json.optString("packageName")
    val productId: String get() = json.optString("productId")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val isAcknowledged: Boolean get() = json.optInt("acknowledgeState") == 1
    val purchaseToken: String get() = json.optString("purchaseToken")
    val billingKey: String get() = json.optString("billingKey")
    val purchaseState: Int get() = json.optInt("purchaseState")
    val recurringState: Int get() = json.optInt("recurringState")
    val developerPayload: String? get() = json.optString("developerPayload").ifEmpty { null }

    internal val productType: String get() = json.optString("productType")

    override fun toString() = "PurchaseData: $originalJson"
}

class ProductDetailsParams private constructor(val productIdList: List<String>, val productType: String) {
    class Builder {
        private var ids: List<String> = emptyList()
        private var type = PurchaseClient.ProductType.INAPP
        fun setProductIdList(ids: List<String>) = apply { this.ids = ArrayList(ids) }
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = ProductDetailsParams(ids, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class PurchaseFlowParams private constructor(
    val productId: String?, val productType: String?, val productName: String?, val developerPayload: String?,
    val gameUserId: String?, val oldProductId: String?
) {
    class Builder {
        private var productId: String? = null
        private var productType: String? = null
        private var productName: String? = null
        private var payload: String? = null
        private var gameUserId: String? = null
        private var oldProductId: String? = null
        fun setProductId(id: String) = apply { productId = id }
        fun setProductType(type: String) = apply { productType = type }
        fun setProductName(name: String) = apply { productName = name }
        fun setDeveloperPayload(payload: String) = apply { this.payload = payload }
        fun setGameUserId(id: String) = apply { gameUserId = id }
        fun setOldProductId(id: String) = apply { oldProductId = id }
        fun build() = PurchaseFlowParams(productId, productType, productName, payload, gameUserId, oldProductId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseData: PurchaseData?) {
    class Builder {
        private var data: PurchaseData? = null
        fun setPurchaseData(data: PurchaseData) = apply { this.data = data }
        fun build() = ConsumeParams(data)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgeParams private constructor(val purchaseData: PurchaseData?) {
    class Builder {
        private var data: PurchaseData? = null
        fun setPurchaseData(data: PurchaseData) = apply { this.data = data }
        fun build() = AcknowledgeParams(data)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(iapResult: IapResult, purchaseData: MutableList<PurchaseData>?)
}

fun interface ProductDetailsListener {
    fun onProductDetailsResponse(iapResult: IapResult, productDetailList: MutableList<ProductDetail>?)
}

fun interface PurchasesListener {
    fun onPurchasesResponse(iapResult: IapResult, purchaseData: MutableList<PurchaseData>?)
}

fun interface ConsumeListener {
    fun onConsumeResponse(iapResult: IapResult, purchaseData: PurchaseData?)
}

fun interface AcknowledgeListener {
    fun onAcknowledgeResponse(iapResult: IapResult, purchaseData: PurchaseData?)
}

fun interface StoreInfoListener {
    fun onStoreInfoResponse(iapResult: IapResult, storeCode: String)
}

fun interface IapResultListener {
    fun onResponse(iapResult: IapResult)
}

interface PurchaseClientStateListener {
    fun onSetupFinished(iapResult: IapResult)
    fun onServiceDisconnected()
}

class PurchaseClient private constructor(
    private val activity: Activity, private val publicKey: String?, private val listener: PurchasesUpdatedListener
) {
    private val main = Handler(Looper.getMainLooper())
    private val store = StandInOneStore

    @Volatile
    private var isReady = false

    object ResponseCode {
        const val RESULT_OK = 0
        const val RESULT_USER_CANCELED = 1
        const val RESULT_SERVICE_UNAVAILABLE = 2
        const val RESULT_BILLING_UNAVAILABLE = 3
        const val RESULT_ITEM_UNAVAILABLE = 4
        const val RESULT_DEVELOPER_ERROR = 5
        const val RESULT_ERROR = 6
        const val RESULT_ITEM_ALREADY_OWNED = 7
        const val RESULT_ITEM_NOT_OWNED = 8
        const val RESULT_NEED_LOGIN = 10
        const val RESULT_NEED_UPDATE = 11
        const val RESULT_SECURITY_ERROR = 12
        const val ERROR_SERVICE_DISCONNECTED = 1002
    }

    object ProductType {
        const val INAPP = "inapp"
        const val AUTO = "auto"
    }

    class Builder(private val activity: Activity) {
        private var key: String? = null
        private var listener: PurchasesUpdatedListener? = null
        fun setBase64PublicKey(key: String) = apply { this.key = key }
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build(): PurchaseClient {
            val l = listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
            return PurchaseClient(activity, key, l)
        }
    }

    fun startConnection(listener: PurchaseClientStateListener) {
        val result = synchronized(store) {
            if (store.needUpdate) IapResult.of(ResponseCode.RESULT_NEED_UPDATE, "ONE store service needs an update")
            else IapResult.of(ResponseCode.RESULT_OK)
        }
        isReady = result.isSuccess
        main.post { listener.onSetupFinished(result) }
    }

    fun endConnection() {
        isReady = false
    }

    private fun disconnected(what: String) = IapResult.of(ResponseCode.ERROR_SERVICE_DISCONNECTED, "$what: not connected")

    /** Whether purchase data checks out under the key the app gave; the SDK refuses what does not. */
    private fun isSigned(purchase: PurchaseData) =
        !publicKey.isNullOrBlank() && store.sign(purchase.originalJson, publicKey) == purchase.signature

    private fun securityError() = IapResult.of(ResponseCode.RESULT_SECURITY_ERROR, "signature verification failed")

    fun getStoreInfoAsync(listener: StoreInfoListener) {
        val result = if (isReady) IapResult.of(ResponseCode.RESULT_OK) else disconnected("getStoreInfo")
        main.post { listener.onStoreInfoResponse(result, if (result.isSuccess) store.catalogue.getString("store_code") else "") }
    }

    fun queryProductDetailsAsync(params: ProductDetailsParams, listener: ProductDetailsListener) {
        if (!isReady) {
            main.post { listener.onProductDetailsResponse(disconnected("queryProductDetails"), null) }
            return
        }
        val products = store.catalogue.getJSONObject("products")
        val details = params.productIdList.mapNotNull { id ->
            products.optJSONObject(id)?.takeIf { it.optString("type") == params.productType }?.let { entry ->
                ProductDetail(JSONObject()
                    .put("productId", id)
                    .put("type", entry.getString("type"))
                    .put("title", entry.getString("title"))
                    .put("price", "%d".format(entry.getString("price").toLong() / 1_000_000))
                    .put("priceCurrencyCode", entry.getString("currency"))
                    .put("priceAmountMicros", entry.getString("price"))
                    .toString())
            }
        }.toMutableList()
        main.post { listener.onProductDetailsResponse(IapResult.of(ResponseCode.RESULT_OK), details) }
    }

    /**
     * No payment screen opens here, unlike the SDK. The activity only supplies the package name
     * written into the purchase.
     */
    fun launchPurchaseFlow(activity: Activity, params: PurchaseFlowParams): IapResult {
        if (!isReady) return disconnected("launchPurchaseFlow")
        if (params.productId == null) return IapResult.of(ResponseCode.RESULT_DEVELOPER_ERROR, "product id is missing")
        if (synchronized(store) { store.needLogin }) return IapResult.of(ResponseCode.RESULT_NEED_LOGIN, "ONE store login is needed")
        val (result, purchases) = synchronized(store) { buy(activity, params) }
        main.post { listener.onPurchasesUpdated(result, purchases) }
        return IapResult.of(ResponseCode.RESULT_OK)
    }

    private fun buy(activity: Activity, params: PurchaseFlowParams): Pair<IapResult, MutableList<PurchaseData>?> {
        val entry = store.catalogue.getJSONObject("products").optJSONObject(params.productId!!)
            ?: return IapResult.of(ResponseCode.RESULT_ITEM_UNAVAILABLE, "no such product") to null
        // The buyer leaves the payment screen unless a test has set this flow to pay.
        if (!store.takePayNext()) return IapResult.of(ResponseCode.RESULT_USER_CANCELED, "User canceled") to null
        if (store.owned.any { it.productId == params.productId }) {
            return IapResult.of(ResponseCode.RESULT_ITEM_ALREADY_OWNED, "Item is already owned.") to null
        }
        if (params.oldProductId != null) {
            val old = store.owned.firstOrNull { it.productId == params.oldProductId }
                ?: return IapResult.of(ResponseCode.RESULT_DEVELOPER_ERROR, "The old subscription is not owned.") to null
            store.owned.remove(old)
        }
        val token = UUID.randomUUID().toString()
        val json = JSONObject()
            .put("orderId", "ONESTORE${System.nanoTime()}")
            .put("packageName", activity.packageName)
            .put("productId", params.productId)
            .put("productType", entry.getString("type"))
            .put("purchaseTime", System.currentTimeMillis())
            .put("acknowledgeState", 0)
            .put("purchaseId", UUID.randomUUID().toString())
            .put("purchaseToken", token)
            .put("billingKey", UUID.randomUUID().toString())
            .put("developerPayload", params.developerPayload ?: "")
            .put("purchaseState", 0)
            .put("recurringState", if (entry.getString("type") == ProductType.AUTO) 0 else -1)
            .toString()
        val purchase = PurchaseData(json, store.sign(json, store.catalogue.getString("license_key")))
        store.owned.add(purchase)
        store.gameUserIds[token] = params.gameUserId
        if (!isSigned(purchase)) return securityError() to null
        return IapResult.of(ResponseCode.RESULT_OK) to mutableListOf(purchase)
    }

    fun queryPurchasesAsync(productType: String, listener: PurchasesListener) {
        val (result, list) = synchronized(store) {
            val owned = store.owned.filter { it.productType == productType }
            when {
                !isReady -> disconnected("queryPurchases") to null
                store.needLogin -> IapResult.of(ResponseCode.RESULT_NEED_LOGIN, "ONE store login is needed") to null
                !owned.all { isSigned(it) } -> securityError() to null
                else -> IapResult.of(ResponseCode.RESULT_OK) to owned.toMutableList()
            }
        }
        main.post { listener.onPurchasesResponse(result, list) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeListener) {
        val token = params.purchaseData?.purchaseToken
        val result = synchronized(store) {
            val purchase = store.owned.firstOrNull { it.purchaseToken == token }
            when {
                !isReady -> disconnected("consume")
                purchase == null -> IapResult.of(ResponseCode.RESULT_ITEM_NOT_OWNED, "Item not owned")
                purchase.productType != ProductType.INAPP -> IapResult.of(ResponseCode.RESULT_DEVELOPER_ERROR, "a subscription cannot be consumed")
                else -> {
                    store.owned.remove(purchase)
                    store.consumed[purchase.purchaseToken] = purchase
                    IapResult.of(ResponseCode.RESULT_OK)
                }
            }
        }
        main.post { listener.onConsumeResponse(result, params.purchaseData) }
    }

    fun acknowledgeAsync(params: AcknowledgeParams, listener: AcknowledgeListener) {
        val token = params.purchaseData?.purchaseToken
        val (result, acknowledged) = synchronized(store) {
            val index = store.owned.indexOfFirst { it.purchaseToken == token }
            when {
                !isReady -> disconnected("acknowledge") to null
                index < 0 -> IapResult.of(ResponseCode.RESULT_ITEM_NOT_OWNED, "Item not owned") to null
                else -> {
                    val json = JSONObject(store.owned[index].originalJson).put("acknowledgeState", 1).toString()
                    val purchase = PurchaseData(json, store.sign(json, store.catalogue.getString("license_key")))
                    store.owned[index] = purchase
                    IapResult.of(ResponseCode.RESULT_OK) to purchase
                }
            }
        }
        main.post { listener.onAcknowledgeResponse(result, acknowledged) }
    }

    /** The store's login screen: the player signs in to ONE store. */
    fun launchLoginFlowAsync(activity: Activity, listener: IapResultListener) {
        synchronized(store) {
            store.loginFlows++
            store.needLogin = false
        }
        main.post { listener.onResponse(IapResult.of(ResponseCode.RESULT_OK)) }
    }

    /** The store's update screen: the ONE store service is brought up to date. */
    fun launchUpdateOrInstallFlow(activity: Activity, listener: IapResultListener) {
        synchronized(store) {
            store.updateFlows++
            store.needUpdate = false
        }
        main.post { listener.onResponse(IapResult.of(ResponseCode.RESULT_OK)) }
    }

    companion object {
        @JvmStatic
        fun newBuilder(activity: Activity) = Builder(activity)
    }
}
