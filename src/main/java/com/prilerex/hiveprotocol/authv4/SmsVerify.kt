package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Checks the SMS code sent by [SmsSend] (named by its `signature`): `data.signature` is the signature the verified phone gives for the device calls. */
class SmsVerify : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.smsVerify

    lateinit var response: SmsVerifyResponse
        private set

    /**
     * signature is empty, never null, when the answer lacks data.signature, so callers test
     * isEmpty before using it.
     */
    class SmsVerifyResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** The signature of the verified phone, for the device calls that take one. */
        val signature: String = contentJSONObject.optJSONObject("data")?.optString("signature").orEmpty()
    }

    override fun toResponse(coreResponse: Response) {
        response = SmsVerifyResponse(coreResponse)
    }
}
