/*
 * Fetches a user's profile. The constructor adds the cookies key to jsonBody, toCoreRequest picks
 * userV2 unless subPath is set, and toResponse parses the profile fields from the reply into
 * UserExResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class UserEx: SocialApi() {

    class UserExResponse(coreResponse: Response): SocialApiResponse(coreResponse) {
        var type = ""
        var uid = ""
        var id = ""
        var name = ""
        var country = ""
        var picture = ""
        var comment = ""
        var cached = false
        var isTestAccount = false

        init {
            // isSuccess already reflects error_code here, because the SocialApiResponse init runs
            // before this one; on failure every field keeps its empty or false default.
            if(isSuccess()){
                try{
                    type = contentJSONObject.optString("type")
                    uid = contentJSONObject.optString("uid")
                    id = contentJSONObject.optString("id")
                    name = contentJSONObject.optString("name")
                    country = contentJSONObject.optString("country")
                    picture = contentJSONObject.optString("picture")
                    comment = contentJSONObject.optString("comment")
                    cached = contentJSONObject.optBoolean("cached")
                    // Only the value 1 counts; a missing key reads 0, so 0, 2 or an absent key all
                    // give false.
                    isTestAccount = contentJSONObject.optInt("is_test_account") == 1
                }catch (ee: Exception){
                    Logger.protocolLog("$ee", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $ee"
                }
            }
        }
    }
    override fun toCoreRequest(): Request {
        // A non-null subPath replaces userV2 with the undefinedRequest base followed by subPath,
        // so it must be set before this call.
        coreRequest.url = subPath?.let{UrlManager.SocialApi.undefinedRequest + it} ?: UrlManager.SocialApi.userV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserExResponse(coreResponse)
    }

    lateinit var response: UserExResponse
        private set

    var subPath : String ?= null

    init {
        jsonBody.put(HiveKeys.KEY_cookies)
    }
}
