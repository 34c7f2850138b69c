package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.GameRequestContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.GameRequestDialog
import com.facebook.share.widget.ShareDialog
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Facebook as a social service, over the Facebook SDK: login with the app id of hive_config's `<facebook id=.../>`
 * and its facebookPermissions, Graph API queries, sharing and game requests. A call that needs the user logs in
 * first when no token is current. Facebook's screens run in a HiveUiActivity whose results reach the SDK.
 */
class SocialFacebookImpl private constructor() {
    /** A Facebook user as the social provider reads it. */
    class FacebookProfile(val uid: String, val email: String, val username: String, val profileImageUrl: String)

    /**
     * This is empty when there is no current token.
     */
    val accessToken: String get() = AccessToken.currentAccessToken?.token ?: ""

    val applicationId: String
        get() = ConfigurationImpl.getProviderFromHiveConfig(AuthV4.ProviderType.FACEBOOK.value).optString("@id")

    val isConnected: Boolean get() = isLogin()

    /** Logs in on Facebook's login screen; [callback] gets its answer. */
    fun connect(callback: FacebookCallback<LoginResult>) {
        // This is set before login so Facebook logs in with the app id from hive_config.
        FacebookSdk.applicationId = applicationId
        // Closing the login screen without an answer reaches the caller as onCancel.
        screen(callback::onCancel) { activity, callbackManager, done ->
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) = done { callback.onSuccess(result) }
                override fun onCancel() = done { callback.onCancel() }
                override fun onError(error: FacebookException) = done { callback.onError(error) }
            })
            // When hive_config lists no permissions, only public_profile is asked for.
            LoginManager.getInstance().logInWithReadPermissions(activity, ConfigurationImpl.facebookPermissions ?: listOf("public_profile"))
        }
    }

    fun getMyProfile(callback: (ResultAPI, List<FacebookProfile>?) -> Unit) = withToken({ callback(it, null) }) { token ->
        GraphRequest.newMeRequest(token) { me, response ->
            callback(result(response), me?.let { listOf(profile(it)) })
        }.executeAsync()
    }

    fun getFriends(callback: (ResultAPI, List<FacebookProfile>?) -> Unit) = withToken({ callback(it, null) }) { token ->
        GraphRequest.newMyFriendsRequest(token) { friends, response ->
            callback(result(response), friends?.let { list -> (0 until list.length()).map { profile(list.getJSONObject(it)) } })
        }.executeAsync()
    }

    /** Answers the access token and the app id (`token`, `appid`). */
    fun requestUserTokenWithResponseCallback(callback: (ResultAPI, String?) -> Unit): Int {
        // The answer comes only through the callback. The return value is always 0.
        withToken({ callback(it, null) }) { token ->
            callback(ResultAPI(), JSONObject().put("token", token.token).put("appid", token.applicationId).toString())
        }
        return 0
    }

    /** Answers the game requests the user sent (Graph `me/apprequests`). */
    fun requestInvitationList(callback: (ResultAPI, String?) -> Unit) = graph("me/apprequests", null, callback)

    fun sendMessageFacebook(message: SocialFacebook.SocialFacebookMessage, callback: (ResultAPI) -> Unit) =
        gameRequest(message) { result, _ -> callback(result) }

    /** Shows the invitation (game request) dialog; [callback] gets the users invited. */
    fun showInvitationDialog(message: SocialFacebook.SocialFacebookMessage, callback: (ResultAPI, List<String>) -> Unit) =
        gameRequest(message, callback)

    /** Shares the link [contentURL] through Facebook's share dialog. */
    fun postFacebook(contentURL: String, callback: (ResultAPI) -> Unit) {
        screen({ callback(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelSharePhoto, "share closed")) }) { activity, callbackManager, done ->
            val dialog = ShareDialog(activity)
            dialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
                override fun onSuccess(result: Sharer.Result) = done { callback(ResultAPI()) }
                override fun onCancel() = done { callback(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelSharePhoto)) }
                override fun onError(error: FacebookException) =
                    done { callback(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailSharePhoto, error.message)) }
            })
            dialog.show(ShareLinkContent.Builder().setContentUrl(Uri.parse(contentURL)).build())
        }
    }

    /** A Graph API query: [params] gives `path`, optional `method` (GET, POST, DELETE) and `parameters` (an object). */
    fun queryWithParams(params: JSONObject?, callback: (ResultAPI, String?) -> Unit) {
        val path = params?.optString("path").orEmpty()
        if (path.isBlank()) {
            callback(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialResponseFail, "no Graph path"), null)
            return
        }
        // params is non-null here because the path was non-blank. A missing or unknown method
        // falls back to GET.
        val method = runCatching { HttpMethod.valueOf(params!!.optString("method", "GET").uppercase()) }.getOrDefault(HttpMethod.GET)
        graph(path, params?.optJSONObject("parameters"), callback, method)
    }

    /** Answers the user's ids across the business's apps (Graph `me/ids_for_business`). */
    fun sendBusinessModel(callback: (ResultAPI, String?) -> Unit) = graph("me/ids_for_business", null, callback)

    /** Answers a received game request ([params] `request_id`), or all of them. */
    fun requestReceivedInvite(params: JSONObject?, callback: (ResultAPI, String?) -> Unit): Int {
        // A blank or absent request_id lists every received request.
        graph(params?.optString("request_id")?.takeIf { it.isNotBlank() } ?: "me/apprequests", null, callback)
        return 0
    }

    /** Answers the profile picture of [params] `uid` (the user's own when absent). */
    fun requestUserProfileImage(params: JSONObject?, callback: (ResultAPI, String?) -> Unit): Int {
        val uid = params?.optString("uid")?.takeIf { it.isNotBlank() } ?: "me"
        // With redirect=false, Graph answers JSON describing the picture instead of the image
        // bytes.
        graph("$uid/picture", JSONObject().put("redirect", "false"), callback)
        return 0
    }

    /** Logs in when needed and answers the user's id and token. */
    fun requestConnect(callback: (ResultAPI, String?) -> Unit): Int {
        withToken({ callback(it, null) }) { token ->
            callback(ResultAPI(), JSONObject().put("uid", token.userId).put("token", token.token).toString())
        }
        return 0
    }

    fun logout(callback: (ResultAPI, String?) -> Unit): Int {
        disconnect()
        callback(ResultAPI(), null)
        return 0
    }

    /** Answers whether a Facebook token is current (`is_authorized` 1 or 0). */
    fun isAuthorized(callback: (ResultAPI, String?) -> Unit): Int {
        callback(ResultAPI(), JSONObject().put("is_authorized", if (isConnected) 1 else 0).toString())
        return 0
    }

    fun disconnect() {
        LoggerImpl.i("[SocialFacebookImpl] disconnect")
        LoginManager.getInstance().logOut()
    }

    /** Runs [block] with the current token, logging in first when there is none; [fail] gets a login failure. */
    private fun withToken(fail: (ResultAPI) -> Unit, block: (AccessToken) -> Unit) {
        // A current token is used as it is. Otherwise login runs first, and block gets the new
        // token.
        AccessToken.currentAccessToken?.let { return block(it) }
        connect(object : FacebookCallback<LoginResult> {
            // After a successful login, block runs with the token that login answered.
            override fun onSuccess(result: LoginResult) = block(result.accessToken)
            override fun onCancel() = fail(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelConnect))
            override fun onError(error: FacebookException) =
                fail(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailConnect, error.message))
        })
    }

    private fun graph(path: String, parameters: JSONObject?, callback: (ResultAPI, String?) -> Unit, method: HttpMethod = HttpMethod.GET) =
        withToken({ callback(it, null) }) { token ->
            val bundle = Bundle().apply { parameters?.keys()?.forEach { putString(it, parameters.optString(it)) } }
            // The raw body is handed over even when the result is a failure.
            GraphRequest(token, path, bundle, method) { response -> callback(result(response), response.rawResponse) }.executeAsync()
        }

    private fun gameRequest(message: SocialFacebook.SocialFacebookMessage, callback: (ResultAPI, List<String>) -> Unit) =
        withToken({ callback(it, emptyList()) }) { _ ->
            screen({ callback(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelConnect, "request closed"), emptyList()) }) { activity, callbackManager, done ->
                val dialog = GameRequestDialog(activity)
                dialog.registerCallback(callbackManager, object : FacebookCallback<GameRequestDialog.Result> {
                    override fun onSuccess(result: GameRequestDialog.Result) = done { callback(ResultAPI(), result.requestRecipients) }
                    override fun onCancel() = done { callback(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelConnect), emptyList()) }
                    override fun onError(error: FacebookException) =
                        done { callback(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFail, error.message), emptyList()) }
                })
                dialog.show(GameRequestContent.Builder().setMessage(message.message).setTitle(message.dialogTitle)
                    .setData(message.data).setRecipients(message.recipients?.toList()).build())
            }
        }

    /**
     * Opens a HiveUiActivity for a Facebook screen: [start] opens it with a CallbackManager that hears the activity's
     * results, and answers through `done`, which also closes the activity. Closing it without an answer calls [closed].
     */
    private fun screen(closed: () -> Unit, start: (Activity, CallbackManager, done: (() -> Unit) -> Unit) -> Unit) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            private val callbackManager = CallbackManager.Factory.create()
            private var answered = false

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                // answered is set before finish(), so the onDestroy that follows does not also
                // call closed. The caller's answer runs after the activity is told to close.
                start(activity, callbackManager) { answer ->
                    if (!answered) {
                        answered = true
                        activity.finish()
                        answer()
                    }
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Every result goes to the CallbackManager, which passes it on to the login, share
                // or game request callback registered with it.
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }

            override fun onDestroy(activity: Activity) {
                if (!answered) {
                    answered = true
                    closed()
                }
            }
        })
    }

    /**
     * A response with no error counts as success.
     */
    private fun result(response: GraphResponse): ResultAPI = response.error?.let {
        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFail, it.toString())
    } ?: ResultAPI()

    private fun profile(json: JSONObject) = FacebookProfile(
        json.optString("id"), json.optString("email"), json.optString("name"),
        json.optJSONObject("picture")?.optJSONObject("data")?.optString("url").orEmpty()
    )

    companion object {
        // There is a single shared instance, reached through getInstance.
        private val instance = SocialFacebookImpl()

        fun getInstance(): SocialFacebookImpl = instance

        /** Whether a Facebook token is current. */
        fun isLogin(): Boolean = AccessToken.isCurrentAccessTokenActive()
    }
}
