package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONObject

/**
 * One call to an IAP server (V4, and V2 and the Lebi store, whose calls have the same shape): the common envelope
 * plus [api] in a JSON body, sent to [url]. Several endpoints share one address, so [api] names the one meant.
 */
class IapV4(val api: String, private val url: String, params: JSONObject) : ProtocolRequest() {
    init {
        // Params are copied at construction, so later changes to the caller's object are not sent.
        params.keys().forEach { jsonBody.put(it, params.get(it)) }
    }

    lateinit var response: IapV4Response
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = url
        jsonBody.putCI()
        // api is put after the envelope, so it overwrites any api key from params or putCI.
        jsonBody.put("api", api)
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        response = IapV4Response(coreResponse)
    }
}

/** An IAP server answers `result_code` (0 for success), `result_msg` and the api's fields. */
class IapV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
    /**
     * -1 on a transport failure or a missing result_code. isSuccess needs both transport success
     * and 0.
     */
    val resultCode: Int = if (coreResponse.isSuccess()) contentJSONObject.optInt("result_code", -1) else -1
    val resultMessage: String = if (coreResponse.isSuccess()) contentJSONObject.optString("result_msg") else coreResponse.result.message

    override fun isSuccess(): Boolean = super.isSuccess() && resultCode == 0
}
