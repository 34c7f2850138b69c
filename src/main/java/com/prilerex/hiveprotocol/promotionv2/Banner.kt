/*
 * Requests promotion banners and parses the reply. The constructor adds the camp and banner type
 * keys to the body, toCoreRequest points the request at the banner URL, and toResponse lets the
 * parent handle the reply before wrapping it in BannerResponse. response is lateinit, so reading
 * it before toResponse runs throws.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Banner: PromotionV2 {

    lateinit var response: BannerResponse
        private set

    class BannerResponse(coreResponse: Response): PromotionV2Response(coreResponse) {
        /**
         * Stays -1 when the parent reports failure; optInt gives 0 when "count" is absent.
         */
        var count: Int = -1
        var bannerJsonArray: JSONArray? = null

        init {
            if(this.isSuccess()) {
                // Banner
                try {
                    count = contentJSONObject.optInt("count")
                    bannerJsonArray = contentJSONObject.optJSONArray("banner")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A parse error turns a successful reply into a failed one.
                    setResultCode(-1)
                    setResultMessage("[Exception] $e")
                }
            }
        }
    }

    constructor(): super() {
        jsonBody.put(HiveKeys.KEY_type_camp)
        jsonBody.put(HiveKeys.KEY_type_banner)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.banner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Runs the parent's handling before BannerResponse checks isSuccess on the same core
        // response.
        super.toResponse(coreResponse)
        this.response = BannerResponse(coreResponse)
    }
}
