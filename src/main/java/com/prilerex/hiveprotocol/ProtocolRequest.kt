package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import org.json.JSONObject

/**
 * One server call: its JSON body and the core request it becomes. A subclass sets the URL in [toCoreRequest] and
 * builds its typed response in [toResponse].
 */
abstract class ProtocolRequest {
    val jsonBody: JSONObject = JSONObject()
    val coreRequest: Request = Request()

    /** Sends the JSON body, unless the subclass has already put its own body. */
    internal open fun toCoreRequest(): Request {
        // A body set beforehand wins. Params put into jsonBody after that are not sent.
        if (coreRequest.body.isEmpty()) {
            coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        }
        // Only TEXT_HTML is replaced by JSON. Any other content type, NONE included, is kept as
        // set.
        if (coreRequest.contentType == Request.ContentType.TEXT_HTML) {
            coreRequest.contentType = Request.ContentType.JSON
        }
        return coreRequest
    }

    open fun toCoreRequest(requestType: Int, additionalData: String): Request = toCoreRequest()

    internal open fun toResponse(coreResponse: Response) {}
}
