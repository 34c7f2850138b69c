package com.galvivo.iapv2

import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.iapv4.IapV4
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import unnamed.IAPV2Impl

/**
 * The IAP V2 server calls: the market list (with the market-selection page), a shop, the check before a purchase and
 * the purchase itself (a new one or one handed back by restore). Callbacks run on the main thread, except
 * [purchaseSync], which answers before it returns.
 */
object IAPV2Network {
    /**
     * A transport failure is checked first (NETWORK); a delivered answer the server marks as
     * failed gives RESPONSE_FAIL.
     */
    private fun toResultAPI(request: IapV4): ResultAPI {
        val response = request.response
        return when {
            !response.result.isSuccess() ->
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonUnknown, "[HiveIAP] ${request.api}: ${response.result.message}")
            !response.isSuccess() ->
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.CommonUnknown, "[HiveIAP] ${request.api}: ${response.resultCode} ${response.resultMessage}")
            else -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] ${request.api}: success")
        }
    }

    /**
     * Adds the player to the caller's own object and returns that same object.
     */
    private fun withPlayer(params: JSONObject): JSONObject = params.apply {
        put(this, HiveKeys.KEY_vid, HiveLifecycle.account.vid)
        put(this, HiveKeys.KEY_uid, HiveLifecycle.account.uid)
    }

    private fun call(api: String, url: String, params: JSONObject, callback: (ResultAPI, IapV4) -> Unit) {
        Protocol(IapV4(api, url, withPlayer(params))).request { request ->
            val result = toResultAPI(request)
            LoggerImpl.i("[HiveIAP] IAPV2Network $api: $result")
            callback(result, request)
        }
    }

    /**
     * The game's markets: [listener] gets the result, the request (its response's success), the markets this SDK can
     * read and the market-selection page's URL.
     */
    fun market(listener: (ResultAPI, IapV4, ArrayList<IAPV2Impl.IAPV2Market>?, String?) -> Unit) {
        call("market", UrlManager.IapV2.market, JSONObject()) { result, request ->
            if (result.isFailure) {
                listener(result, request, null, null)
                return@call
            }
            val content = request.response.contentJSONObject
            val list = ArrayList<IAPV2Impl.IAPV2Market>()
            // A missing market_list gives an empty list, and the call still succeeds.
            val array = content.optJSONArray("market_list") ?: JSONArray()
            for (i in 0 until array.length()) {
                // A market entry that cannot be read is skipped, so one bad entry does not fail
                // the whole list.
                try {
                    list.add(IAPV2Impl.IAPV2Market(array.getJSONObject(i).toString()))
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] IAPV2Network market entry skipped: $e")
                }
            }
            // An empty or missing market_select_url is passed on as null.
            listener(result, request, list, content.optString("market_select_url").ifEmpty { null })
        }
    }

    /** The shop of [locationCode] in the market [marketId]: its products as the server sells them. */
    fun shop(marketId: Int, locationCode: String, listener: (ResultAPI, ArrayList<IAP.IAPProduct>?) -> Unit) {
        val params = JSONObject().put("market_id", marketId).put("location_code", locationCode)
        call("shop", UrlManager.IapV2.shop, params) { result, request ->
            if (result.isFailure) {
                listener(result, null)
                return@call
            }
            val products = ArrayList<IAP.IAPProduct>()
            // A missing product_list gives an empty shop, not a failure.
            val array = request.response.contentJSONObject.optJSONArray("product_list") ?: JSONArray()
            for (i in 0 until array.length()) {
                try {
                    products.add(IAP.IAPProduct.fromServer(array.getJSONObject(i)))
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] IAPV2Network shop product skipped: $e")
                }
            }
            listener(result, products)
        }
    }

    /** Asks the server whether the product ({pid, price, currency}) may be bought now. */
    fun purchaseCheck(params: JSONObject, listener: (ResultAPI, Any?) -> Unit) {
        // This writes market_id into the caller's params object.
        params.put("market_id", IAPV2Impl.selectedMarket)
        call("purchase_check", UrlManager.IapV2.purchaseCheck, params) { result, request -> listener(result, request) }
    }

    /**
     * Hands a market's purchase to the server, which gives it to the game: [listener] gets the result, the request,
     * the product and the server's transaction id, and whether the server finished the transaction (the market's
     * purchase may then be consumed).
     */
    fun purchase(params: JSONObject, listener: (ResultAPI, Any?, IAP.IAPProduct?, String?, Boolean) -> Unit) {
        params.put("market_id", IAPV2Impl.selectedMarket)
        call("purchase", UrlManager.IapV2.purchase, params) { result, request ->
            val (product, transactionId, finished) = purchaseAnswer(result, request)
            listener(result, request, product, transactionId, finished)
        }
    }

    /** As [purchase], but waits for the answer: [listener] is called before this returns (not on the main thread). */
    fun purchaseSync(params: JSONObject, listener: (ResultAPI, Any?, IAP.IAPProduct?, String?, Boolean) -> Unit) {
        params.put("market_id", IAPV2Impl.selectedMarket)
        // runBlocking holds the calling thread until the server answers, so the caller must not be
        // the main thread; LebiStore's restore calls it from Dispatchers.Default.
        val request = runBlocking { Protocol(IapV4("purchase", UrlManager.IapV2.purchase, withPlayer(params))).request() }
        val result = toResultAPI(request)
        LoggerImpl.i("[HiveIAP] IAPV2Network purchase (sync): $result")
        val (product, transactionId, finished) = purchaseAnswer(result, request)
        listener(result, request, product, transactionId, finished)
    }

    private fun purchaseAnswer(result: ResultAPI, request: IapV4): Triple<IAP.IAPProduct?, String?, Boolean> {
        // A failed call never reports the transaction as finished, so the caller does not consume
        // the market's purchase.
        if (result.isFailure) return Triple(null, null, false)
        val content = request.response.contentJSONObject
        // A product that cannot be read comes back as null; the call is not failed for it.
        val product = content.optJSONObject("product")?.let { runCatching { IAP.IAPProduct.fromServer(it) }.getOrNull() }
        // An empty or missing iap_transaction_id comes back as null.
        val transactionId = content.optString("iap_transaction_id").ifEmpty { null }
        return Triple(product, transactionId, content.optBoolean("transaction_finish", false))
    }
}
