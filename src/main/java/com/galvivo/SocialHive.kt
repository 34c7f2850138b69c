package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.social.HiveGraph
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.socialapi.SaveDataDelete
import com.prilerex.hiveprotocol.socialapi.SaveDataDownload
import com.prilerex.hiveprotocol.socialapi.SaveDataUpload
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.prilerex.hiveprotocol.socialapi.UploadImage
import com.prilerex.hiveprotocol.socialapi.UserEx
import org.json.JSONObject

/**
 * The social hub: its web dialogs, and the social server's calls for the signed-in player (save data, images, the
 * user's information). Each call names the player by its vid and, after a hub login, its hub uid and session
 * (the hub's cookies for a user information call, whose uid names the asked user).
 */
object SocialHive {
    /** The hub dialogs a game opens by type. */
    enum class HiveDialogType {
        MYINQUIRY
    }

    /** Hears a hub dialog close: the result and the parameters the page closed it with (null when the user left). */
    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?)
    }

    /** Hears a social server call: the result and the answer's data (null on failure). */
    fun interface SocialHiveListener {
        fun onSocialHive(result: ResultAPI, data: JSONObject?)
    }

    /** Opens the hub dialog of [type] over the game's activity. */
    fun showHiveDialogWithData(type: HiveDialogType, listener: ShowHiveDialogDataListener) {
        // The dialog opens over the activity HiveActivity last recorded.
        SocialDialog(HiveActivity.recentActivity, type, true, listener).show()
    }

    /** Stores [data] as the player's save data on the social server. */
    fun saveDataUpload(data: String, listener: SocialHiveListener) =
        send(Protocol<SaveDataUpload>().apply { req.jsonBody.put(KEY_DATA, data) }, listener) { it.response }

    /** Reads the player's save data back; the answer's `data` holds it. */
    fun saveDataDownload(listener: SocialHiveListener) = send(Protocol<SaveDataDownload>(), listener) { it.response }

    /** Deletes the player's save data. */
    fun saveDataDelete(listener: SocialHiveListener) = send(Protocol<SaveDataDelete>(), listener) { it.response }

    /** Uploads an image ([base64Image], Base64) for the player; the answer's `url` is where it lies. */
    fun uploadImage(base64Image: String, listener: SocialHiveListener) =
        send(Protocol<UploadImage>().apply { req.jsonBody.put(KEY_IMAGE, base64Image) }, listener) { it.response }

    /** Asks for the information of the user [uid] (the player's own when null). */
    fun getUserInfo(uid: String?, listener: SocialHiveListener) {
        val protocol = Protocol<UserEx>()
        // Who asks goes in the cookies, as the hub's pages get them; uid names the asked user.
        protocol.req.jsonBody.put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.defaultData))
        // With uid set, send keeps it and adds no hub uid or session. With null, send adds the
        // player's own hub uid, so the call asks for the player.
        uid?.let { protocol.req.jsonBody.put(HiveKeys.KEY_uid, it) }
        // The content also carries is_test_account as 1 or 0, taken from UserEx's isTestAccount.
        send(protocol, listener) { req ->
            req.response.also {
                // The user's fields, as UserEx read them.
                it.contentJSONObject.put("is_test_account", if (it.isTestAccount) 1 else 0)
            }
        }
    }

    /** Asks whether this device is registered with the social server. */
    fun isDeviceRegistered(listener: SocialHiveListener) = send(Protocol<UndefinedRequest>(), listener) { it.response }

    private const val KEY_DATA = "data"
    private const val KEY_IMAGE = "image"
    /**
     * The session key is sent only together with the player's hub uid.
     */
    private const val KEY_SESSION = "sessionkey"

    /** Adds who asks, sends, and answers [listener] with the typed response's result and content. */
    private fun <T : SocialApi> send(protocol: Protocol<T>, listener: SocialHiveListener, response: (T) -> SocialApi.SocialApiResponse) {
        // The account is read on every call, so the vid is the one signed in when the request is
        // built.
        val account = HiveLifecycle.account
        with(protocol.req.jsonBody) {
            put(HiveKeys.KEY_vid, account.vid)
            put(HiveKeys.KEY_vid_type, account.vidType)
            // A missing or blank hub uid counts as no hub login, so neither uid nor session is
            // added.
            Property.INSTANCE.getValue(SocialKeys.UID)?.takeIf { it.isNotBlank() }?.let {
                // A uid already in the body, such as getUserInfo's asked user, is kept, and then
                // no session is added either.
                if (has(HiveKeys.KEY_uid.value)) return@let
                put(HiveKeys.KEY_uid, it)
                // A missing session token is sent as an empty string, so the key is present
                // whenever the uid is.
                put(KEY_SESSION, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN) ?: "")
            }
        }
        protocol.request { req ->
            val answer = response(req)
            // Transport failure is checked first and maps to NETWORK; a server-side error maps to
            // RESPONSE_FAIL. Both use Code.SocialResponseFail.
            val result = when {
                !answer.result.isSuccess() ->
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.SocialResponseFail, answer.result.message)
                // The message joins the server's code and text, for example errorCode 404 and
                // errorMsg "not found" give "404 not found".
                !answer.isSuccess() ->
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFail, "${answer.errorCode} ${answer.errorMsg}")
                else -> ResultAPI()
            }
            // The log names the request by its class, for example "SaveDataUpload".
            LoggerImpl.i("[SocialHive] ${req::class.java.simpleName}: $result")
            // The listener gets content only on success; on every failure it gets null.
            listener.onSocialHive(result, if (result.isSuccess) answer.contentJSONObject else null)
        }
    }
}
