/*
 * Sends to a caller-chosen path: the two-argument toCoreRequest appends additionalData to the
 * undefinedRequest base URL and lets SocialApi pick the body encoding by requestType, while the
 * no-argument form targets the deviceRegistered URL.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UndefinedRequest: SocialApi() {

    class UndefinedRequestResponse(coreResponse: Response): SocialApiResponse(coreResponse)

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceRegistered
        return super.toCoreRequest()
    }

    override fun toCoreRequest(requestType: Int, additionalData: String): Request {
        // No separator is added, so additionalData must carry any needed slash itself.
        coreRequest.url = UrlManager.SocialApi.undefinedRequest + additionalData
        return super.toCoreRequest(requestType, additionalData)
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UndefinedRequestResponse(coreResponse)
    }

    lateinit var response: UndefinedRequestResponse
        private set
}
