// Stand-in for the Facebook SDK's login (not served here): the login screen (an activity result for request code
// 64206) answers a token for the device's Facebook user (FacebookStandIn.deviceUser) in the app it was asked for;
// leaving the screen cancels; a test may make it refuse.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.FacebookStandIn
import java.util.UUID

/**
 * Login grants every permission asked and makes a random token for FacebookStandIn.deviceUser;
 * with a manager other than CallbackManagerImpl nothing is registered, where the SDK throws a
 * FacebookException.
 */
class LoginResult(val accessToken: AccessToken, val recentlyGrantedPermissions: Set<String>)

class LoginManager private constructor() {
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>?) {
        val intent = Intent(ACTION_LOGIN)
            .putExtra(EXTRA_APP_ID, FacebookSdk.applicationId)
            .putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions ?: emptyList()))
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, FacebookStandIn.REQUEST_LOGIN)
    }

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        (callbackManager as? CallbackManagerImpl)?.registerCallback(FacebookStandIn.REQUEST_LOGIN) { resultCode, data ->
            val appId = data?.takeIf { it.action == ACTION_LOGIN }?.getStringExtra(EXTRA_APP_ID)
            val refusal = FacebookStandIn.refuseWith
            when {
                appId == null || resultCode != Activity.RESULT_OK -> callback?.onCancel()
                refusal != null -> callback?.onError(FacebookException(refusal))
                appId.isBlank() -> callback?.onError(FacebookException("The Facebook app id is not set"))
                else -> {
                    val permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS)?.toSet() ?: emptySet()
                    val token = AccessToken(UUID.randomUUID().toString().replace("-", ""), appId,
                        FacebookStandIn.userId(FacebookStandIn.deviceUser, appId), permissions)
                    AccessToken.currentAccessToken = token
                    callback?.onSuccess(LoginResult(token, permissions))
                }
            }
        }
    }

    fun logOut() {
        // Unlike the SDK, logging out clears only the current access token and no profile.
        AccessToken.currentAccessToken = null
    }

    companion object {
        private const val ACTION_LOGIN = "com.facebook.LOGIN"
        private const val EXTRA_APP_ID = "app_id"
        private const val EXTRA_PERMISSIONS = "permissions"
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
