package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * The sign-in server's requests: the common envelope in a JSON body, the player's token (when the caller sets
 * one) in the `Authorization` header.
 */
abstract class AuthV4Request : ProtocolRequest() {
    abstract val url: String

    override fun toCoreRequest(): Request {
        coreRequest.url = url
        // The envelope must be in jsonBody before super.toCoreRequest serializes it into the body.
        jsonBody.putCI()
        return super.toCoreRequest()
    }

    /** Sends the player's token in the header the server reads. */
    fun setAuthorization(playerToken: String) {
        coreRequest.header[HiveKeys.KEY_Authorization.value] = playerToken
    }
}

/** The sign-in server answers `result_code` (0 for success) and `result_msg`, plus each call's own fields. */
open class AuthV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
    /**
     * A transport failure gives -1 without reading the content. A missing result_code also gives
     * -1, so neither counts as success.
     */
    val resultCode: Int = if (coreResponse.isSuccess()) contentJSONObject.optInt("result_code", -1) else -1
    /**
     * On a transport failure the message is the Result's, for example "HTTP 500".
     */
    val resultMessage: String = if (coreResponse.isSuccess()) contentJSONObject.optString("result_msg") else coreResponse.result.message

    /**
     * Needs both transport success and result_code 0.
     */
    override fun isSuccess(): Boolean = super.isSuccess() && resultCode == RESULT_SUCCESS

    override fun toString(): String = "${javaClass.simpleName}(result_code=$resultCode, result_msg=$resultMessage)${super.toString()}"

    companion object {
        const val RESULT_SUCCESS = 0
        /** The IdP account is already linked to another player (the answer's `data` names that player). */
        const val RESULT_CONFLICT_PLAYER = 100
        /** The player's token is unknown or does not belong to the player. */
        const val RESULT_INVALID_SESSION = 200
    }
}
