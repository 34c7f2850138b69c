/*
 * Adapts the Facebook provider to the SocialV4 interface by forwarding each call to the
 * SocialFacebookImpl singleton and passing its callback results to the SocialV4 listener types.
 * Profile calls copy each returned profile into a new SocialV4FacebookProfile list, and message
 * calls rebuild the V4 message as a SocialFacebookMessage. sharePhoto is the only method with its
 * own flow. It connects first if needed and then calls itself again. It then launches a
 * HiveUiActivity whose lifecycle callbacks pick a gallery picture, decode it from Base64, show the
 * Facebook ShareDialog and route the dialog's result back through a CallbackManager. An
 * isInProgress flag lets onDestroy report a failure only when no other path has reported yet.
 */
package com.galvivo.social.provider

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.HivePicture
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * As an object this is one shared instance with no fields of its own, so all state lives in
 * SocialFacebookImpl.
 */
object SocialV4ProviderFacebook : SocialV4ProviderAdapter(SocialV4.ProviderType.FACEBOOK) {
    override val serviceName: String
        get() = "facebook"

    /**
     * A null profile list from SocialFacebookImpl becomes an empty list, so the listener always
     * receives a non-null list, even on failure.
     */
    override fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) {
        SocialFacebookImpl.getInstance().getMyProfile { result, profileList ->
            val list = ArrayList<SocialV4FacebookProfile>()
            profileList?.forEach { profile ->
                list.add(SocialV4FacebookProfile().also {
                    // Only uid, email, username and profileImageUrl are copied; any other
                    // SocialV4FacebookProfile fields keep their defaults.
                    it.uid = profile.uid
                    it.email = profile.email
                    it.username = profile.username
                    it.profileImageUrl = profile.profileImageUrl
                })
            }
            listener.onProfile(result, list)
        }
    }

    /**
     * The Int returned by SocialFacebookImpl is handed back unchanged, as in the other
     * Int-returning methods here.
     */
    override fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().requestUserTokenWithResponseCallback { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    override fun requestInvitationList(listener: SocialV4RequestListener) {
        SocialFacebookImpl.getInstance().requestInvitationList { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    /**
     * Uses the same field-by-field mapping as getMyFacebookProfile, and a null friend list
     * likewise becomes an empty list.
     */
    override fun getFacebookFriends(listener: SocialV4FacebookProfileListener) {
        SocialFacebookImpl.getInstance().getFriends { result, profileList ->
            val list = ArrayList<SocialV4FacebookProfile>()
            profileList?.forEach { profile ->
                list.add(SocialV4FacebookProfile().also {
                    it.uid = profile.uid
                    it.email = profile.email
                    it.username = profile.username
                    it.profileImageUrl = profile.profileImageUrl
                })
            }
            listener.onProfile(result, list)
        }
    }

    override fun sendMessageFacebook(
        messageContents: SocialV4FacebookMessage,
        listener: SendMessageFacebookListener
    ) {
        // Builds a new SocialFacebookMessage from the V4 message, so SocialFacebookImpl never
        // receives the caller's object.
        val message = SocialFacebook.SocialFacebookMessage().also {
            it.recipients = messageContents.recipients
            it.data = messageContents.data
            it.dialogTitle = messageContents.dialogTitle
            it.message = messageContents.message
        }
        SocialFacebookImpl.getInstance().sendMessageFacebook(message) { result ->
            listener.onSendMessage(result)
        }
    }

    override fun showInvitationDialog(
        inviteContents: SocialV4FacebookMessage,
        listener: ShowInvitationDialogListener
    ) {
        val message = SocialFacebook.SocialFacebookMessage().apply {
            recipients = inviteContents.recipients
            data = inviteContents.data
            dialogTitle = inviteContents.dialogTitle
            // this.message names the property of the new object explicitly, because the local val
            // being declared is also called message.
            this.message = inviteContents.message
        }
        // The invited-user list is passed to the listener as received, without conversion.
        SocialFacebookImpl.getInstance().showInvitationDialog(message) { result, invitedUserList ->
            listener.onShowInvitationDialog(result, invitedUserList)
        }
    }

    override fun postFacebookWithContentURL(contentURL: String, listener: PostFacebookListener) {
        SocialFacebookImpl.getInstance().postFacebook(contentURL) { result ->
            listener.onPost(result)
        }
    }

    /**
     * A null params object is passed through, and SocialFacebookImpl decides how to handle it.
     */
    override fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener) {
        SocialFacebookImpl.getInstance().queryWithParams(params) { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    override fun sendBusinessModel(listener: SocialV4RequestListener) {
        SocialFacebookImpl.getInstance().sendBusinessModel { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    override fun requestReceivedInvite(params: JSONObject?, listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().requestReceivedInvite(params) { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    override fun requestUserProfileImage(params: JSONObject?, listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().requestUserProfileImage(params) { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    override fun requestConnect(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().requestConnect { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    /**
     * Read from SocialFacebookImpl on every access, so it reflects the current session rather than
     * a cached value.
     */
    override val accessToken: String
        get() = SocialFacebookImpl.getInstance().accessToken

    override val applicationId: String
        get() = SocialFacebookImpl.getInstance().applicationId

    /**
     * Calls the static SocialFacebookImpl.isLogin rather than a method on the singleton instance.
     */
    override val isLogin: Boolean
        get() = SocialFacebookImpl.isLogin()

    override fun logout(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().logout { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    override fun sharePhoto(listener: SharePhotoListener) {
        // Sharing needs a connection. If there is none, connect first and return; on a successful
        // login with a token, sharePhoto runs again and checks the connection afresh.
        if (!SocialFacebookImpl.getInstance().isConnected) {
            LoggerImpl.i("ProviderFacebook is not connected")
            SocialFacebookImpl.getInstance().connect(object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult?) {
                    // A successful login without an access token is reported as a connect failure
                    // instead of retrying the share.
                    if (result?.accessToken != null) {
                        sharePhoto(listener)
                    } else {
                        val msg = "ProviderFacebook connect was successful, but the accessToken is null"
                        LoggerImpl.d(msg)
                        listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailConnect, msg))
                    }
                }

                override fun onCancel() {
                    LoggerImpl.d("ProviderFacebook connect is canceled")
                    listener.onShare(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelConnect))
                }

                override fun onError(error: FacebookException?) {
                    LoggerImpl.d("ProviderFacebook connect is failed. error: ${error?.message}")
                    // A connect error is reported as a failure, like the null-token case above.
                    listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailConnect, error?.message))
                }
            })
            // Returning here keeps the share UI from launching before the asynchronous connect has
            // finished.
            return
        }

        //HiveUiActivity 띄운다
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {

            // Created lazily on first use in registerCallback, so onActivityResult dispatches to
            // the same manager that holds the share callback.
            private val callbackManager: CallbackManager by lazy {
                CallbackManager.Factory.create()
            }
            // Stays true until some path has reported a result to the listener. onDestroy reports
            // a failure only while it is still true, which keeps the listener from getting two
            // results.
            private var isInProgress = true

            @SuppressLint("CheckResult")
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                // The dialog is bound to the HiveUiActivity, and every outcome below finishes that
                // activity after reporting.
                val shareDialog = ShareDialog(activity)

                shareDialog.registerCallback(
                    callbackManager,
                    object : FacebookCallback<Sharer.Result> {
                        override fun onSuccess(result: Sharer.Result) {
                            LoggerImpl.i("Success Facebook sharePhotoContent")
                            listener.onShare(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
                            activity.finish()
                        }

                        override fun onCancel() {
                            LoggerImpl.i("Cancel Facebook sharePhotoContent")
                            listener.onShare(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelSharePhoto))
                            activity.finish()
                        }

                        override fun onError(error: FacebookException?) {
                            LoggerImpl.i("Failed Facebook sharePhotoContent")
                            listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailSharePhoto, error?.message))
                            activity.finish()
                        }
                    })

                // If the installed Facebook setup cannot show photo content, the flow fails at
                // once without opening the gallery.
                if (ShareDialog.canShow(SharePhotoContent::class.java)) {
                    HivePicture.getPictureFromGallery(2048, "PNG", 100) { _, picture ->
                        // The picked image arrives Base64-encoded
                        val bitmap = picture?.let { convertStringToBitmap(it) }
                        // bitmap is null when no picture came back or when decoding failed, and
                        // both cases are reported as a share-photo failure.
                        if (bitmap != null) {
                            val content = SharePhotoContent.Builder()
                                .addPhoto(SharePhoto.Builder().setBitmap(bitmap).build())
                                .build()
                            // The dialog's outcome comes back later through onActivityResult and
                            // callbackManager, not through a return value here.
                            shareDialog.show(content)
                        } else {
                            // The flag is cleared before finishing, so the onDestroy that follows
                            // does not report a second failure.
                            isInProgress = false
                            LoggerImpl.d("Failed Facebook sharePhotoContent. Picture is not available")
                            listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailSharePhoto))
                            activity.finish()
                        }
                    }
                } else {
                    // Cleared for the same reason as in the missing-picture branch, because
                    // activity.finish triggers onDestroy.
                    isInProgress = false
                    LoggerImpl.d("Failed Facebook sharePhotoContent. ShareDialog can not show")
                    listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailSharePhoto))
                    activity.finish()
                }
            }

            // Covers the case where the host activity is destroyed before any path has reported,
            // so the listener still hears a failure.
            override fun onDestroy(activity: Activity) {
                if (isInProgress) {
                    LoggerImpl.d("ShareDialog's activity destroy")
                    listener.onShare(
                            ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.SocialResponseFailSharePhoto,
                                    "ShareDialog's activity destroy"
                            )
                    )
                }

                // The base onDestroy is called whether or not a failure was reported.
                super.onDestroy(activity)
            }

            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {
                // Calls the base onActivityResult first, then handles the share result.
                super.onActivityResult(activity, requestCode, resultCode, data)
                // The flag is cleared before dispatching, because the share callbacks call
                // activity.finish and onDestroy would otherwise report a second result.
                isInProgress = false
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
        })
    }

    /**
     * Decodes the Base64 text (NO_WRAP) into bytes and those bytes into a Bitmap. Malformed Base64
     * throws and is caught, giving null. Bytes that BitmapFactory cannot decode also give null,
     * without an exception.
     */
    internal fun convertStringToBitmap(encodedString: String): Bitmap? {
        return try {
            val encodeByte = Base64.decode(encodedString, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
        } catch (e: Exception) {
            LoggerImpl.d("Failed convertStringToBitmap(). \nerror: ${e.message}")
            null
        }
    }

    override val isConnected: Boolean
        get() = SocialFacebookImpl.getInstance().isConnected

    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().isAuthorized { result, resultString ->
            listener.onReceive(result, resultString)
        }
    }

    /**
     * Delegated directly, with no listener and no result wrapping.
     */
    override fun disconnect() = SocialFacebookImpl.getInstance().disconnect()
}
