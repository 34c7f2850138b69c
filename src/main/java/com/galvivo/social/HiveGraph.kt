package com.galvivo.social

import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONObject

/**
 * The cookies the SDK's web pages receive with each request: the app, the device (DID) and, when the player has
 * them, its social session cookies.
 */
object HiveGraph {
    /** The cookies as JSON text. */
    val defaultData: String
        get() {
            val cookies = JSONObject()
            cookies.put("appid", ConfigurationImpl.appId)
            // The DID cookie is always sent, as an empty string when unknown.
            cookies.put(SocialKeys.DID, Property.INSTANCE.getValue(AuthV4Keys.DID) ?: "")
            // Session cookies are sent only when non-blank, so a logged-out player sends none.
            Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)?.takeIf { it.isNotBlank() }?.let { cookies.put(SocialKeys.PEPPERMINT, it) }
            Property.INSTANCE.getValue(SocialKeys.PEPPERMINT_GUEST)?.takeIf { it.isNotBlank() }?.let { cookies.put(SocialKeys.PEPPERMINT_GUEST, it) }
            return cookies.toString()
        }
}
