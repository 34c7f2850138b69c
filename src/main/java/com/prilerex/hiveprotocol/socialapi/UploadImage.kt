/*
 * Uploads an image by sending jsonBody to the upload URL through SocialApi; the reply is wrapped
 * in UploadImageResponse only once toResponse has run, and reading response before that throws.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UploadImage: SocialApi() {

    class UploadImageResponse(coreResponse: Response): SocialApiResponse(coreResponse)

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.uploadImage
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadImageResponse(coreResponse)
    }

    lateinit var response: UploadImageResponse
        private set
}
