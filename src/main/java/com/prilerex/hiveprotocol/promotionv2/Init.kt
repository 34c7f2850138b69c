/*
 * Sends the promotion init request, with a deeplink key in the body, to the init URL. The reply is
 * parsed into InitResponse after the parent handles it. A reply without "count" counts as a
 * failure, because getInt throws there. The webview and image lists are optional and stay null
 * when absent. Reading response before toResponse runs throws.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Init: PromotionV2 {

    lateinit var response: InitResponse
        private set

    class InitResponse(coreResponse: Response): PromotionV2Response(coreResponse) {
        var count: Int = -1
        var webViewInfoJsonArray: JSONArray? = null
        var imageList: JSONArray? = null

        init {
            if(this.isSuccess()) {
                try {
                    // Unlike the optional arrays below, a missing count throws, and the catch then
                    // marks the whole response as failed.
                    count = contentJSONObject.getInt("count")
                    webViewInfoJsonArray = contentJSONObject.optJSONArray("webview")
                    imageList = contentJSONObject.optJSONArray("image_list")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    setResultCode(-1)
                    setResultMessage("[Exception] $e")
                }
            }
        }
    }

    constructor(): super() {
        jsonBody.put(HiveKeys.KEY_deeplink) // deeplink
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.init
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Replaced on every call, so it holds only the latest reply.
        this.response = InitResponse(coreResponse)
    }
}
