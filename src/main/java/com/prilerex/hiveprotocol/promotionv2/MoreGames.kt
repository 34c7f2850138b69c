/*
 * Requests the more-games offer from the promotion server and reads its url and four labels.
 * MoreGamesResponse fills them only when the base checks pass. It turns a missing label into
 * result code -1, so isSuccess goes false.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** The exit popup's more-games offer: its texts and the url the "more" button opens. */
class MoreGames: PromotionV2() {

    lateinit var response: MoreGamesResponse
        private set

    class MoreGamesResponse(coreResponse: Response): PromotionV2Response(coreResponse) {
        var url = ""
        var labelMsg = ""
        var labelCancel = ""
        var labelClose = ""
        var labelMore = ""

        init {
            if(this.isSuccess()) {
                try {
                    url = contentJSONObject.optString("url")
                    // getJSONObject and getString throw when label or a key is missing, unlike
                    // optString above, so a partial label block fails the whole answer; fields
                    // read before the failing one stay set.
                    contentJSONObject.getJSONObject("label").let {
                        labelMsg = it.getString("msg")
                        labelCancel = it.getString("cancel")
                        labelClose = it.getString("close")
                        labelMore = it.getString("more")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    setResultCode(-1)
                    setResultMessage("[Exception] $e")
                }
            }
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.moreGames
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = MoreGamesResponse(coreResponse)
    }
}
