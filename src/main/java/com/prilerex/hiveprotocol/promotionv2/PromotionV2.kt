/*
 * Shared base for promotion server calls and their answers. Requests add the common envelope and
 * always send JSON. Answers take result_code and result_msg from the body only when the transport
 * succeeded.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/** The promotion server's requests: the common envelope in a JSON body. */
open class PromotionV2 : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.contentType = Request.ContentType.JSON
        // Setting the body here means the base toCoreRequest, which fills only an empty body,
        // never overwrites it; putCI runs first so the envelope is included.
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.toCoreRequest()
    }
}

/** The promotion server answers `result_code` (0 for success) and `result_msg`. */
open class PromotionV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
    var resultCode: Int = if (coreResponse.isSuccess()) contentJSONObject.optInt("result_code", -1) else -1
        private set
    var resultMessage: String = if (coreResponse.isSuccess()) contentJSONObject.optString("result_msg") else coreResponse.result.message
        private set

    fun setResultCode(code: Int) { resultCode = code }

    fun setResultMessage(message: String) { resultMessage = message }

    override fun isSuccess(): Boolean = super.isSuccess() && resultCode == 0
}
