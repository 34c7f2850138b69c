/*
 * Reads a successful SignInIdp response into a PlayerInfo holding the player id, the Authorization
 * header token, the stored DID and the sign-in provider. It then adds other linked providers from
 * the response list. A missing required field aborts parsing and turns the result into
 * AuthV4InvalidResponseData with a null player. Problems with single entries in the linked list
 * are only logged.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class SignInIdpHandler(
    private val callback: (result: ResultAPI, protocolSource: SignInIdp, resultData: AuthV4.PlayerInfo?) -> Unit
) : (SignInIdp) -> Unit {

    override fun invoke(it: SignInIdp) {
        var resultAPI = AuthV4Network.toResultAPI(it.response)

        // A failed response skips parsing and delivers a null player with the network result.
        val resultData = if (it.response.isSuccess()) {
            var errorMessage: String? = null
            val playerInfo = AuthV4.PlayerInfo()
            try {
                // A null body ends parsing here with "player id is empty".
                it.response.data?.getLong("player_id").let {
                    if(it == null) {
                        throw Exception("player id is empty")
                    }

                    playerInfo.playerId = it
                }

                it.response.header["Authorization"].let {
                    if(it == null) {
                        throw Exception("player token is empty")
                    }

                    playerInfo.playerToken = it
                }

                // An absent DID property becomes an empty string instead of an error.
                playerInfo.did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""

                val playerIdpKey: String = it.response.data?.getString("idp_user_id").let {
                    if(it == null) {
                        throw Exception("invaild provider user id.")
                    }

                    it
                }

                (it.response.data?.getString("idp_id")).let {
                    if(it == null) {
                        throw Exception("invaild provider type.")
                    }

                    // An idp_id that getProviderType does not recognise is treated the same as a
                    // missing one.
                    AuthV4.ProviderType.getProviderType(it)?.let {
                        playerInfo.providerInfoData[it] = AuthV4.ProviderInfo(it, playerIdpKey)
                    } ?: throw Exception("invaild provider type.")
                }

                // Other linked providers; guest and auto sign-in entries are skipped
                it.response.list?.let { resultData ->
                    var index = 0
                    val length = resultData.length()
                    if (length > index) {
                        do {
                            try {
                                val key = index++
                                val providerInfoJson = resultData.getJSONObject(key)
                                val playerUserKey = providerInfoJson.getString("idp_user_id")
                                val providerTypeKey = providerInfoJson.getString("idp_id")
                                AuthV4.ProviderType.getProviderType(providerTypeKey)?.let {
                                    // Entries of type GUEST or AUTO, or with a blank or "-1" user
                                    // id, are skipped. A kept entry with the same type as the
                                    // sign-in provider overwrites it in the map.
                                    if (it != AuthV4.ProviderType.GUEST
                                        && it != AuthV4.ProviderType.AUTO
                                        && playerUserKey.isNotBlank()
                                        && "-1" != playerUserKey
                                    ) {
                                        playerInfo.providerInfoData.put(it,
                                            AuthV4.ProviderInfo(it, playerUserKey))
                                    }
                                }
                            } catch (e: Exception) {
                                // A malformed linked entry is logged with the whole list and
                                // skipped, so it does not fail the sign-in.
                                LoggerImpl.w("invaild provider info. : " + resultData.toString(4))
                            }
                        } while (length > index)
                    }
                }
            } catch (e: Exception) {
                errorMessage = "ResponseAuthSignInIdp Exception: $e" + "\n" + it
            }

            errorMessage?.let { message ->
                LoggerImpl.w(message)
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data. $message")
            }

            // The player is returned only when every required field parsed; otherwise null goes to
            // the callback beside the failure code.
            if (errorMessage == null) playerInfo else null
        }else{
            null
        }

        callback(resultAPI, it, resultData)
    }
}
