/*
 * Wraps one batch of analytics logs in a protocol request and posts it as JSON. AnalyticsImpl
 * hands over logs it has already taken off its queue. The callback only writes the outcome to the
 * debug log.
 */
package com.galvivo.analytics

import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/** Sends a batch of analytics logs to the analytics server. */
internal object AnalyticsNetwork {
    /**
     * The batch becomes the whole request body, and nothing else is added.
     */
    class AnalyticsLog(private val logs: JSONArray) : ProtocolRequest() {
        lateinit var response: Response
            private set

        /**
         * Fills the inherited coreRequest before super builds it. The body is the array's JSON
         * text in UTF-8.
         */
        override fun toCoreRequest(): Request {
            coreRequest.url = UrlManager.Analytics.analyticsLog
            coreRequest.contentType = Request.ContentType.JSON
            coreRequest.body = logs.toString().toByteArray(Charsets.UTF_8)
            return super.toCoreRequest()
        }

        /**
         * Keeps the raw response. Being lateinit, it throws if it is read before this runs.
         */
        override fun toResponse(coreResponse: Response) {
            response = coreResponse
        }
    }

    /**
     * A failed batch is only logged. It is not returned to AnalyticsImpl's queue.
     */
    fun send(logs: JSONArray) {
        Protocol(AnalyticsLog(logs)).request {
            LoggerImpl.dL("[Analytics] sent ${logs.length()} logs: ${it.response.result}")
        }
    }
}
