// Stand-in for the Facebook SDK (not served here): the access token a login gives, kept as the current one.
package com.facebook

class AccessToken(val token: String, val applicationId: String, val userId: String, val permissions: Set<String>) {
    companion object {
        @JvmStatic
        var currentAccessToken: AccessToken? = null

        /**
         * Unlike the SDK, no expiry check: any token set counts as active.
         */
        @JvmStatic
        fun isCurrentAccessTokenActive(): Boolean = currentAccessToken != null
    }
}
