// Stand-in for the Facebook SDK (not served here): Graph API requests, answered from the stand-in's Facebook
// (FacebookStandIn) for the user of the access token: "me", "me/friends", "me/apprequests", "me/ids_for_business",
// "<id>/picture". A token that is not the current one is refused as Facebook does (error 190).
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Graph requests are answered from FacebookStandIn at once, on the caller's thread, and only the
 * callback is posted to the main thread, whereas the real SDK runs the request in the background
 * and returns a task.
 */
enum class HttpMethod { GET, POST, DELETE }

class FacebookRequestError(val errorCode: Int, val errorMessage: String?) {
    override fun toString(): String = "{FacebookRequestError: errorCode: $errorCode, errorMessage: $errorMessage}"
}

class GraphResponse(val jsonObject: JSONObject?, val error: FacebookRequestError?) {
    val rawResponse: String? get() = jsonObject?.toString()
}

class GraphRequest(
    val accessToken: AccessToken?,
    val graphPath: String?,
    val parameters: Bundle? = null,
    val httpMethod: HttpMethod? = HttpMethod.GET,
    val callback: Callback? = null
) {
    fun interface Callback {
        fun onCompleted(response: GraphResponse)
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse)
    }

    fun interface GraphJSONArrayCallback {
        fun onCompleted(objects: JSONArray?, response: GraphResponse)
    }

    /** Answers on the main thread, as the SDK does. */
    fun executeAsync() {
        val response = answer()
        Handler(Looper.getMainLooper()).post { callback?.onCompleted(response) }
    }

    private fun answer(): GraphResponse {
        val token = accessToken
        if (token == null || token !== AccessToken.currentAccessToken) {
            return GraphResponse(null, FacebookRequestError(190, "Invalid OAuth access token."))
        }
        val me = FacebookStandIn.deviceUser
        val path = graphPath.orEmpty().trim('/')
        // Parameters and the HTTP method are never read here, unlike the real SDK, so "fields",
        // POST or DELETE change nothing in the answer.
        val json = when {
            path == "me" -> user(me, token.applicationId).put("email", "${me.replace(' ', '.')}@facebook.standin")
            path == "me/friends" -> data(FacebookStandIn.friends.map { user(it, token.applicationId) })
            path == "me/apprequests" -> data(FacebookStandIn.requests.filter { it.optString("from") == token.userId })
            path == "me/ids_for_business" ->
                data(listOf(JSONObject().put("id", token.userId).put("app", JSONObject().put("id", token.applicationId))))
            path.endsWith("/picture") -> JSONObject().put("data", JSONObject().put("url", pictureUrl(path.substringBefore('/'))))
            else -> return GraphResponse(null, FacebookRequestError(803, "Unknown path: $graphPath"))
        }
        return GraphResponse(json, null)
    }

    private fun user(name: String, appId: String): JSONObject {
        val id = FacebookStandIn.userId(name, appId)
        return JSONObject().put("id", id).put("name", name)
            .put("picture", JSONObject().put("data", JSONObject().put("url", pictureUrl(id))))
    }

    private fun pictureUrl(id: String) = "https://graph.facebook.com/$id/picture"

    private fun data(list: List<JSONObject>) = JSONObject().put("data", JSONArray(list))

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(accessToken, "me", null, HttpMethod.GET) { callback?.onCompleted(it.jsonObject, it) }

        @JvmStatic
        fun newMyFriendsRequest(accessToken: AccessToken?, callback: GraphJSONArrayCallback?): GraphRequest =
            GraphRequest(accessToken, "me/friends", null, HttpMethod.GET) {
                callback?.onCompleted(it.jsonObject?.optJSONArray("data"), it)
            }
    }
}
