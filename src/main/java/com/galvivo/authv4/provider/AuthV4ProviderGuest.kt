package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The guest "IdP": there is no outside account to sign in, so its login only marks it logged in; the server
 * creates the guest player from the device's DID.
 */
internal object AuthV4ProviderGuest : AuthV4ProviderAdapter(AuthV4.ProviderType.GUEST) {
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider GUEST] login")
        // There is no outside account, so login always succeeds at once and shows no screen.
        isLogIn = true
        ResultAPI().toMainThread(listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider GUEST] logout")
        isLogIn = false
        // Login never sets providerUserId; logout still clears any value left in it.
        myProviderInfo.providerUserId = ""
        ResultAPI().toMainThread(listener)
    }
}
