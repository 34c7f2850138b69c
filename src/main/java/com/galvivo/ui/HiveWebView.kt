package com.galvivo.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.prilerex.hivecore.putCI
import org.json.JSONException
import org.json.JSONObject

/** The WebView of the SDK's web screens. */
class HiveWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Loads [url] by POST. A JSON-object body gets the SDK's common envelope (app id, server, OS, game language, SDK
     * version) added first, as the server requests do; any other body (a form) is sent as it is.
     */
    fun postUrlCI(url: String, postData: ByteArray) {
        val body = try {
            // A body that is not a JSON object makes the constructor throw, so it is sent
            // unchanged.
            JSONObject(String(postData, Charsets.UTF_8)).putCI().toString().toByteArray(Charsets.UTF_8)
        } catch (e: JSONException) {
            postData
        }
        postedUrl = url
        // This is the body actually sent, with the envelope added, not the caller's original
        // bytes.
        postedData = body
        postUrl(url, body)
    }

    /** The url last posted through [postUrlCI], and the body sent with it. */
    var postedUrl: String? = null
        private set
    var postedData: ByteArray? = null
        private set
}
