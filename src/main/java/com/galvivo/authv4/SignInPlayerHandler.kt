/*
 * Rebuilds the provider map of a PlayerInfo supplied by the caller from a SignInPlayer response.
 * It always hands that same object to the callback, whether or not it was changed. Only entries
 * that match the caller's player id and name a known provider other than GUEST or AUTO, with a
 * usable user id, are kept.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * signInPlayer is used only to build the error text. playerInfo must already hold the playerId
 * that entries are matched against.
 */
internal class SignInPlayerHandler(
    private val signInPlayer: Protocol<SignInPlayer>,
    private val callback: (result: ResultAPI, protocolSource: SignInPlayer, resultData: AuthV4.PlayerInfo) -> Unit,
    private val playerInfo: AuthV4.PlayerInfo,
) : (SignInPlayer) -> Unit {

    override fun invoke(it: SignInPlayer) {
        var resultAPI = AuthV4Network.toResultAPI(it.response)

        if (it.response.isSuccess()) {
            val errorMessage = try {
                val providerList = it.response.data
                if (providerList != null) {
                    // The existing map is replaced before the loop, so providers absent from the
                    // response are lost even if every entry is then rejected.
                    playerInfo.providerInfoData = HashMap()

                    var index = 0
                    val length = providerList.length()
                    if (length > index) {
                        do {
                            try {
                                val key = index++
                                val providerInfoJson = providerList.getJSONObject(key)
                                val playerId = providerInfoJson.getLong("player_id")
                                val playerUserKey = providerInfoJson.getString("idp_user_id")
                                val providerTypeKey = providerInfoJson.getString("idp_id")
                                val providerType = AuthV4.ProviderType.getProviderType(providerTypeKey)
                                // For example, with playerInfo.playerId 10, an entry with
                                // player_id 11 is ignored. An entry with player_id 10 and
                                // idp_user_id "-1" is ignored too.
                                if (playerInfo.playerId == playerId
                                    && providerType != null
                                    && providerType != AuthV4.ProviderType.GUEST
                                    && providerType != AuthV4.ProviderType.AUTO
                                    && playerUserKey.isNotBlank()
                                    && "-1" != playerUserKey
                                ) {
                                    playerInfo.providerInfoData[providerType] =
                                        AuthV4.ProviderInfo(providerType, playerUserKey)
                                }
                            } catch (e: Exception) {
                                // A malformed entry is logged and skipped. The outer catch covers
                                // failures outside the loop, such as reading the list length.
                                LoggerImpl.w("invaild provider info. : " + providerList.toString(4))
                            }
                        } while (length > index)
                    }
                }
                null
            } catch (e: Exception) {
                "ResponseAuthSignInPlayer Exception: $e" + "\n" + signInPlayer
            }

            errorMessage?.let { message ->
                LoggerImpl.w(message)
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data: $message")
            }
        }

        callback(resultAPI, it, playerInfo)
    }
}
