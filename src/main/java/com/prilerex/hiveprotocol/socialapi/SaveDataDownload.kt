/*
 * Fetches save data through SocialApi: the URL is set before the base class serializes jsonBody,
 * and toResponse stores a reply carrying only the shared error code and message.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataDownload: SocialApi() {

    class SaveDataDownloadResponse(coreResponse: Response): SocialApiResponse(coreResponse)

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.saveDataDownload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataDownloadResponse(coreResponse)
    }

    /**
     * Reading this before toResponse has run throws, since it is lateinit.
     */
    lateinit var response: SaveDataDownloadResponse
        private set
}
