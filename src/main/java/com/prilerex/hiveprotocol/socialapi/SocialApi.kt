/*
 * Base for the social endpoints: it turns the shared jsonBody into a request body and parses the
 * common error fields of each reply. Subclasses set coreRequest.url and then call these
 * toCoreRequest methods, which set headers and body before handing on to ProtocolRequest. Their
 * toResponse calls the empty one here and then builds their own response type.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class SocialApi : ProtocolRequest() {

    open class SocialApiResponse(coreResponse: Response): ProtocolResponse(coreResponse) {
        /**
         * Stays -1 when the transport failed or error_code is missing, since getInt throws and the
         * catch resets it.
         */
        var errorCode = -1
        var errorMsg: String = ""

        init {
            try {
                if(coreResponse.isSuccess()){
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")
                }
            } catch (ee: Exception) {
                Logger.protocolLog("$ee", Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $ee"
            }
        }
        /**
         * Only an error_code of exactly 0 counts; subclass init blocks run after this one, so they
         * see the parsed value.
         */
        override fun isSuccess(): Boolean = errorCode == 0


    }

    override fun toCoreRequest(): Request {
        // jsonBody must hold every field before this call, because it is serialized once here.
        jsonBody.putCI()
        coreRequest.header.put("Accept", Request.ContentType.JSON.value)
        coreRequest.contentType = Request.ContentType.TEXT_PLAIN
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    //request type 1 : RSA (must be include 'public_key' in jsonBody)
    //request type 2 and others : plain JSON body
    override fun toCoreRequest(requestType: Int, additionalData: String): Request {
        when(requestType){
            1 -> {
                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN

                try{
                    // The key is read and removed first so it is not part of the encrypted
                    // payload; if anything throws, an empty body is sent. Unlike the other request
                    // types, putCI is not applied here.
                    val publicKey = jsonBody.optString("public_key")
                    jsonBody.remove("public_key")
                    coreRequest.body = Crypto.encryptRSA(jsonBody.toString(), publicKey).toByteArray()
                }catch (ee: Exception){
                    Logger.protocolLog("$ee", Logger.LogType.Warning)
                    coreRequest.body = ByteArray(0)
                }

                return super.toCoreRequest()
            }
            2 -> {
                jsonBody.putCI()
                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body = jsonBody.toString().toByteArray()

                return super.toCoreRequest()
            }
        }
        jsonBody.putCI()
        coreRequest.header.put("Accept", Request.ContentType.JSON.value)
        coreRequest.contentType = Request.ContentType.TEXT_PLAIN
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) { }

}
