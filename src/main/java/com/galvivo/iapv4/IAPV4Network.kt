package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.iapv4.IapV4
import org.json.JSONArray
import org.json.JSONObject

/**
 * The IAP V4 server calls: the market list, the game's products, verifying a purchase and telling the server a
 * purchase was finished.
 */
object IAPV4Network {
    enum class REQUEST_NETWORK_API(val api: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRODUCT("product"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post_purchase"),
        REQUEST_SIGNATURE("signature")
    }

    /** request_type of a verification: a new purchase, or one handed back by restore. */
    const val REQUEST_TYPE_PURCHASE = 1
    const val REQUEST_TYPE_RESTORE = 2

    private fun toResultAPI(request: IapV4): ResultAPI {
        val response = request.response
        return when {
            // A transport failure is checked before the server's own result: NETWORK versus
            // RESPONSE_FAIL.
            !response.result.isSuccess() ->
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, "[HiveIAP] ${request.api}: ${response.result.message}")
            !response.isSuccess() ->
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] ${request.api}: ${response.resultCode} ${response.resultMessage}")
            else -> ResultAPI()
        }
    }

    private suspend fun call(api: REQUEST_NETWORK_API, url: String, params: JSONObject): Pair<ResultAPI, JSONObject> {
        val request = Protocol(IapV4(api.api, url, params)).request()
        val result = toResultAPI(request)
        LoggerImpl.i("[HiveIAP] IAPV4Network ${api.api}: $result")
        // The content is returned even on failure. The callers here read it only after a success.
        return result to request.response.contentJSONObject
    }

    private fun player(): JSONObject = JSONObject().apply {
        put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
        put(HiveKeys.KEY_uid, HiveLifecycle.account.uid)
    }

    /** The markets the game sells in; entries this SDK cannot read are left out. */
    suspend fun market(): Pair<ResultAPI, ArrayList<IAPV4Impl.IAPV4Market>?> {
        val (result, content) = call(REQUEST_NETWORK_API.REQUEST_MARKET, UrlManager.IapV4.market, player())
        if (result.isFailure) return result to null
        val list = ArrayList<IAPV4Impl.IAPV4Market>()
        // A missing market_list is an empty list, which marketConnect reports as
        // IAPV4FailMarketConnect.
        val array = content.optJSONArray("market_list") ?: JSONArray()
        for (i in 0 until array.length()) {
            try {
                // An entry that cannot be read is skipped, and the rest are kept.
                list.add(IAPV4Impl.IAPV4Market(array.getJSONObject(i).toString()))
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] IAPV4Network market entry skipped: $e")
            }
        }
        return result to list
    }

    /** The game's products in the market [marketId]: market_pid, product_type, price, currency, title, description. */
    suspend fun product(marketId: Int, marketPidList: List<String>): Pair<ResultAPI, JSONArray?> {
        val params = player().put("market_id", marketId).put("market_pid_list", JSONArray(marketPidList))
        val (result, content) = call(REQUEST_NETWORK_API.REQUEST_PRODUCT, UrlManager.IapV4.product, params)
        // On success, a missing product_list is an empty array. Null means failure.
        return result to (if (result.isSuccess) content.optJSONArray("product_list") ?: JSONArray() else null)
    }

    /**
     * The same fields go to verification and to the post-purchase notice. Only verification adds
     * request_type.
     */
    private fun receiptParams(receipt: IAPV4Receipt): JSONObject = player().apply {
        put("market_id", receipt.type.value)
        put(HiveKeys.KEY_market_pid, receipt.product.marketPid)
        put(HiveKeys.KEY_receipt, receipt.hiveiapReceipt)
        put("bypass_info", receipt.bypassInfo)
        put("purchase_log", receipt.purchaseLog)
        put(HiveKeys.KEY_additionalinfo, receipt.additionalInfo)
        put(HiveKeys.KEY_server_id, Configuration.serverId)
    }

    /** Has the server verify a receipt, for a purchase or a restore ([requestType]). */
    suspend fun purchase(receipt: IAPV4Receipt, requestType: Int): ResultAPI =
        call(REQUEST_NETWORK_API.REQUEST_PURCHASE, UrlManager.IapV4.purchase,
            receiptParams(receipt).apply { put(HiveKeys.KEY_request_type, requestType) }).first

    /** Tells the server the purchase was finished in the market. */
    suspend fun postPurchase(receipt: IAPV4Receipt): ResultAPI =
        call(REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, UrlManager.IapV4.postPurchase, receiptParams(receipt)).first

    /** Has the server sign a market's order [data]; [callback] gets the signature, or null on failure (main thread). */
    fun signature(api: REQUEST_NETWORK_API, data: JSONObject, callback: (String?) -> Unit) {
        Protocol(IapV4(api.api, UrlManager.IapV4.signature, data)).request { request ->
            val result = toResultAPI(request)
            LoggerImpl.i("[HiveIAP] IAPV4Network ${api.api}: $result")
            // A missing or empty signature counts as failure, and the callback gets null.
            callback(if (result.isSuccess) request.response.contentJSONObject.optString("signature").ifEmpty { null } else null)
        }
    }
}
