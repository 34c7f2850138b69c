/*
 * Handles an Integration response: on success it parses the maintenance array into
 * AuthV4MaintenanceInfo entries and passes them, with the ResultAPI, to the callback.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ProvisionIntegrationHandler(
    private val callback: (result: ResultAPI, protocolSource: Integration, resultData: ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit
) : (Integration) -> Unit {

    override fun invoke(it: Integration) {
        var resultAPI = AuthV4Network.toResultAPI(it.response)
        var resultData:ArrayList<AuthV4.AuthV4MaintenanceInfo> = arrayListOf()
        if (resultAPI.isSuccess) {
            // When no maintenance array is present, the list stays empty and the success result
            // passes through unchanged.
            val errorMessage = try {
                it.response.maintenanceInfoJSONArray?.let { maintenanceInfoJSONArray -> resultData = AuthV4Network.getMaintenanceInfoList(it.response, maintenanceInfoJSONArray) }
                null
            } catch (e: Exception) {
                "[AuthV4Network] getAgreement response Exception: $e, \n${it.response}"
            }

            // A parsing exception is logged and turns the result into AuthV4InvalidResponseData,
            // with resultData still empty.
            errorMessage?.let { message ->
                LoggerImpl.w(message)
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild GetAgreement data: $message")
            }
        }
        callback(resultAPI, it, resultData)
    }
}
