package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/**
 * Whether the signed-in player (or the device) is blocked: when it is, `maintenance` holds the notice to show, each
 * with an `html_message`; empty otherwise.
 */
class Blacklist : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.blacklist

    lateinit var response: BlacklistResponse
        private set

    class BlacklistResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Null when the answer has no maintenance array. An empty array is also possible, so
         * callers check both.
         */
        val maintenanceInfoJSONArray: JSONArray? = contentJSONObject.optJSONArray("maintenance")
    }

    override fun toResponse(coreResponse: Response) {
        response = BlacklistResponse(coreResponse)
    }
}
