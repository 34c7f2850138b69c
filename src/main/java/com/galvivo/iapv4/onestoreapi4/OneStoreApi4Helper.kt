package com.galvivo.iapv4.onestoreapi4

import android.content.Context
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.HiveKeys
import com.skplanet.dodo.IapPlugin
import com.skplanet.dodo.IapResponse
import com.skplanet.dodo.PaymentParams
import com.skplanet.dodo.RequestCallback
import com.skplanet.dodo.CommandBuilder
import com.skplanet.dodo.helper.ConverterFactory
import com.skplanet.dodo.pdu.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ONE store IAP SDK v16 (API v4) calls of [OneStoreApi4]: the app's products and a payment, through the SDK's
 * plugin. Each answer reaches its callback once, as a [Response] whose result code is [IapPlugin.SUCCESS], or as an
 * error code and message.
 */
class OneStoreApi4Helper(private val context: Context, private val appId: String) {
    /**
     * Made on first use and dropped by exit. The next request makes a new one.
     */
    private var plugin: IapPlugin? = null

    private fun plugin(): IapPlugin = plugin ?: IapPlugin.getPlugin(context, IapPlugin.RELEASE_MODE).also { plugin = it }

    private class Callback(private val what: String, private val callback: (Response?, String, String) -> Unit) : RequestCallback {
        override fun onResponse(data: IapResponse) {
            // An unreadable answer reaches the callback with an empty code.
            val response = try {
                ConverterFactory.getConverter().fromJson(data.getContentToString())
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] OneStoreApi4Helper $what response unreadable: $e")
                callback(null, "", "response unreadable: $e")
                return
            }
            LoggerImpl.i("[HiveIAP] OneStoreApi4Helper $what: $response")
            // Only the SUCCESS code passes the response on. A response with no result gives an
            // empty code.
            if (response.result?.code == IapPlugin.SUCCESS) callback(response, IapPlugin.SUCCESS, response.result.message ?: "")
            else callback(null, response.result?.code ?: "", response.result?.message ?: "")
        }

        /**
         * The request id is only logged. The callback gets the code and message.
         */
        override fun onError(reqid: String, errcode: String, errmsg: String) {
            LoggerImpl.w("[HiveIAP] OneStoreApi4Helper $what error: $errcode ($errmsg) request $reqid")
            callback(null, errcode, errmsg)
        }
    }

    /** The app's products in the store; [callback] gets the response (null on failure), the code and message. */
    fun requestProductInfo(callback: (Response?, String, String) -> Unit) {
        plugin().sendCommandRequest(Callback("requestProductInfo", callback), CommandBuilder().requestProductInfo(appId))
    }

    /** Pays for [productId]; [tid] is this purchase's own id, [bpInfo] the game's data carried with it. */
    fun requestPayment(productId: String, productName: String, tid: String, bpInfo: String?, callback: (Response?, String, String) -> Unit) {
        val params = PaymentParams.Builder(appId, productId).addProductName(productName).addTid(tid)
        // bpInfo is added only when the game gives one.
        bpInfo?.let { params.addBpInfo(it) }
        plugin().sendPaymentRequest(Callback("requestPayment", callback), params.build())
    }

    fun exit() {
        plugin?.exit()
        plugin = null
    }

    companion object {
        /**
         * The store's response again from a receipt's hiveiapReceipt (OneStoreApi4Receipt keeps the response flat,
         * with its one product as an object); null when [hiveiapReceipt] is not such a receipt.
         */
        fun toResponse(hiveiapReceipt: String?): Response? = try {
            // A null receipt becomes an empty string, and parsing it throws, so the result is
            // null.
            val json = JSONObject(hiveiapReceipt ?: "")
            val result = json.getJSONObject(HiveKeys.KEY_result.value)
            val product = result.getJSONObject(HiveKeys.KEY_product.value)
            // The stored receipt keeps its one product as an object, but the converter reads a
            // list. For example, a product object {id: p1} becomes the one-element array [{id:
            // p1}].
            result.put(HiveKeys.KEY_product.value, JSONArray().put(product))
            ConverterFactory.getConverter().fromJson(json.toString())
        } catch (e: Exception) {
            null
        }
    }
}
