package com.galvivo.social.provider

import android.os.Handler
import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.base.Property
import com.galvivo.social.SocialKeys
import org.json.JSONObject

/**
 * The SDK's own hub as a social provider: connected while a hub login (SocialDialog's `c2shub://login`) is stored.
 */
object SocialV4ProviderHive : SocialV4ProviderAdapter(SocialV4.ProviderType.HIVE) {
    override val serviceName: String
        get() = getServiceName(providerType)

    /**
     * A missing uid reads as an empty string, so callers need no null check.
     */
    private val uid: String get() = Property.INSTANCE.getValue(SocialKeys.UID) ?: ""

    /**
     * Both the uid and its session token must be non-blank. Either one alone counts as not
     * connected.
     */
    override val isConnected: Boolean
        get() = uid.isNotBlank() && !Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN).isNullOrBlank()

    /** Forgets the stored hub login. */
    override fun disconnect() {
        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")
    }

    /** Answers whether a hub login is stored, with its uid. */
    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        val connected = isConnected
        val data = JSONObject().put("is_authorized", if (connected) 1 else 0).put("uid", uid).toString()
        val result = if (connected) ResultAPI() else ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialNotConnected, "no hub login")
        // The listener always runs on the main thread, from the queue and never inside this call.
        Handler(Looper.getMainLooper()).post { listener.onReceive(result, data) }
        // Returns 0 whether or not a login is stored. The outcome arrives only through the
        // listener.
        return 0
    }
}
