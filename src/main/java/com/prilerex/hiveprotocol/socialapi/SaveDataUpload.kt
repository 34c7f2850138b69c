/*
 * Uploads save data: whatever the caller put in jsonBody is sent as JSON to the upload URL by
 * SocialApi, and response can be read only after toResponse has wrapped the reply.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataUpload: SocialApi() {

    class SaveDataUploadResponse(coreResponse: Response): SocialApiResponse(coreResponse)

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.saveDataUpload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataUploadResponse(coreResponse)
    }

    lateinit var response: SaveDataUploadResponse
        private set
}
