/*
 * Defines the base each social provider extends, together with the listener callbacks and data
 * models its operations use. Every open member defaults to a no-op or an empty value (0, "",
 * false), so a subclass overrides only what its network supports. serviceName, disconnect,
 * isConnected and isAuthorized must always be supplied. The companion holds the registry: HIVE
 * maps to the SocialV4ProviderHive object, and the Facebook and Google slots return whatever
 * setExtSocialV4Provider last stored. getServiceName gives the name each type is known by on the
 * service side.
 */
package com.galvivo.social.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.base.DataModel
import org.json.JSONObject

/**
 * providerType is fixed at construction and is not checked against the registry slot the instance
 * is stored in.
 */
abstract class SocialV4ProviderAdapter(val providerType: SocialV4.ProviderType) {

    ///////////////////////////////////////////////////////////////////////////
    // Inner Classes
    interface SocialV4FacebookProfileListener {
        /**
         * Both profile listeners take a nullable list, so a callback can carry a failing ResultAPI
         * without any profiles.
         */
        fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4FacebookProfile>?)
    }

    interface SocialV4GoogleProfileListener {
        fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4GoogleProfile>?)
    }

    interface SendMessageFacebookListener {
        fun onSendMessage(resultAPI: ResultAPI)
    }

    interface PostFacebookListener {
        fun onPost(resultAPI: ResultAPI)
    }

    interface SharePhotoListener {
        fun onShare(result: ResultAPI)
    }

    interface ShowInvitationDialogListener {
        /**
         * The invited list is non-null, so implementations must report an empty list, not null,
         * when nobody was invited.
         */
        fun onShowInvitationDialog(resultAPI: ResultAPI, invitedUserList: List<String>)
    }

    interface ShowCommunityListener {
        fun onShowCommunity(result: ResultAPI)
    }

    interface SocialV4RequestListener {
        fun onReceive(resultAPI: ResultAPI, responseData: String?)
    }

    //페이스북 /me 정보를 담을 모델
    class SocialV4FacebookProfile : DataModel {
        /**
         * Fields default to empty strings rather than null. The no-arg constructor gives an
         * all-empty profile, and the four-argument one fills every field at once.
         */
        var uid: String = ""
        var email: String = ""
        var username: String = ""
        var profileImageUrl: String = ""
        constructor() : super()
        constructor(uid: String, email: String, username: String, profileImageUrl: String) : super() {
            this.uid = uid
            this.email = email
            this.username = username
            this.profileImageUrl = profileImageUrl
        }
    }

    //구글 /me 정보를 담을 모델
    class SocialV4GoogleProfile : DataModel {
        /**
         * Same shape as the Facebook profile, but the identifier and name fields are called userId
         * and displayName.
         */
        var userId: String = ""
        var email: String = ""
        var displayName: String = ""
        var profileImageUrl: String = ""
        constructor() : super()
        constructor(userId: String, email: String, displayName: String, profileImageUrl: String) : super() {
            this.userId = userId
            this.email = email
            this.displayName = displayName
            this.profileImageUrl = profileImageUrl
        }
    }

    class SocialV4FacebookMessage : DataModel {
        ////////////////////////////// Data Class for configure Facebook Sending Message or Invitation Dialog
        var recipients: Array<String>? = null
        var dialogTitle: String = ""
        var message: String = ""
        var data: String = ""

        constructor() : super()
        constructor(recipients: Array<String>?, dialogTitle: String, message: String, data: String) : super() {
            this.recipients = recipients
            this.dialogTitle = dialogTitle
            this.message = message
            this.data = data
        }
    }

    companion object {

        /**
         * These slots live in the companion, so they are shared process-wide. Passing null to
         * setExtSocialV4Provider empties a slot again.
         */
        private var externalSocialV4FacebookProvider: SocialV4ProviderAdapter? = null
        private var externalSocialV4GoogleProvider: SocialV4ProviderAdapter? = null


        /**
         * HIVE always resolves to the built-in provider, while FACEBOOK and GOOGLE return null
         * until an external provider is registered.
         */
        fun getInstance(providerType: SocialV4.ProviderType): SocialV4ProviderAdapter? {
            return when (providerType) {
                SocialV4.ProviderType.HIVE -> SocialV4ProviderHive

                SocialV4.ProviderType.FACEBOOK -> externalSocialV4FacebookProvider

                SocialV4.ProviderType.GOOGLE -> externalSocialV4GoogleProvider
            }
        }

        /**
         * Unlike getInstance, this returns null for HIVE, because only externally registered
         * providers come back here.
         */
        fun getExtSocialV4Provider(providerType: SocialV4.ProviderType): SocialV4ProviderAdapter? {
            when (providerType) {
                SocialV4.ProviderType.FACEBOOK -> return externalSocialV4FacebookProvider
                SocialV4.ProviderType.GOOGLE -> return externalSocialV4GoogleProvider
                else -> return null
            }
        }

        /**
         * Any other type, HIVE included, falls through and is ignored, so the built-in provider
         * cannot be replaced this way.
         */
        fun setExtSocialV4Provider(providerType: SocialV4.ProviderType, provider: SocialV4ProviderAdapter?) {
            when (providerType) {
                SocialV4.ProviderType.FACEBOOK -> externalSocialV4FacebookProvider = provider
                SocialV4.ProviderType.GOOGLE -> externalSocialV4GoogleProvider = provider
                else -> {
                }
            }
        }

        /**
         * FACEBOOK maps to "facebook" and GOOGLE to "googleplus". Any other type uses its enum
         * name, so HIVE gives "HIVE".
         */
        fun getServiceName(providerType: SocialV4.ProviderType): String{
            return when (providerType){
                SocialV4.ProviderType.FACEBOOK -> "facebook"
                SocialV4.ProviderType.GOOGLE -> "googleplus"

                else -> providerType.name
            }
        }
    }

    /**
     * The default bodies below do nothing and never invoke their listener. A caller of a provider
     * that does not override one gets no callback at all.
     */
    open fun sendMessageFacebook(messageContents: SocialV4FacebookMessage, listener: SendMessageFacebookListener) {
    }

    open fun postFacebookWithContentURL(contentURL: String, listener: PostFacebookListener) {
    }

    open fun sharePhoto(listener: SharePhotoListener) {}

    open fun showInvitationDialog(inviteContents: SocialV4FacebookMessage, listener: ShowInvitationDialogListener) {
    }

    /**
     * Int-returning operations default to 0 without touching the listener.
     */
    open fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int = 0

    open fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) {
    }

    open fun getFacebookFriends(listener: SocialV4FacebookProfileListener) {
    }

    open fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int = 0

    /**
     * The instance serviceName is separate from the companion's getServiceName, and each provider
     * supplies its own.
     */
    abstract val serviceName: String

    abstract fun disconnect()

    open fun showCommunity(listener: ShowCommunityListener) {
    }

    open fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener) {
    }

    /**
     * A provider that overrides none of these reports an empty token, player name and application
     * id, and isLogin false.
     */
    open val accessToken: String
        get() = ""

    open val playerName: String
        get() = ""



    open val isLogin: Boolean
        get() = false

    open val applicationId: String
        get() = ""

    abstract val isConnected: Boolean

    /**
     * isAuthorized is the only request-style operation every provider must implement.
     */
    abstract fun isAuthorized(listener: SocialV4RequestListener): Int


    /**
     * Like the other request methods, these return 0 and leave the listener uncalled unless
     * overridden.
     */
    open fun requestConnect(listener: SocialV4RequestListener): Int = 0

    open fun requestSocialConnect(listener: SocialV4RequestListener): Int = 0

    open fun requestUserProfileImage(params: JSONObject?, listener: SocialV4RequestListener): Int = 0

    open fun requestReceivedInvite(params: JSONObject?, listener: SocialV4RequestListener): Int = 0

    open fun requestInvitationList(listener: SocialV4RequestListener) {
    }

    open fun logout(listener: SocialV4RequestListener): Int = 0

    open fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int = 0

    /**
     * The default does nothing, and its listener is never called.
     */
    open fun sendBusinessModel(listener: SocialV4RequestListener) {
    }
}
