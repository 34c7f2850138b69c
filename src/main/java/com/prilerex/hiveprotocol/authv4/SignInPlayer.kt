package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/** Signs a known player in again with its token: `data` lists the player's linked accounts. */
class SignInPlayer : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.signInPlayer

    lateinit var response: SignInPlayerResponse
        private set

    class SignInPlayerResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Here data is an array, unlike SignInIdp's object. It is null when absent or of another
         * type.
         */
        val data: JSONArray? = contentJSONObject.optJSONArray("data")
    }

    override fun toResponse(coreResponse: Response) {
        response = SignInPlayerResponse(coreResponse)
    }
}
