/*
 * Builds the ResultAPI for a GetAgreement call. On success it also builds the maintenance list
 * parsed by AuthV4Network.getMaintenanceInfoList, then hands both to the callback with the
 * protocol object.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetAgreement
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ProvisionGetAgreementHandler(
    private val callback: (result: ResultAPI, protocolSource: GetAgreement, resultData: ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit
) : (GetAgreement) -> Unit {

    override fun invoke(it: GetAgreement) {
        var resultAPI = AuthV4Network.toResultAPI(it.response)
        var resultData:ArrayList<AuthV4.AuthV4MaintenanceInfo> = arrayListOf()
        if (resultAPI.isSuccess) {
            // The try yields null when parsing works and an error text when it throws. A parsing
            // problem therefore turns a successful response into AuthV4InvalidResponseData, while
            // resultData stays empty.
            val errorMessage = try {
                it.response.maintenanceInfoJSONArray?.let { maintenanceInfoJSONArray -> resultData = AuthV4Network.getMaintenanceInfoList(it.response, maintenanceInfoJSONArray) }
                null
            } catch (e: Exception) {
                "[AuthV4Network] getAgreement response Exception: $e, \n${it.response}"
            }

            errorMessage?.let { message ->
                LoggerImpl.w(message)
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild GetAgreement data: $message")
            }
        }
        callback(resultAPI, it, resultData)
    }
}
