/*
 * Asks the sign-in server for the game's IdP list and keeps the answer's data array as parsed.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/** The IdPs the game offers: `data` is an array of `{"idp_id": ...}`. */
class Idp : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.idp

    lateinit var response: IdpResponse
        private set

    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Null when data is absent or not an array, as when no body came back.
         */
        val data: JSONArray? = contentJSONObject.optJSONArray("data")
    }

    override fun toResponse(coreResponse: Response) {
        response = IdpResponse(coreResponse)
    }
}
