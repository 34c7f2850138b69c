package com.galvivo.push

import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * Push's calls to the push server: the player's agreement (read and write), the device token, and push opens. Each
 * request carries the common envelope, the device id and the player id; callbacks run on the main thread.
 */
object PushNetwork {
    private const val TAG = "PushNetwork"

    /** One push-server request: [url] with a JSON body. */
    class PushV4Request(private val url: () -> String, account: HiveLifecycle.HiveAccount?, fields: JSONObject) :
        ProtocolRequest() {
        lateinit var response: PushV4Response
            private set

        init {
            val current = account ?: HiveLifecycle.account
            // The device id falls back to the current account's when the given account has none.
            jsonBody.put("did", current.did ?: HiveLifecycle.account.did ?: "")
            // An unknown player goes out as an empty player id.
            jsonBody.put(HiveKeys.KEY_player_id, current.vid ?: "")
            // The call's fields are added last, so a field with the same name replaces did or the
            // player id.
            fields.keys().forEach { jsonBody.put(it, fields.get(it)) }
        }

        override fun toCoreRequest(): Request {
            // The URL is read when the request is sent, not when it is built.
            coreRequest.url = url()
            jsonBody.putCI()
            return super.toCoreRequest()
        }

        override fun toResponse(coreResponse: Response) {
            response = PushV4Response(coreResponse)
        }
    }

    /** The push server answers `result_code` (0 for success) and `result_msg`. */
    class PushV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * -1 when the call failed or the body has no result_code, so both count as failure.
         */
        val resultCode: Int = if (coreResponse.isSuccess()) contentJSONObject.optInt("result_code", -1) else -1

        override fun isSuccess(): Boolean = super.isSuccess() && resultCode == 0
    }

    private fun send(request: PushV4Request, callback: (Boolean, JSONObject) -> Unit) {
        Protocol(request).request {
            val success = it.response.isSuccess()
            if (!success) LoggerImpl.w(TAG, "[${request.coreRequest.url}] failed: ${it.response.logContent}")
            // The content is passed on failure too; only agreementInfo reads it, and only on
            // success.
            callback(success, it.response.contentJSONObject)
        }
    }

    /**
     * Reads the agreement the server keeps for [cachedAccount] (or the current account) and stores it, then calls
     * [callback], whether or not the server had one.
     */
    fun agreementInfo(cachedAccount: HiveLifecycle.HiveAccount?, callback: () -> Unit) {
        // Without "notice" in the answer, the stored agreement stays as it was; the callback runs
        // in every case.
        send(PushV4Request({ UrlManager.PushV4.agreementInfo }, cachedAccount, JSONObject())) { success, json ->
            if (success && json.has("notice")) {
                Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, json.optBoolean("notice").toString())
                // A missing "night" is stored as false.
                Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, json.optBoolean("night").toString())
                Property.INSTANCE.writeProperties()
            }
            callback()
        }
    }

    /** Sends the player's agreement. */
    fun agreement(remotePush: Push.RemotePush, callback: (Boolean) -> Unit) {
        val fields = JSONObject().put("notice", remotePush.isAgreeNotice).put("night", remotePush.isAgreeNight)
        send(PushV4Request({ UrlManager.PushV4.agreement }, null, fields)) { success, _ -> callback(success) }
    }

    /** Registers the device [token] of the [type] service with the stored agreement. */
    fun tokens(type: PushImpl.RemotePushType, token: String, callback: (Boolean) -> Unit) {
        // The agreement comes from the store; an unset value is sent as false.
        val fields = JSONObject()
            .put("platform", type.name)
            .put(HiveKeys.KEY_token, token)
            .put("notice", Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean())
            .put("night", Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean())
        send(PushV4Request({ UrlManager.PushV4.tokens }, null, fields)) { success, _ -> callback(success) }
    }

    /** Reports that the push [pushId] of the [type] service opened the game. */
    fun opens(type: PushImpl.RemotePushType, pushId: Int, callback: (Boolean) -> Unit) {
        val fields = JSONObject().put("platform", type.name).put("push_id", pushId)
        send(PushV4Request({ UrlManager.PushV4.opens }, null, fields)) { success, _ -> callback(success) }
    }
}
