package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import org.json.JSONObject

/** The sign-in module's server calls. */
object AuthV4Network {
    /** A transport failure is a network error; an answer the server marks failed is a response failure. */
    fun toResultAPI(response: Response): ResultAPI = when {
        !response.result.isSuccess() ->
            ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, response.result.message)
        !response.isSuccess() ->
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFail, "server answered a failure: ${response.logContent}")
        else -> ResultAPI()
    }

    object Provision {
        /** Fetches the game's metadata and keeps it in the core configuration for the next reads. */
        fun getMetadataInitInteraction(callback: (ResultAPI, JSONObject?) -> Unit) {
            Protocol<MetadataInitInteraction>().request(ProvisionGetMetadataInitInteractionHandler { result, source ->
                val data = if (result.isSuccess) source.response.data ?: JSONObject() else null
                if (data != null) Configuration.metaData = data
                LoggerImpl.i("[AuthV4Network] metadata-init-interaction: $result")
                callback(result, data)
            })
        }
    }
}
