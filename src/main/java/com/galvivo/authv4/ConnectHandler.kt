/*
 * Turns a finished Connect call into a ResultAPI. Only when the server reports a player conflict
 * does it also build a PlayerInfo for the conflicting player, holding the player id and the
 * provider that caused the conflict. Every other outcome reaches the callback with a null player.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Connect
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ConnectHandler(
    private val callback: (result: ResultAPI, protocolSource: Connect, resultData: AuthV4.PlayerInfo?) -> Unit
) : (Connect) -> Unit {

    override fun invoke(it: Connect) {
        var resultAPI = AuthV4Network.toResultAPI(it.response)
        // Parsing runs only for AuthV4ConflictPlayer. A null response body also yields a null
        // player, and the conflict code is left as it is.
        val resultData = if(resultAPI.code == ResultAPI.Code.AuthV4ConflictPlayer) {
            try {
                it.response.data?.let { resultData ->
                    return@let AuthV4.PlayerInfo().apply {
                        this.playerId = resultData.getLong("player_id")

                        val idpKey = resultData.getString("idp_user_id")
                        val idpId = resultData.getString("idp_id")
                        // An unrecognised idp_id leaves providerInfoData empty instead of failing,
                        // so the player id still comes back.
                        val providerType = AuthV4.ProviderType.getProviderType(idpId)
                        if (providerType != null) {
                            this.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpKey)
                        }
                    }
                }
            } catch (e: Exception) {
                val message = "ResponseAuthConnect Exception: $e" + "\n" + it
                LoggerImpl.w(AuthV4.TAG, message)
                LoggerImpl.wR(AuthV4.TAG, "ResponseAuthConnect Exception: $e")
                // A missing or mistyped field replaces the conflict code with
                // AuthV4ConflictPlayerHandlingFail, which the callback receives with a null
                // player.
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail, "invaild CONFLICT_PLAYER data: $message")
                null
            }
        }else{
            null
        }

        callback(resultAPI, it, resultData)
    }
}
