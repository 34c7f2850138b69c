/*
 * Sends a save-data delete call: toCoreRequest points the request at its URL and reuses the
 * SocialApi JSON encoding, and toResponse builds a reply whose isSuccess depends only on
 * error_code being 0.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataDelete: SocialApi() {

    class SaveDataDeleteResponse(coreResponse: Response): SocialApiResponse(coreResponse)

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.saveDataDelete
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataDeleteResponse(coreResponse)
    }

    lateinit var response: SaveDataDeleteResponse
        private set
}
