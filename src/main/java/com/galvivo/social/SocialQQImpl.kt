/*
 * Bridges QQ social connect, disconnect and connection checks onto the AuthV4 QQ login provider.
 * connect looks up the provider registered for QQ and, if it is an AuthV4ProviderQQ, hands it and
 * the caller's listener to a SocialQQConnectLifecycle launched in HiveUiActivity over the most
 * recent activity. The result of a launched connect is reported from that lifecycle, not from
 * here. disconnect sends the provider's logout through a SocialQQDisconnectListener built around
 * the caller's listener. isConnected reads only static state on AuthV4ProviderQQ, so it needs no
 * provider instance.
 */
package com.galvivo.social

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderQQ
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject

object SocialQQImpl {

    private val LOG_TAG = "[SocialQQImpl]"

    const val SERVICE_NAME = "qq"

    interface SocialQQListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    fun connect(listener: SocialQQListener) {

        LoggerImpl.d(LOG_TAG, "connect")

        try {
            val authv4Provider = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.QQ)
            // The safe cast gives null both when nothing is registered and when the registered
            // provider has another class. Either case is reported as INVALID_PARAM with
            // AuthV4InvalidProviderType and no JSON.
            val providerQQ = authv4Provider as? AuthV4ProviderQQ

            if (providerQQ == null) {
                LoggerImpl.d(LOG_TAG, "connect, provider is null")
                listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, ""), null)
                return
            }

            HiveUiActivity.launch(HiveActivity.recentActivity, SocialQQConnectLifecycle(providerQQ, listener))
        } catch (e: Exception) {
            LoggerImpl.d(LOG_TAG, "connect, Exception")
            e.printStackTrace()
            listener.onComplete(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailConnect, e.message), null)
        }
    }

    fun disconnect(listener: SocialQQListener) {
        LoggerImpl.d(LOG_TAG, "disconnect")

        // Unlike connect, the provider is not cast to AuthV4ProviderQQ, so whatever instance is
        // registered for QQ is logged out.
        val authV4Provider = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.QQ)
        if (authV4Provider == null) {
            LoggerImpl.d(LOG_TAG, "connect, provider is null")
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, ""), null)
            return
        }

        authV4Provider.logout(SocialQQDisconnectListener(listener))
    }

    val isConnected: Boolean
        get() {
            // Both checks must pass. A logged-in state with a null user token still counts as not
            // connected.
            val isConnected = AuthV4ProviderQQ.isLogIn() && AuthV4ProviderQQ.getUserToken() != null

            if (isConnected) {
                LoggerImpl.d(LOG_TAG, "isConnected, true")
            } else {
                LoggerImpl.d(LOG_TAG, "isConnected, false")
            }

            return isConnected
        }
}
