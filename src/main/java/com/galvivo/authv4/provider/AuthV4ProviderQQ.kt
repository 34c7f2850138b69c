/*
 * Signs a player in to QQ through the Tencent SDK and keeps the open id and access token it
 * returns as this provider's account and token. login gets the SDK instance for the configured app
 * id, stores the caller's listener and opens QQ's login screen. That screen's result reaches
 * onResult through ActivityEvents, and the SDK then calls loginUiListener. loginUiListener checks
 * the reply, fills in the account and answers the stored listener once through finishLogin. logout
 * clears the same state.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.tencent.connect.common.Constants
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

/**
 * The QQ IdP: logs in through the QQ SDK's login screen with the app id of hive_config's `<qq id=.../>`; the
 * account is the QQ open id, the token the QQ access token.
 */
internal object AuthV4ProviderQQ : AuthV4ProviderAdapter(AuthV4.ProviderType.QQ) {
    private const val KEY_appId = "@id"

    /**
     * Kept between calls, and replaced by tencent() once the configured app id differs from the
     * one it was made with.
     */
    private var tencent: Tencent? = null
    /**
     * Holds the listener of the login in progress until finishLogin answers it.
     */
    private var loginListener: ProviderLoginListener? = null

    /**
     * Empty when hive_config has no id, which isProvisionalKey reports as a missing key.
     */
    private val appId: String get() = getProvisionalKey(KEY_appId) ?: ""

    /** The QQ SDK's instance for the configured app id. */
    private fun tencent(): Tencent = tencent?.takeIf { it.appId == appId }
        ?: Tencent.createInstance(appId, HiveActivity.recentActivity.applicationContext).also { tencent = it }

    /** Whether the provider is logged in (the function form SocialQQImpl calls). */
    @JvmName("isLoggedIn")
    fun isLogIn(): Boolean = isLogIn

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider QQ] login - appId : $appId")
        if (!isProvisionalKey()) {
            ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist").toMainThread(listener)
            return
        }
        val qq = tencent()
        // A provider that is already logged in with a valid SDK session answers success without
        // opening the login screen again.
        if (isLogIn && qq.isSessionValid) {
            ResultAPI().toMainThread(listener)
            return
        }
        loginListener = listener
        qq.login(HiveActivity.recentActivity, "all", loginUiListener)
    }

    /**
     * Lets ActivityEvents route the QQ login screen's result to onResult.
     */
    override fun isRequestCode(requestCode: Int): Boolean = requestCode == Constants.REQUEST_LOGIN

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        super.onResult(requestCode, responseCode, intent)
        // The SDK reads the result and calls onComplete, onError or onCancel on loginUiListener.
        Tencent.onActivityResultData(requestCode, responseCode, intent, loginUiListener)
    }

    private val loginUiListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            val json = response as? JSONObject
            val openId = json?.optString("openid").orEmpty()
            val token = json?.optString("access_token").orEmpty()
            // A reply that lacks either the open id or the token counts as a failure, and the
            // provider stays logged out.
            val result = if (openId.isBlank() || token.isBlank()) {
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "QQ login answered no account: $response")
            } else {
                // Gives the open id and token to the SDK instance, so later calls on it use this
                // session.
                tencent().apply {
                    this.openId = openId
                    setAccessToken(token, json?.optString("expires_in"))
                }
                setUserToken(token)
                myProviderInfo.providerUserId = openId
                myProviderInfo.providerAppId = appId
                isLogIn = true
                ResultAPI()
            }
            finishLogin(result)
        }

        override fun onError(error: UiError) {
            finishLogin(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFail, "QQ login failed: ${error.errorCode} ${error.errorMessage}"))
        }

        override fun onCancel() {
            finishLogin(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4UserCanceled, "QQ login canceled by user."))
        }
    }

    private fun finishLogin(result: ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "[Provider QQ] login - $result")
        result.toMainThread(loginListener)
        // The listener is cleared after its answer is posted, so a second SDK callback answers
        // nobody.
        loginListener = null
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider QQ] logout")
        // Only an instance that already exists is logged out, so no instance is created just to
        // log out.
        tencent?.logout(HiveActivity.recentActivity.applicationContext)
        setUserToken(null)
        myProviderInfo.providerUserId = ""
        isLogIn = false
        ResultAPI().toMainThread(listener)
    }

    override fun isProvisionalKey(): Boolean = appId.isNotBlank()
}
