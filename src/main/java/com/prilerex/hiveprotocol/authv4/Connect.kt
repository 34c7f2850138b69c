package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * Links an IdP account to the signed-in player; on a conflict `data` names the player the account already
 * belongs to.
 */
class Connect : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.connect

    lateinit var response: ConnectResponse
        private set

    class ConnectResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Null unless the answer has a data object. With RESULT_CONFLICT_PLAYER, it names the
         * player the account is linked to.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
    }

    override fun toResponse(coreResponse: Response) {
        response = ConnectResponse(coreResponse)
    }

    /**
     * Prints the URL only, leaving out the body and headers.
     */
    override fun toString(): String = "Connect(${coreRequest.url})"
}

/** Unlinks an IdP account from the signed-in player. */
class Disconnect : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.disconnect

    lateinit var response: AuthV4Response
        private set

    override fun toResponse(coreResponse: Response) {
        response = AuthV4Response(coreResponse)
    }
}
