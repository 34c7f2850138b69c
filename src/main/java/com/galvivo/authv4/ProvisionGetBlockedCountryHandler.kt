/*
 * Converts a GetBlockedCountry response into a ResultAPI plus the maintenance entries it carries,
 * parsed only when the response succeeded. Both are reported through the callback.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetBlockedCountry
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ProvisionGetBlockedCountryHandler(
    private val callback: (result: ResultAPI, protocolSource: GetBlockedCountry, resultData: ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit
) : (GetBlockedCountry) -> Unit {

    override fun invoke(it: GetBlockedCountry) {
        var resultAPI = AuthV4Network.toResultAPI(it.response)
        var resultData:ArrayList<AuthV4.AuthV4MaintenanceInfo> = arrayListOf()
        if (resultAPI.isSuccess) {
            // A null maintenance array keeps the empty list and the success result. An exception
            // while parsing is captured as a message instead of propagating.
            val errorMessage = try {
                it.response.maintenanceInfoJSONArray?.let { maintenanceInfoJSONArray -> resultData = AuthV4Network.getMaintenanceInfoList(it.response, maintenanceInfoJSONArray) }
                null
            } catch (e: Exception) {
                "ResponseProvisionGetBlockedCountry Exception: $e, \n${it.response}"
            }

            errorMessage?.let { message ->
                LoggerImpl.w(message)
                // The failure result replaces the success code, so the callback gets
                // AuthV4InvalidResponseData together with an empty list.
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild GetBlockedCountry data: $message")
            }
        }
        callback(resultAPI, it, resultData)
    }
}
