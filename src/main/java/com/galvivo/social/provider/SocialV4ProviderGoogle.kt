/*
 * Adapts the Google provider to the SocialV4 interface by forwarding each call to the
 * SocialGoogleImpl singleton. Profile and friend calls copy each returned profile into a
 * SocialV4GoogleProfile, mapping uid to userId and username to displayName, and pass the list and
 * result to the listener; the Int from SocialGoogleImpl is returned unchanged.
 */
package com.galvivo.social.provider

import com.galvivo.SocialV4
import com.galvivo.social.SocialGoogleImpl

object SocialV4ProviderGoogle : SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE) {
    override val serviceName: String
        get() = "googleplus"

    /**
     * Read from SocialGoogleImpl on every access, with no caching here.
     */
    override val playerName: String
        get() = SocialGoogleImpl.getInstance().playerName

    /**
     * A null profile list becomes an empty list, so the listener never receives null.
     */
    override fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int {
        return SocialGoogleImpl.getInstance().getMyProfile { result, profileList ->
            val list = ArrayList<SocialV4GoogleProfile>()
            profileList?.forEach { profile ->
                list.add(SocialV4GoogleProfile().also {
                    it.userId = profile.uid
                    it.displayName = profile.username
                    it.profileImageUrl = profile.profileImageUrl
                })
            }
            listener.onProfile(result, list)
        }
    }

    /**
     * Uses the same three-field mapping as getMyGoogleProfile; a null friend list also becomes an
     * empty list.
     */
    override fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int {
        return SocialGoogleImpl.getInstance().getFriends { result, profileList ->
            val list = ArrayList<SocialV4GoogleProfile>()
            profileList?.forEach { profile ->
                list.add(SocialV4GoogleProfile().also {
                    it.userId = profile.uid
                    it.displayName = profile.username
                    it.profileImageUrl = profile.profileImageUrl
                })
            }
            listener.onProfile(result, list)
        }
    }

    override fun requestSocialConnect(listener: SocialV4RequestListener): Int {
        return SocialGoogleImpl.getInstance().requestSocialConnect { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    override val isConnected: Boolean
        get() = SocialGoogleImpl.getInstance().isConnected

    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        return SocialGoogleImpl.getInstance().isAuthorized { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    /**
     * Delegated directly, with no listener and no result wrapping.
     */
    override fun disconnect() = SocialGoogleImpl.getInstance().disconnect()


}
