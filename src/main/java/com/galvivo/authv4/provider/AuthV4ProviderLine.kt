/*
 * Implements LINE login for the AuthV4 provider layer as a singleton adapter. login returns
 * success at once when a profile is already cached. Otherwise, on a background thread, it verifies
 * any stored LINE token and fetches the profile, and falls back to launching the LINE login
 * activity under REQUEST_CODE. onResult turns that activity's result into a ResultAPI and reports
 * it to the listener that login saved, so login must run first for the callback to reach a caller.
 * logout clears the token, user id and cached profile, and getProfile copies the cached profile
 * into the base class's name and image fields.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.linecorp.linesdk.auth.LineLoginResult
import java.util.Arrays

internal object AuthV4ProviderLine: AuthV4ProviderAdapter(AuthV4.ProviderType.LINE) {

    private const val KEY_channelId = "@channelId"

    /**
     * Falls back to an empty string when the provisional key is missing; isProvisionalKey treats a
     * blank value as not configured, so login fails before any LINE call.
     */
    private val CHANNEL_ID by lazy { getProvisionalKey(KEY_channelId) ?:""}

    /**
     * Holds the login caller until onResult runs; every early exit in login clears it.
     */
    private var loginListener : ProviderLoginListener? = null

    internal var lineProfile: LineProfile? = null

    /**
     * Built on first use with whatever activity is most recent at that moment; login only reaches
     * it after the key check passes.
     */
    internal val lineApiClient: LineApiClient by lazy {
        LineApiClientBuilder(HiveActivity.recentActivity, CHANNEL_ID
        ).build();
    }

    /**
     * XOR with a value from 0 to 255 only flips the low eight bits of 7000 (0x1B58), so the code
     * always lands between 6912 and 7167.
     */
    private val REQUEST_CODE by lazy { 7000.xor(AuthV4.TAG.hashCode() and 0xFF) }


    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - channel_id : $CHANNEL_ID")
        this.loginListener = listener
        // Already logged in with a profile in memory: report success without any network call.
        if(isLogIn && lineProfile != null){
            ResultAPI().toMainThread(listener)
            this.loginListener = null
            return
        }

        if(! isProvisionalKey()) {
            val error = ResultAPI(ResultAPI.INVALID_PARAM,ResultAPI.Code.AuthV4ProviderMissingKey,"Provisional key does not exist")
            error.toMainThread(listener)
            this.loginListener = null
            return
        }

        // verifyToken and getProfile are blocking network calls, so they run off the main thread,
        // and results go back through toMainThread.
        Thread {
            try {
                // check login
                val resp = lineApiClient.verifyToken()
                // A still-valid token plus a successful profile fetch completes login silently;
                // any non-SUCCESS response drops through to the interactive login below.
                if(resp.responseCode == LineApiResponseCode.SUCCESS){
                    val responseProfile = lineApiClient.getProfile()
                    if(responseProfile.responseCode == LineApiResponseCode.SUCCESS)
                    {
                        setUserToken(resp.responseData.accessToken.tokenString)
                        myProviderInfo.run {
                            providerUserId = responseProfile.responseData.userId
                            providerAppId = CHANNEL_ID
                        }

                        lineProfile = responseProfile.responseData
                        LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")

                        isLogIn = true

                        ResultAPI().toMainThread(listener)
                        this.loginListener = null
                        // Leaves the thread so the login activity is not launched.
                        return@Thread
                    }
                }
                val builder = LineAuthenticationParams.Builder()

                val intent = LineLoginApi.getLoginIntent(
                    HiveActivity.recentActivity,
                    CHANNEL_ID,
                    builder
                        .botPrompt(LineAuthenticationParams.BotPrompt.aggressive)
                        .scopes(Arrays.asList(Scope.PROFILE))
                        .build()
                )
                // The result comes back through onResult, matched by isRequestCode; loginListener
                // stays set until then.
                HiveActivity.recentActivity.startActivityForResult(intent, REQUEST_CODE)
            }catch (e:Exception){
                // Any exception, including one from verifyToken or getLoginIntent, is reported as
                // a failure and the listener is dropped.
                val errMsg = "[Provider Line] login failed - $e"
                LoggerImpl.w(AuthV4.TAG, errMsg)
                val error = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineInvalidParam,errMsg)
                error.toMainThread(listener)
                this.loginListener = null
            }
        }.start()
    }

    override fun isRequestCode(requestCode: Int): Boolean = requestCode == REQUEST_CODE

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        if(requestCode == REQUEST_CODE){
            val loginResult  : LineLoginResult = LineLoginApi.getLoginResultFromIntent(intent)
            LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - ResponseCode : ${loginResult.responseCode}")
            val error = when (loginResult.responseCode) {
                LineApiResponseCode.SUCCESS->{
                    // The credential and profile may be absent; isLogIn is still set, but without
                    // a profile the fast path in login will not apply next time.
                    setUserToken(loginResult.lineCredential?.accessToken?.tokenString)
                    loginResult.lineProfile?.let {
                        myProviderInfo.run {
                            providerUserId = it.userId
                            providerAppId = CHANNEL_ID
                        }

                        lineProfile = it

                        LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")
                    }
                    isLogIn = true
                    ResultAPI()
                }
                LineApiResponseCode.CANCEL->{
                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4LineCancel,"LINE Login Canceled by user.")
                }
                LineApiResponseCode.NETWORK_ERROR->{
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4LineNetworkError,"LINE login failed because the SDK could not connect to the LINE Platform.")
                }
                else->{
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineResponseError,"LINE Login canceled due to other error. - ${loginResult.responseCode}")
                }
            }
            // Delivers the mapped result, success or error, to the listener stored by login.
            error.toMainThread(loginListener)
        }else{
            // Request codes that are not LINE's go to the base adapter.
            super.onResult(requestCode, responseCode, intent)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Line logout.")
        Thread {
            try {
                // SDK logout errors are swallowed so local state is always cleared and success is
                // always reported.
                lineApiClient.logout()
            } catch (e: Exception) {
            }
            setUserToken(null)
            myProviderInfo.providerUserId = ""
            lineProfile = null
            isLogIn = false

            ResultAPI().toMainThread(listener)
        }.start()
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // bRemoveProviderAlso has no effect here.
        logout(logoutListener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")

        // With no cached profile the name becomes empty and the image null before the base class
        // reports them.
        userName = lineProfile?.displayName ?: ""
        userProfileImage = lineProfile?.pictureUrl?.toString()

        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val message = "[Provider Line] getFriends() - not supported."
        LoggerImpl.w(AuthV4.TAG, "[Provider Line] getFriends() - not supported.")
        // Always reports NOT_SUPPORTED, posted to the main thread.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedAPI, message), null)
        }
    }

    override fun isProvisionalKey(): Boolean {
        return CHANNEL_ID.isNotBlank()
    }
}
