package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/** Hands the QQ provider's logout result on to a [SocialQQImpl.SocialQQListener]. */
class SocialQQDisconnectListener(private val listener: SocialQQImpl.SocialQQListener) : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        // Logout returns only a result, so the second argument is always null here.
        listener.onComplete(result, null)
    }
}
