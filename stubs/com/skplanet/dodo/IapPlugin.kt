// Stand-in for the ONE store IAP SDK v16 (com.skplanet.dodo), the SDK behind ONE store "API v4", which needs the ONE
// store app and cannot be had here: the plugin, its callbacks, the payment and command requests and the response
// converter that OneStoreApi4Helper calls. The "store" is in memory: the app's products come from the catalogue file
// products.json next to this package, for the app id registered there (another app id is refused). A payment ends
// cancelled unless a test's own call (StandInDodo.payNext) sets the next one to pay; the store keeps each paid
// purchase (its txid and signed receipt) for its server-to-server check. Answers arrive on the main thread.
package com.skplanet.dodo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.skplanet.dodo.pdu.Response
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The stand-in store's state, which a test may set. */
object StandInDodo {
    private var payNext = false

    /** Paid purchases by txid: the product id and the signed receipt the store issued. */
    internal val purchases = HashMap<String, Pair<String, String>>()

    @Synchronized
    fun payNext() {
        payNext = true
    }

    @Synchronized
    fun reset() {
        payNext = false
        purchases.clear()
    }

    @Synchronized
    internal fun takePayNext(): Boolean = payNext.also { payNext = false }

    /** The store's server-to-server check: the product id of a paid purchase whose receipt matches, else null. */
    @Synchronized
    fun verify(txid: String, receipt: String): String? = purchases[txid]?.takeIf { it.second == receipt }?.first

    internal val catalogue: JSONObject by lazy {
        JSONObject(File(System.getProperty("standin.dodo.products") ?: "stubs/com/skplanet/dodo/products.json").readText())
    }
}

/** The SDK's raw answer; its content is the response JSON. */
class IapResponse(private val content: String) {
    fun getContentToString(): String = content
}

/** The answer to a request: the response, or an error with the request id, the error code and its message. */
interface RequestCallback {
    fun onResponse(data: IapResponse)
    fun onError(reqid: String, errcode: String, errmsg: String)
}

/** A payment request: the app, the product and the developer's transaction id and data (bpInfo). */
class PaymentParams private constructor(val appId: String, val productId: String, val productName: String?, val tid: String?, val bpInfo: String?) {
    class Builder(private val appId: String, private val productId: String) {
        private var name: String? = null
        private var tid: String? = null
        private var bpInfo: String? = null
        fun addProductName(name: String) = apply { this.name = name }
        fun addTid(tid: String) = apply { this.tid = tid }
        fun addBpInfo(bpInfo: String) = apply { this.bpInfo = bpInfo }
        fun build() = PaymentParams(appId, productId, name, tid, bpInfo)
    }
}

/** Builds the command requests the plugin sends. */
class CommandBuilder {
    /** Asks for the app's products. */
    fun requestProductInfo(appId: String): String = JSONObject().put("method", "request_product_info").put("appid", appId).toString()
}

class IapPlugin private constructor(private val context: Context, val mode: String) {
    private val main = Handler(Looper.getMainLooper())
    private val store = StandInDodo

    private fun response(method: String, code: String, message: String, txid: String = "", receipt: String = "", products: JSONArray = JSONArray()) =
        IapResponse(JSONObject()
            .put("api_version", "4")
            .put("identifier", UUID.randomUUID().toString())
            .put("method", method)
            .put("result", JSONObject()
                .put("code", code)
                .put("message", message)
                .put("txid", txid)
                .put("receipt", receipt)
                .put("count", products.length())
                .put("product", products))
            .toString())

    private fun product(id: String, entry: JSONObject) = JSONObject()
        .put("id", id).put("name", entry.getString("name")).put("type", entry.getString("type"))
        .put("kind", entry.getString("kind")).put("price", entry.getDouble("price"))

    /** Sends a command ([CommandBuilder]); answers the response or an error. */
    fun sendCommandRequest(callback: RequestCallback, request: String) {
        val json = JSONObject(request)
        val requestId = UUID.randomUUID().toString()
        main.post {
            when {
                json.optString("method") != "request_product_info" -> callback.onError(requestId, ERROR_UNKNOWN_COMMAND, "unknown command")
                json.optString("appid") != store.catalogue.getString("app_id") -> callback.onError(requestId, ERROR_INVALID_APP, "app is not registered")
                else -> {
                    val products = JSONArray()
                    val entries = store.catalogue.getJSONObject("products")
                    entries.keys().forEach { products.put(product(it, entries.getJSONObject(it))) }
                    callback.onResponse(response("request_product_info", SUCCESS, "success", products = products))
                }
            }
        }
    }

    /** Opens the payment screen for a product; answers the paid purchase, or an error. */
    fun sendPaymentRequest(callback: RequestCallback, params: PaymentParams) {
        val requestId = UUID.randomUUID().toString()
        val entry = store.catalogue.getJSONObject("products").optJSONObject(params.productId)
        val answer: (RequestCallback) -> Unit = synchronized(store) {
            when {
                params.appId != store.catalogue.getString("app_id") -> { c -> c.onError(requestId, ERROR_INVALID_APP, "app is not registered") }
                entry == null -> { c -> c.onError(requestId, ERROR_NO_PRODUCT, "no such product") }
                // The buyer leaves the payment screen unless a test has set this payment to pay.
                !store.takePayNext() -> { c -> c.onError(requestId, ERROR_USER_CANCELED, "user canceled") }
                else -> {
                    val txid = "TX" + UUID.randomUUID().toString().replace("-", "")
                    val signed = "$txid:${params.productId}:${params.tid}:${params.bpInfo}"
                    val receipt = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signed.toByteArray()), Base64.NO_WRAP)
                    store.purchases[txid] = params.productId to receipt
                    val data = response("payment", SUCCESS, "success", txid, receipt, JSONArray().put(product(params.productId, entry)))
                    ({ c -> c.onResponse(data) })
                }
            }
        }
        main.post { answer(callback) }
    }

    /** Releases the plugin. */
    fun exit() {}

    companion object {
        const val DEVELOPMENT_MODE = "development"
        const val RELEASE_MODE = "release"

        /** Result code of a successful request. */
        const val SUCCESS = "0000"
        const val ERROR_USER_CANCELED = "9100"
        const val ERROR_NO_PRODUCT = "9101"
        const val ERROR_INVALID_APP = "9102"
        const val ERROR_UNKNOWN_COMMAND = "9103"

        @JvmStatic
        fun getPlugin(context: Context, mode: String) = IapPlugin(context, mode)
    }
}
