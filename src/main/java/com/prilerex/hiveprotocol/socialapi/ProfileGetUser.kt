/*
 * Looks up users through the profile endpoint and keeps the reply's data array. The constructor
 * seeds jsonBody with the uid-list key, toCoreRequest sets the URL before SocialApi encodes the
 * body, and toResponse builds ProfileGetUserResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class ProfileGetUser: SocialApi() {

    class ProfileGetUserResponse(coreResponse: Response): SocialApiResponse(coreResponse) {
        /**
         * Only assigned when result_code is 0, so it reads either 0 or -1.
         */
        var resultCode = -1
        var dataListJsonArray: JSONArray? = null

        init {
            // A reply without result_code reads -1, a failure.
            if(contentJSONObject.optInt("result_code", -1) == 0) {
                try {
                    dataListJsonArray = contentJSONObject.optJSONArray("data")
                    resultCode = contentJSONObject.optInt("result_code")
                } catch (ee: Exception) {
                    Logger.protocolLog("$ee", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $ee"
                }
            }

        }
    }
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.profileGetUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProfileGetUserResponse(coreResponse)
    }

    lateinit var response: ProfileGetUserResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }
}
