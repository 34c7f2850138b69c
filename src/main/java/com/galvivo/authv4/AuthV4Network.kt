/*
 * Builds the sign-in module's server requests, sends each through Protocol, and hands the caller a
 * ResultAPI with whatever the answer carried. Each call fills the request's JSON body, and calls
 * made for a signed-in player also send that player's token as authorization. Some calls pass the
 * answer to a handler class that parses it. Others parse it here: they use toResultAPI for the
 * outcome and getMaintenanceInfoList for notice arrays, and turn any parse exception into
 * AuthV4InvalidResponseData with an empty list. Two Provision calls also write shared state,
 * RemoteLoggerV2.isEnableRemoteLogging and Configuration.metaData, that other code reads later.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.AuthV4Response
import com.prilerex.hiveprotocol.authv4.Blacklist
import com.prilerex.hiveprotocol.authv4.Connect
import com.prilerex.hiveprotocol.authv4.Disconnect
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.prilerex.hiveprotocol.authv4.SignIn
import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.GetBlockedCountry
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.prilerex.hiveprotocol.provision.Integration
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.prilerex.hiveprotocol.provision.VerifyRemoteLogging
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import org.json.JSONArray
import org.json.JSONObject

/** The sign-in module's server calls. */
object AuthV4Network {
    /** A transport failure is a network error; an answer the server marks failed is a response failure. */
    fun toResultAPI(response: Response): ResultAPI = when {
        // The order of the cases matters. A failed transport has no server answer to inspect, so
        // it is checked first. The two AuthV4 codes come before the generic failure check so they
        // keep their own codes. For example, a delivered AuthV4Response with
        // RESULT_CONFLICT_PLAYER gives RESPONSE_FAIL/AuthV4ConflictPlayer, not AuthV4ResponseFail.
        !response.result.isSuccess() ->
            ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, response.result.message)
        // The type check is needed because only an AuthV4Response carries these result codes. Any
        // other response type goes straight on to the isSuccess check.
        response is AuthV4Response && response.resultCode == AuthV4Response.RESULT_CONFLICT_PLAYER ->
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ConflictPlayer, response.resultMessage)
        // An invalid session gets its own category, INVALID_SESSION, rather than RESPONSE_FAIL, so
        // callers can tell a rejected player token apart from other failures.
        response is AuthV4Response && response.resultCode == AuthV4Response.RESULT_INVALID_SESSION ->
            ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4InvalidSession, response.resultMessage)
        // Any other failure the server reports ends here, with the response's log content in the
        // message.
        !response.isSuccess() ->
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFail, "server answered a failure: ${response.logContent}")
        else -> ResultAPI()
    }

    /**
     * Reads the maintenance notices of a provision answer: each object's `title`, `message`, `button`, `action`
     * (0-3, see [AuthV4.AuthV4MaintenanceActionType]; DONE when absent), `url`, `remaining_time`, `start_date`,
     * `end_date`, and either `customer_button`/`customer_link` or `ex_buttons` (`action`, `url`, `button`).
     * A malformed entry throws, which the handlers turn into AuthV4InvalidResponseData.
     */
    fun getMaintenanceInfoList(response: Response, maintenanceInfoJSONArray: JSONArray): ArrayList<AuthV4.AuthV4MaintenanceInfo> {
        val list = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()
        for (index in 0 until maintenanceInfoJSONArray.length()) {
            // getJSONObject and getString throw when an entry is not an object or lacks `title` or
            // `message`. The optional fields fall back to "" and, for remaining_time, to 0.
            val item = maintenanceInfoJSONArray.getJSONObject(index)
            val action = actionOf(item)
            val info = AuthV4.AuthV4MaintenanceInfo(
                item.getString("title"), item.getString("message"), item.optString("button"), action,
                item.optString("url"), item.optInt("remaining_time"), item.optString("start_date"), item.optString("end_date")
            )
            // When `ex_buttons` is absent, exButtons keeps the value the constructor gave it. A
            // button without a `button` string throws and loses the whole list, not just that
            // button.
            item.optJSONArray("ex_buttons")?.let { buttons ->
                info.exButtons = (0 until buttons.length()).map { buttons.getJSONObject(it) }.map {
                    AuthV4.AuthV4MaintenanceExtraButton(actionOf(it), it.optString("url"), it.getString("button"))
                }
            }
            // Both customer fields are read even when `ex_buttons` is present, and each becomes ""
            // when its key is missing.
            info.customerButton = item.optString("customer_button")
            info.customerLink = item.optString("customer_link")
            list.add(info)
        }
        LoggerImpl.i("[AuthV4Network] ${list.size} maintenance notice(s) from ${response.request.url}")
        return list
    }

    /**
     * There are three outcomes. With no `action` key the result is DONE. A number that findValue
     * maps gives that type. A number that findValue returns null for gives UNDEFINED. A
     * non-numeric `action` makes getInt throw.
     */
    private fun actionOf(item: JSONObject): AuthV4.AuthV4MaintenanceActionType =
        if (item.has("action")) AuthV4.AuthV4MaintenanceActionType.findValue(item.getInt("action"))
            ?: AuthV4.AuthV4MaintenanceActionType.UNDEFINED
        else AuthV4.AuthV4MaintenanceActionType.DONE

    /** Lists the IdPs the game offers. */
    fun idp(callback: (ResultAPI, ArrayList<AuthV4.ProviderType>) -> Unit) {
        // IdpHandler parses the IdP list; its middle argument is not used here.
        Protocol<Idp>().request(IdpHandler { result, _, list ->
            LoggerImpl.i("[AuthV4Network] idp: $result, $list")
            callback(result, list)
        })
    }

    /** Creates a guest player on this device ([did]) and signs it in. */
    fun signInGuest(did: String, callback: (ResultAPI, AuthV4.PlayerInfo?) -> Unit) {
        // A guest is signed in through the SignIn protocol, but its answer is parsed by the same
        // SignInIdpHandler as an IdP sign-in.
        Protocol<SignIn>().apply {
            req.jsonBody.put(KEY_DID, did)
            req.jsonBody.put(KEY_IDP_ID, AuthV4.ProviderType.GUEST.value)
        }.request(SignInIdpHandler { result, _, playerInfo ->
            LoggerImpl.i("[AuthV4Network] signIn(guest): $result")
            callback(result, playerInfo)
        })
    }

    /** Signs in the player that the IdP account [providerInfo] (with the IdP's [idpToken]) belongs to. */
    fun signInIdp(did: String, providerInfo: AuthV4.ProviderInfo, idpToken: String?, callback: (ResultAPI, AuthV4.PlayerInfo?) -> Unit) {
        Protocol<SignInIdp>().apply {
            req.jsonBody.put(KEY_DID, did)
            req.jsonBody.put(KEY_IDP_ID, providerInfo.providerType.value)
            req.jsonBody.put(KEY_IDP_USER_ID, providerInfo.providerUserId)
            // A missing token is sent as JSON null, because org.json's put with a Kotlin null
            // would remove the key instead of sending it.
            req.jsonBody.put(HiveKeys.KEY_token.value, idpToken ?: JSONObject.NULL)
        }.request(SignInIdpHandler { result, _, playerInfo ->
            LoggerImpl.i("[AuthV4Network] signInIdp(${providerInfo.providerType}): $result")
            callback(result, playerInfo)
        })
    }

    /** Signs [playerInfo] in again with its token and refreshes its linked accounts in place. */
    fun signInPlayer(playerInfo: AuthV4.PlayerInfo, callback: (ResultAPI, AuthV4.PlayerInfo) -> Unit) {
        // The protocol is kept in a variable because SignInPlayerHandler is given both the
        // protocol and the original playerInfo, alongside the callback.
        val protocol = Protocol<SignInPlayer>()
        protocol.req.setAuthorization(playerInfo.playerToken)
        protocol.req.jsonBody.put(HiveKeys.KEY_player_id.value, playerInfo.playerId)
        protocol.req.jsonBody.put(KEY_DID, playerInfo.did)
        protocol.request(SignInPlayerHandler(protocol, { result, _, player ->
            LoggerImpl.i("[AuthV4Network] signInPlayer(${player.playerId}): $result")
            callback(result, player)
        }, playerInfo))
    }

    /** Links [providerInfo] to [playerInfo]; on a conflict the callback gets the player the account belongs to. */
    fun connect(playerInfo: AuthV4.PlayerInfo, providerInfo: AuthV4.ProviderInfo, idpToken: String?, callback: (ResultAPI, AuthV4.PlayerInfo?) -> Unit) {
        // connect runs as the current player, so it needs the player's token and id, plus the IdP
        // account to link.
        Protocol<Connect>().apply {
            req.setAuthorization(playerInfo.playerToken)
            req.jsonBody.put(HiveKeys.KEY_player_id.value, playerInfo.playerId)
            req.jsonBody.put(KEY_IDP_ID, providerInfo.providerType.value)
            req.jsonBody.put(KEY_IDP_USER_ID, providerInfo.providerUserId)
            req.jsonBody.put(HiveKeys.KEY_token.value, idpToken ?: JSONObject.NULL)
        }.request(ConnectHandler { result, _, conflictPlayer ->
            LoggerImpl.i("[AuthV4Network] connect(${providerInfo.providerType}): $result")
            callback(result, conflictPlayer)
        })
    }

    /**
     * Settles the conflict of [providerInfo] (linked to another player) for the signed-in [playerInfo]: the
     * callback gets the player [selectedPlayerId] signed in, with its token.
     */
    fun selectIdp(playerInfo: AuthV4.PlayerInfo, providerInfo: AuthV4.ProviderInfo, selectedPlayerId: Long,
                  callback: (ResultAPI, AuthV4.PlayerInfo?) -> Unit) {
        // Unlike connect, no IdP token is sent here; the server settles the conflict from the
        // player ids and the IdP account.
        Protocol<SelectIdp>().apply {
            req.setAuthorization(playerInfo.playerToken)
            req.jsonBody.put(HiveKeys.KEY_player_id.value, playerInfo.playerId)
            req.jsonBody.put(KEY_SELECTED_PLAYER_ID, selectedPlayerId)
            req.jsonBody.put(KEY_IDP_ID, providerInfo.providerType.value)
            req.jsonBody.put(KEY_IDP_USER_ID, providerInfo.providerUserId)
        }.request(SignInIdpHandler { result, _, selected ->
            LoggerImpl.i("[AuthV4Network] selectIdp($selectedPlayerId): $result")
            callback(result, selected)
        })
    }

    /** Unlinks the IdP [providerType] from [playerInfo]. */
    fun disconnect(playerInfo: AuthV4.PlayerInfo, providerType: AuthV4.ProviderType, callback: (ResultAPI) -> Unit) {
        Protocol<Disconnect>().apply {
            req.setAuthorization(playerInfo.playerToken)
            req.jsonBody.put(HiveKeys.KEY_player_id.value, playerInfo.playerId)
            req.jsonBody.put(KEY_IDP_ID, providerType.value)
        }.request {
            val result = toResultAPI(it.response)
            LoggerImpl.i("[AuthV4Network] disconnect($providerType): $result")
            callback(result)
        }
    }

    /** The profiles (id, name, picture) the profile server holds for [playerIdList]; unknown ids are left out. */
    fun getProfile(playerIdList: List<Long>, callback: (ResultAPI, ArrayList<AuthV4.ProfileInfo>) -> Unit) {
        Protocol<ProfileGetUser>().apply {
            // The ids are sent as a JSON array built from the list, under the uid list key.
            req.jsonBody.put(HiveKeys.KEY_uid_list.value, JSONArray(playerIdList))
        }.request {
            val response = it.response
            val profiles = arrayListOf<AuthV4.ProfileInfo>()
            // toResultAPI is not used here. The profile answer counts as successful only when its
            // resultCode is 0, and errorMsg supplies the failure text. As a result, the conflict
            // and invalid-session codes are never mapped for this call.
            var result = if (!response.result.isSuccess()) {
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, response.result.message)
            } else if (!response.isSuccess() || response.resultCode != 0) {
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFail, "profile: ${response.errorMsg}")
            } else ResultAPI()
            if (result.isSuccess) {
                try {
                    // A successful answer without a data list gives success with an empty profile
                    // list.
                    val data = response.dataListJsonArray ?: JSONArray()
                    for (index in 0 until data.length()) {
                        val item = data.getJSONObject(index)
                        // Each entry needs a numeric `uid`; `nickname` and `image_url` become ""
                        // when absent.
                        profiles.add(AuthV4.ProfileInfo(item.getLong("uid"), item.optString("nickname"), item.optString("image_url")))
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getProfile response Exception: $e")
                    // The list is cleared so a failure never comes with a partly parsed list.
                    profiles.clear()
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invalid profile data: $e")
                }
            }
            callback(result, profiles)
        }
    }

    /**
     * Asks whether [playerInfo] (when one is signed in) on the device [did] is blocked; a blocked player gets its
     * notices, each as a BLACKLIST notice with its `html_message`.
     */
    fun blacklist(did: String, playerInfo: AuthV4.PlayerInfo?, callback: (ResultAPI, ArrayList<AuthV4Impl.AuthV4MaintenanceInfoInternal>) -> Unit) {
        Protocol<Blacklist>().apply {
            req.jsonBody.put(KEY_DID, did)
            // With no signed-in player, only the device is checked and no authorization is sent.
            if (playerInfo != null) {
                req.setAuthorization(playerInfo.playerToken)
                req.jsonBody.put(HiveKeys.KEY_player_id.value, playerInfo.playerId)
            }
        }.request {
            var result = toResultAPI(it.response)
            val notices = arrayListOf<AuthV4Impl.AuthV4MaintenanceInfoInternal>()
            // A successful answer without a notice array means the player is not blocked: success
            // with no notices.
            val array = it.response.maintenanceInfoJSONArray
            if (result.isSuccess && array != null) {
                try {
                    // getMaintenanceInfoList either adds one info per array entry, in order, or
                    // throws. Because of that, index i here always matches entry i of array, which
                    // supplies `html_message`.
                    getMaintenanceInfoList(it.response, array).forEachIndexed { index, info ->
                        val html = array.getJSONObject(index).optString("html_message")
                        notices.add(AuthV4Impl.AuthV4MaintenanceInfoInternal(info, html,
                            AuthV4Impl.AuthV4MaintenanceInfoInternal.AuthV4MaintenanceDialogType.BLACKLIST))
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] blacklist response Exception: $e")
                    notices.clear()
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invalid blacklist data: $e")
                }
            }
            LoggerImpl.i("[AuthV4Network] blacklist: $result, ${notices.size} notice(s)")
            callback(result, notices)
        }
    }

    /**
     * These JSON body keys are shared by the requests above.
     */
    private const val KEY_DID = "did"
    private const val KEY_IDP_ID = "idp_id"
    private const val KEY_IDP_USER_ID = "idp_user_id"
    private const val KEY_SELECTED_PLAYER_ID = "selected_player_id"

    object Provision {
        /** The game's terms, with any maintenance notice. */
        fun getAgreement(callback: (ResultAPI, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) {
            Protocol<GetAgreement>().request(ProvisionGetAgreementHandler { result, _, list ->
                LoggerImpl.i("[AuthV4Network] get-agreement: $result")
                callback(result, list)
            })
        }

        /** Notices of a country where the game is closed; empty where it is open. */
        fun getBlockedCountry(callback: (ResultAPI, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) {
            Protocol<GetBlockedCountry>().request(ProvisionGetBlockedCountryHandler { result, _, list ->
                LoggerImpl.i("[AuthV4Network] get-blocked-country: $result")
                callback(result, list)
            })
        }

        /** Provisions the device: sends the stored [did] (blank on the first run) and hands back the device's DID. */
        fun integration(did: String, callback: (ResultAPI, String?, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) {
            Protocol<Integration>().apply {
                req.jsonBody.put(KEY_DID, did)
            }.request(ProvisionIntegrationHandler { result, source, list ->
                val serverDid = if (result.isSuccess) source.response.data?.optString(KEY_DID)?.takeIf { it.isNotBlank() } else null
                LoggerImpl.i("[AuthV4Network] integration: $result")
                callback(result, serverDid, list)
            })
        }

        /** The game's maintenance notices now, for the device [did]; empty when the game is open. */
        fun getMaintenance(did: String, callback: (ResultAPI, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) {
            Protocol<GetMaintenance>().apply {
                req.jsonBody.put(KEY_DID, did)
            }.request {
                var result = toResultAPI(it.response)
                // notices is a var because the parsed list replaces it. If parsing throws, that
                // assignment never happens, so the failure comes with an empty list.
                var notices = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()
                if (result.isSuccess) {
                    try {
                        it.response.maintenanceInfoJSONArray?.let { array -> notices = getMaintenanceInfoList(it.response, array) }
                    } catch (e: Exception) {
                        LoggerImpl.w("[AuthV4Network] get-maintenance response Exception: $e")
                        result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invalid maintenance data: $e")
                    }
                }
                LoggerImpl.i("[AuthV4Network] get-maintenance: $result, ${notices.size} notice(s)")
                callback(result, notices)
            }
        }

        /**
         * Asks whether the server wants the log lines of the device [did] (and [playerId]); its answer switches remote
         * logging on or off, and when on the core log too.
         */
        fun verifyRemoteLogging(did: String, playerId: Long?) {
            Protocol<VerifyRemoteLogging>().apply {
                req.jsonBody.put(KEY_DID, did)
                playerId?.let { req.jsonBody.put(HiveKeys.KEY_player_id.value, it) }
            }.request {
                val result = toResultAPI(it.response)
                // Remote logging stays on only when the call succeeds and `remote_logging` is
                // true. Any failure or missing flag switches it off.
                val on = result.isSuccess && it.response.data?.optBoolean("remote_logging") == true
                RemoteLoggerV2.isEnableRemoteLogging = on
                // The core log is only ever switched on here; turning remote logging off leaves it
                // as it was.
                if (on) Logger.setCoreLogEnable(true)
                LoggerImpl.i("[AuthV4Network] verifyRemoteLogging: $result, on=$on")
            }
        }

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
