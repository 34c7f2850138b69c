package com.galvivo.iapv2.lebi

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.iapv4.IapV4
import org.json.JSONObject

/**
 * The Lebi store's server calls for the signed-in player: the store's start, the balance, buying a product with Lebi
 * and confirming a WeChat Pay top-up. Callbacks run on the main thread.
 */
class LebiStoreHelper {
    /** A product bought with Lebi: the store's order ([originalJson]) and its signature. */
    class LebiPurchaseInfo(val originalJson: String, val signature: String) {
        override fun toString(): String = "LebiPurchaseInfo $originalJson"
    }

    /** The charge page, as the store's start gave it (the Lebi web's charge page when it gave none). */
    var chargeUrl: String? = null
        private set

    /**
     * This writes vid and uid into the caller's params object.
     */
    private fun call(api: String, url: String, params: JSONObject, callback: (ResultAPI, JSONObject) -> Unit) {
        put(params, HiveKeys.KEY_vid, HiveLifecycle.account.vid)
        put(params, HiveKeys.KEY_uid, HiveLifecycle.account.uid)
        Protocol(IapV4(api, url, params)).request { request ->
            val response = request.response
            // A server-marked failure takes the code IAPFailPayment for every Lebi call, balance
            // included.
            val result = when {
                !response.result.isSuccess() ->
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonUnknown, "[HiveIAP] Lebi $api: ${response.result.message}")
                !response.isSuccess() ->
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] Lebi $api: ${response.resultCode} ${response.resultMessage}")
                else -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] Lebi $api: success")
            }
            LoggerImpl.i("[HiveIAP] LebiStoreHelper $api: $result")
            // The content is passed on even on failure.
            callback(result, response.contentJSONObject)
        }
    }

    /** Starts the store for the player with the market's app id; keeps the charge page it names. */
    fun initialize(marketAppId: String, callback: (ResultAPI) -> Unit) {
        // chargeUrl changes only on success, so a failed start leaves the earlier value, which is
        // null at first.
        call("initialize", UrlManager.LebiApiV2.initialize, JSONObject().put("market_app_id", marketAppId)) { result, content ->
            if (result.isSuccess) chargeUrl = content.optString("charge_url").ifEmpty { UrlManager.LebiWeb.charge }
            callback(result)
        }
    }

    /** The player's Lebi balance (0 when the call failed). */
    fun balance(callback: (ResultAPI, Int) -> Unit) {
        // A success without a balance field gives 0.
        call("balance", UrlManager.LebiApiV2.balance, JSONObject()) { result, content ->
            callback(result, if (result.isSuccess) content.optInt("balance") else 0)
        }
    }

    /**
     * Buys [marketPid] (the game's [pid]) with Lebi; [callback] gets the result, the pids, [additionalInfo] and the
     * store's order once it was paid.
     */
    fun purchase(pid: String, marketPid: String, additionalInfo: String?,
                 callback: (ResultAPI, String, String, String?, LebiPurchaseInfo?) -> Unit) {
        call("purchase", UrlManager.LebiApiV2.purchase, JSONObject().put("market_pid", marketPid)) { result, content ->
            val order = content.optJSONObject("order")
            // An order exists only on success with an order object. A missing signature becomes an
            // empty string, and the order is kept as its JSON text.
            val info = if (result.isSuccess && order != null) LebiPurchaseInfo(order.toString(), content.optString("signature")) else null
            callback(result, pid, marketPid, additionalInfo, info)
        }
    }

    /** Has the store confirm the WeChat Pay top-up [prepayId]; [callback] gets the result and the new balance. */
    fun verifyOrder(prepayId: String, callback: (ResultAPI, Int) -> Unit) {
        call("verify_order", UrlManager.LebiApiV2.verifyOrder, JSONObject().put("prepay_id", prepayId)) { result, content ->
            callback(result, if (result.isSuccess) content.optInt("balance") else 0)
        }
    }
}
