package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import org.json.JSONObject

/**
 * Google as a social service, over the AuthV4 Google provider's sign-in: the profile of the signed-in Google
 * account, its friends (which Google does not offer), connecting and disconnecting.
 */
class SocialGoogleImpl private constructor() {
    /** A Google account as the social provider reads it. */
    class GoogleProfile(val uid: String, val username: String, val profileImageUrl: String)

    private val provider get() = AuthV4ProviderGoogle

    val playerName: String get() = provider.userName

    /**
     * Google counts as connected only when the provider is both logged in and connected.
     */
    val isConnected: Boolean get() = provider.isLogIn && provider.isConnected

    /** Answers the signed-in account's profile (one entry), or a failure when Google is not connected. */
    fun getMyProfile(callback: (ResultAPI, List<GoogleProfile>?) -> Unit): Int {
        if (!isConnected) {
            callback(notConnected(), null)
            // -1 is returned only when Google is not connected, and the callback has already had
            // its failure by then.
            return -1
        }
        provider.getProfile(object : AuthV4ProviderAdapter.ProviderGetProfileListener {
            override fun onProviderGetProfileListener(result: ResultAPI, userName: String, userProfileImage: String?) {
                // The uid comes from the provider's own info, not the profile answer. A missing
                // image becomes an empty string. The list is built whatever the result says.
                callback(result, listOf(GoogleProfile(provider.myProviderInfo.providerUserId, userName, userProfileImage ?: "")))
            }
        })
        return 0
    }

    /** Answers the provider's friends; Google's provider answers that it does not support them. */
    fun getFriends(callback: (ResultAPI, List<GoogleProfile>?) -> Unit): Int {
        provider.getFriends(object : AuthV4ProviderAdapter.ProviderFriendsListener {
            override fun onProviderFriendsListener(result: ResultAPI, friends: MutableMap<String, Long>?) {
                // Each friend id in the map becomes a profile with no name or image. A null map
                // gives a null list.
                callback(result, friends?.keys?.map { GoogleProfile(it, "", "") })
            }
        })
        return 0
    }

    /** Signs Google in (if it is not) and answers the account's id. */
    fun requestSocialConnect(callback: (ResultAPI, String?) -> Unit): Int {
        if (isConnected) {
            callback(ResultAPI(), connection())
            return 0
        }
        provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onProviderLoginListener(result: ResultAPI) {
                // The account's id is given only after a successful sign-in.
                callback(result, if (result.isSuccess) connection() else null)
            }
        })
        return 0
    }

    /** Answers whether Google is connected (`is_authorized` 1 or 0). */
    fun isAuthorized(callback: (ResultAPI, String?) -> Unit): Int {
        callback(ResultAPI(), JSONObject().put("is_authorized", if (isConnected) 1 else 0).toString())
        return 0
    }

    /** Signs the Google account out. */
    fun disconnect() {
        provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
            override fun onProviderLogoutListener(result: ResultAPI) {
                // The logout result is only logged. The caller gets no answer.
                LoggerImpl.i("[SocialGoogleImpl] disconnect: $result")
            }
        })
    }

    private fun connection(): String = JSONObject().put("uid", provider.myProviderInfo.providerUserId).toString()

    private fun notConnected() = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialNotConnected, "Google is not connected")

    companion object {
        private val instance = SocialGoogleImpl()

        fun getInstance(): SocialGoogleImpl = instance
    }
}
