package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/** The provision server's requests: the common envelope in a JSON body. */
abstract class Provision : ProtocolRequest() {
    abstract val url: String

    override fun toCoreRequest(): Request {
        coreRequest.url = url
        jsonBody.putCI()
        return super.toCoreRequest()
    }
}

/** The provision server answers `result_code` (0 for success), `result_msg` and its `data`. */
open class ProvisionResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
    /**
     * -1 when the call itself failed or the body has no result_code, so isSuccess() below is false
     * in both cases.
     */
    val resultCode: Int = if (coreResponse.isSuccess()) contentJSONObject.optInt("result_code", -1) else -1
    /**
     * On a failed call there is no body to read, so the core result's message is used instead.
     */
    val resultMessage: String = if (coreResponse.isSuccess()) contentJSONObject.optString("result_msg") else coreResponse.result.message

    /**
     * Success needs both a successful call and a result_code of exactly 0.
     */
    override fun isSuccess(): Boolean = super.isSuccess() && resultCode == 0
}
