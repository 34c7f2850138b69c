// Stand-in for the Facebook SDK (not served here): what the stand-in's Facebook knows. The user on the device is
// a name a test may change, and its friends are names a test may give; ids derive from the names and the app id.
// Posts and game requests the app makes are kept. A test may make the login screen refuse.
package com.facebook

import java.security.MessageDigest
import org.json.JSONObject

object FacebookStandIn {
    const val REQUEST_LOGIN = 64206
    const val REQUEST_SHARE = 64207
    const val REQUEST_GAME_REQUEST = 64208

    /** The Facebook user signed in to the device's Facebook app. */
    @JvmStatic
    var deviceUser: String = "fb-player"

    /** The names of the device user's friends who use the game. */
    @JvmStatic
    val friends: MutableList<String> = mutableListOf()

    /** When set, the login screen answers this error. */
    @JvmStatic
    var refuseWith: String? = null

    /** What the app shared (ShareDialog), oldest first. */
    @JvmStatic
    val posts: MutableList<JSONObject> = mutableListOf()

    /** The game requests (invitations, messages) the app sent, oldest first. */
    @JvmStatic
    val requests: MutableList<JSONObject> = mutableListOf()

    @JvmStatic
    fun standInReset() {
        deviceUser = "fb-player"
        friends.clear()
        refuseWith = null
        posts.clear()
        requests.clear()
        AccessToken.currentAccessToken = null
    }

    /** The app-scoped id of the Facebook user [name] in the app [appId]. */
    @JvmStatic
    fun userId(name: String, appId: String): String =
        MessageDigest.getInstance("SHA-256").digest("$name/$appId".toByteArray())
            .take(7).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }.toString()
}
