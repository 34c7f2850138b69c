/*
 * Collects the provider types listed in an Idp response and passes them to the callback, along
 * with the ResultAPI built from the same response. The list stays empty when the response failed
 * or carried no data.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Idp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class IdpHandler(
    private val callback: (result: ResultAPI, protocolSource: Idp, resultData: ArrayList<AuthV4.ProviderType>) -> Unit
) : (Idp) -> Unit {

    override fun invoke(it: Idp) {
        val resultData = arrayListOf<AuthV4.ProviderType>()

        if (it.response.isSuccess()) {
            val responseData = it.response.data
            if (responseData != null) {
                var index = 0
                val length = responseData.length()
                // The do/while runs only for a non-empty array. The index is advanced before an
                // entry is parsed, so an entry that throws cannot stall the loop.
                if (length > index) {
                    do {
                        try {
                            val key = index++
                            val providerInfoJson = responseData.getJSONObject(key)
                            val providerTypeKey = providerInfoJson.getString("idp_id")
                            val providerTypeValue = AuthV4.ProviderType.getProviderType(providerTypeKey)
                            if(providerTypeValue != null) {
                                resultData.add(providerTypeValue)
                            }
                        } catch (e: Exception) {
                            // A bad entry is logged and skipped. For example, with three entries
                            // where the second lacks idp_id, the first and third are still added.
                            // Unknown idp_id values are dropped without logging.
                            LoggerImpl.w("invaild provider info. : " + responseData)
                        }
                    } while (length > index)
                }
            }
        }

        callback(AuthV4Network.toResultAPI(it.response), it, resultData)
    }
}
