package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Sends a verification code by SMS to `phone_code`/`phone_number`: `data.signature` names the code sent, for [SmsVerify]. */
class SmsSend : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.smsSend

    lateinit var response: SmsSendResponse
        private set

    /**
     * signature is empty, never null, when data or its signature is missing.
     */
    class SmsSendResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** Names the code the server sent; [SmsVerify] sends it back with the code. */
        val signature: String = contentJSONObject.optJSONObject("data")?.optString("signature").orEmpty()
    }

    /**
     * response can only be read once the request has been sent.
     */
    override fun toResponse(coreResponse: Response) {
        response = SmsSendResponse(coreResponse)
    }
}
