// Stand-in for the QQ SDK's login (com.tencent.tauth; the SDK cannot be had here). The QQ user on the device is a
// name a test may change; the login screen's answer (the login intent back, or null when the user leaves) gives
// an open id derived from that name and the app id, and a new access token. A test may make it answer an error.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.connect.common.Constants
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?)

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError)
    fun onCancel()
}

class Tencent private constructor(val appId: String) {
    var openId: String? = null
    var accessToken: String? = null
        private set

    val isSessionValid: Boolean get() = openId != null && accessToken != null

    /**
     * expiresIn is ignored here, so a token once set never expires and isSessionValid stays true;
     * the QQ SDK keeps the expiry and treats a lapsed token as no session.
     */
    fun setAccessToken(token: String?, expiresIn: String?) {
        accessToken = token
    }

    /** Opens the QQ login screen; its answer comes back through onActivityResultData. */
    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        activity.startActivityForResult(Intent(ACTION_LOGIN).putExtra(EXTRA_APP_ID, appId).putExtra("scope", scope), Constants.REQUEST_LOGIN)
        return 0
    }

    fun logout(context: Context) {
        openId = null
        accessToken = null
    }

    companion object {
        private const val ACTION_LOGIN = "com.tencent.open.agent.LOGIN"
        private const val EXTRA_APP_ID = "appId"

        /** The QQ user on the device (a test may change it). */
        @JvmStatic
        var deviceUser: String = "qq-player"

        /** When set, the login screen answers this error (a test may set it). */
        @JvmStatic
        var refuseWith: UiError? = null

        @JvmStatic
        fun createInstance(appId: String, context: Context): Tencent = Tencent(appId)

        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener): Boolean {
            if (requestCode != Constants.REQUEST_LOGIN) return false
            val appId = data?.takeIf { it.action == ACTION_LOGIN }?.getStringExtra(EXTRA_APP_ID)
            val error = refuseWith
            when {
                appId == null -> listener.onCancel()
                error != null -> listener.onError(error)
                else -> {
                    val digest = MessageDigest.getInstance("MD5").digest("$deviceUser/$appId".toByteArray())
                    listener.onComplete(JSONObject().put("ret", 0)
                        .put("openid", digest.joinToString("") { "%02X".format(it) })
                        .put("access_token", UUID.randomUUID().toString().replace("-", "").uppercase())
                        .put("expires_in", "7776000"))
                }
            }
            return true
        }
    }
}
