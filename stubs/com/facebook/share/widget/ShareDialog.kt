// Stand-in for the Facebook SDK's share and game request dialogs (not served here). A dialog opens the Facebook
// app's screen (an activity result: 64207 share, 64208 game request); when the user confirms (RESULT_OK), what was
// shown is kept in FacebookStandIn (posts, requests) and the callback gets its result; leaving cancels. A game
// request goes to the recipients given, or, when none are given, to the friends the user picks: all of them.
package com.facebook.share.widget

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.FacebookStandIn
import com.facebook.share.Sharer
import com.facebook.share.model.GameRequestContent
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhotoContent
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each dialog holds its content in a field until the Facebook screen returns, so showing again
 * before that replaces the first content; canShow looks only at the content class, true for photo
 * and link content, where the SDK's answer also depends on what the device can present.
 */
class ShareDialog(private val activity: Activity) {
    private var pending: ShareContent? = null

    /**
     * With a manager other than CallbackManagerImpl nothing is registered, whereas the SDK throws
     * a FacebookException.
     */
    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<Sharer.Result>?) {
        (callbackManager as? CallbackManagerImpl)?.registerCallback(FacebookStandIn.REQUEST_SHARE) { resultCode, _ ->
            val content = pending
            pending = null
            when {
                content == null || resultCode != Activity.RESULT_OK -> callback?.onCancel()
                else -> {
                    val post = when (content) {
                        is SharePhotoContent -> JSONObject().put("type", "photo").put("photos",
                            JSONArray(content.photos.map { "${it.bitmap?.width}x${it.bitmap?.height}" }))
                        is ShareLinkContent -> JSONObject().put("type", "link").put("url", content.contentUrl?.toString())
                        else -> null
                    }
                    if (post == null) {
                        callback?.onError(FacebookException("Unsupported content"))
                    } else {
                        val id = UUID.randomUUID().toString()
                        FacebookStandIn.posts.add(post.put("id", id).put("user", FacebookStandIn.deviceUser))
                        callback?.onSuccess(Sharer.Result(id))
                    }
                }
            }
        }
    }

    fun show(content: ShareContent) {
        pending = content
        @Suppress("DEPRECATION")
        activity.startActivityForResult(Intent("com.facebook.SHARE"), FacebookStandIn.REQUEST_SHARE)
    }

    companion object {
        @JvmStatic
        fun canShow(contentType: Class<out ShareContent>): Boolean =
            contentType == SharePhotoContent::class.java || contentType == ShareLinkContent::class.java
    }
}

class GameRequestDialog(private val activity: Activity) {
    class Result(val requestId: String, val requestRecipients: List<String>)

    private var pending: GameRequestContent? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<Result>?) {
        (callbackManager as? CallbackManagerImpl)?.registerCallback(FacebookStandIn.REQUEST_GAME_REQUEST) { resultCode, _ ->
            val content = pending
            pending = null
            val token = AccessToken.currentAccessToken
            when {
                content == null || resultCode != Activity.RESULT_OK -> callback?.onCancel()
                token == null -> callback?.onError(FacebookException("Not logged in"))
                else -> {
                    val recipients = content.recipients?.takeIf { it.isNotEmpty() }
                        ?: FacebookStandIn.friends.map { FacebookStandIn.userId(it, FacebookSdk.applicationId) }
                    val id = UUID.randomUUID().toString()
                    FacebookStandIn.requests.add(JSONObject().put("id", id).put("from", token.userId)
                        .put("to", JSONArray(recipients)).put("message", content.message).put("data", content.data))
                    callback?.onSuccess(Result(id, recipients))
                }
            }
        }
    }

    fun show(content: GameRequestContent) {
        pending = content
        @Suppress("DEPRECATION")
        activity.startActivityForResult(Intent("com.facebook.GAME_REQUEST"), FacebookStandIn.REQUEST_GAME_REQUEST)
    }
}
