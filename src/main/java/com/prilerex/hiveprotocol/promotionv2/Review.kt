/*
 * Asks the review endpoint whether to show a review prompt and parses the prompt's URL and labels.
 * No extra body fields are added. ReviewResponse fills url and labels only when state is 1, so in
 * every other state they stay empty strings. response is set by toResponse after the parent
 * handles the reply.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Review: PromotionV2() {

    lateinit var response: ReviewResponse
        private set

    class ReviewResponse(coreResponse: Response): PromotionV2Response(coreResponse) {

        /**
         * Each of these strings is both the JSON key inside "label" and the fallback text when
         * that key is absent.
         */
        val keyOk = "ok"
        val keyNo = "no"
        val keyNext = "next"

        var state: Int = -1
        var url = ""
        var labelTitle = ""
        var labelMsg = ""
        var labelOk = ""
        var labelNo = ""
        var labelNext = ""

        init {
            if(this.isSuccess()) {
                try {
                    // optInt gives 0 when "state" is absent, which skips the label parsing.
                    state = contentJSONObject.optInt("state")
                    if(state == 1) {
                        url = contentJSONObject.optString("url")
                        // With no "label" object, all five labels stay "", including ok, no and
                        // next, which do not fall back to their key names.
                        contentJSONObject.optJSONObject("label")?.let {
                            labelTitle = it.optString("title")
                            labelMsg = it.optString("msg")
                            labelOk = it.optString(keyOk, keyOk)
                            labelNo = it.optString(keyNo, keyNo)
                            labelNext = it.optString(keyNext, keyNext)
                        }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Any parse error marks the reply as failed even when the server reported
                    // success.
                    setResultCode(-1)
                    setResultMessage("[Exception] $e")
                }
            }
        }

    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.review
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = ReviewResponse(coreResponse)
    }
}
