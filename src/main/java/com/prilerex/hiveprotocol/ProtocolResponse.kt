package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Response
import org.json.JSONObject

/** A server's answer with its content read as JSON (empty when the content is not JSON). */
open class ProtocolResponse(coreResponse: Response) : Response(coreResponse) {
    /**
     * The content is read as UTF-8. Null, blank or non-JSON content gives an empty object rather
     * than an exception.
     */
    var contentJSONObject: JSONObject = parse(coreResponse.content?.toString(Charsets.UTF_8))
        private set

    fun setContentString(content: String) {
        contentJSONObject = parse(content)
    }

    private fun parse(text: String?): JSONObject = try {
        if (text.isNullOrBlank()) JSONObject() else JSONObject(text)
    } catch (e: Exception) {
        JSONObject()
    }
}
