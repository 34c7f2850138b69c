package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl

/**
 * Base of the sign-in providers (IdPs): their login state, the account they signed in ([myProviderInfo]) and the
 * calls AuthV4Impl makes on them. A provider answers its listeners on the main thread.
 */
abstract class AuthV4ProviderAdapter(val idpType: AuthV4.ProviderType) {

    interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    interface ProviderFriendsListener {
        fun onProviderFriendsListener(result: ResultAPI, friends: MutableMap<String, Long>?)
    }

    interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI, userName: String, userProfileImage: String?)
    }

    companion object {
        /** The providers the game has used in this run: the ones that hear of activity results, starts and stops. */
        private val usedProviders = linkedSetOf<AuthV4ProviderAdapter>()

        /** The provider of an IdP type, or null for a type with no provider here. */
        fun getInstance(providerType: AuthV4.ProviderType): AuthV4ProviderAdapter? {
            // A type with no provider here returns null and is not added to the used set.
            val provider = when (providerType) {
                AuthV4.ProviderType.GUEST -> AuthV4ProviderGuest
                AuthV4.ProviderType.GOOGLE -> AuthV4ProviderGoogle
                AuthV4.ProviderType.LINE -> AuthV4ProviderLine
                AuthV4.ProviderType.QQ -> AuthV4ProviderQQ
                else -> null
            } ?: return null
            // A linked set keeps first-use order and never holds a provider twice. The lock guards
            // it, as lookups and activity events may run on different threads.
            synchronized(usedProviders) { usedProviders.add(provider) }
            HiveActivity.registerHiveActivityLifecycleListeners(ActivityEvents)
            return provider
        }

        /**
         * A copy taken under the lock lets callbacks run without holding it, while a provider
         * added meanwhile cannot disturb the loop.
         */
        private fun used(): List<AuthV4ProviderAdapter> = synchronized(usedProviders) { usedProviders.toList() }
    }

    /**
     * Hands the game's activity events on to the providers: starts and stops to each provider used, an activity
     * result only to the provider whose screen asked for it (by its request code).
     */
    internal object ActivityEvents : HiveActivity.HiveActivityLifecycleListener {
        override fun onActivityStarted(activity: Activity) {
            used().forEach { it.onStart() }
        }

        override fun onActivityStopped(activity: Activity) {
            used().forEach { it.onStop() }
        }

        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // The first used provider that claims the request code gets the result. If none claims
            // it, the result is only logged.
            val provider = used().firstOrNull { it.isRequestCode(requestCode) }
            LoggerImpl.d(AuthV4.TAG, "[AuthV4ProviderAdapter] activity result $requestCode for ${provider?.idpType}")
            provider?.onResult(requestCode, resultCode, data)
        }
    }

    var isLogIn: Boolean = false

    /** The IdP account this provider signed in. */
    val myProviderInfo: AuthV4.ProviderInfo = AuthV4.ProviderInfo(idpType)

    var userName: String = ""
    var userProfileImage: String? = null

    val mainThreadHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Whether the game listens for provider changes (AuthV4.setProviderChangedListener). */
    val isSetCheckProviderListener: Boolean
        get() = AuthV4Impl.providerChangedListener != null

    private var userToken: String? = null

    open fun setUserToken(userToken: String?) {
        this.userToken = userToken
    }

    /** The IdP's token for the account, sent to the server with the sign-in. */
    open fun getUserToken(): String? = userToken

    abstract fun login(listener: ProviderLoginListener)

    abstract fun logout(listener: ProviderLogoutListener)

    /**
     * The default ignores bRemoveProviderAlso.
     */
    open fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(listener)
    }

    open fun onStart() {
        LoggerImpl.d(AuthV4.TAG, "[Provider $idpType] onStart")
    }

    open fun onStop() {
        LoggerImpl.d(AuthV4.TAG, "[Provider $idpType] onStop")
    }

    open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        LoggerImpl.d(AuthV4.TAG, "[Provider $idpType] onResult requestCode=$requestCode responseCode=$responseCode")
    }

    /** Whether [requestCode] is one this provider started a screen with, so that the screen's result is its own. */
    open fun isRequestCode(requestCode: Int): Boolean = false

    open fun getProfile() {
        getProfile(null)
    }

    /** Reports the [userName] and [userProfileImage] a subclass has filled in. */
    open fun getProfile(listener: ProviderGetProfileListener?) {
        // The values are read now, so changes made before the post runs do not alter this answer.
        val name = userName
        val image = userProfileImage
        // The answer is always success; with a null listener the post does nothing.
        mainThreadHandler.post { listener?.onProviderGetProfileListener(ResultAPI(), name, image) }
    }

    /** Whether the keys this provider needs are in hive_config. */
    open fun isProvisionalKey(): Boolean = true

    /**
     * Default for providers without friends support: a NOT_SUPPORTED result with null friends,
     * posted to the main thread.
     */
    open fun getFriends(listener: ProviderFriendsListener) {
        val message = "[Provider $idpType] getFriends() - not supported."
        LoggerImpl.w(AuthV4.TAG, message)
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedAPI, message), null)
        }
    }

    /** A key of this provider's entry in hive_config (`<providers><line channelId=.../>` gives "@channelId"). */
    fun getProvisionalKey(key: String): String? =
        ConfigurationImpl.getProviderFromHiveConfig(idpType.value).optString(key).takeIf { it.isNotEmpty() }

    /**
     * The result is posted, never delivered inline; a null listener drops it.
     */
    fun ResultAPI.toMainThread(listener: ProviderLoginListener?) {
        val result = this
        mainThreadHandler.post { listener?.onProviderLoginListener(result) }
    }

    fun ResultAPI.toMainThread(listener: ProviderLogoutListener) {
        val result = this
        mainThreadHandler.post { listener.onProviderLogoutListener(result) }
    }
}
