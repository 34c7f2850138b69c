/*
 * Fetches the game's metadata from the provision server through Provision's request building,
 * keeping data as a JSON object.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** The game's metadata, set on the provision server, as key-value pairs in `data`. */
class MetadataInitInteraction : Provision() {
    override val url: String get() = UrlManager.Provision.metadataInitInteraction

    lateinit var response: MetadataInitInteractionResponse
        private set

    class MetadataInitInteractionResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * Null when the body lacks a data object, as when no body came back.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
    }

    override fun toResponse(coreResponse: Response) {
        response = MetadataInitInteractionResponse(coreResponse)
    }
}
