// Stand-in for the LINE SDK's types (com.linecorp.linesdk; the SDK cannot be had here): the response, profile,
// credential and scope types, and the device's LINE session the login screen and the API client share. The
// device's LINE user is a name a test may change; its user id and access token are derived from that name and
// the channel id. A test may make the login screen answer another code (CANCEL, NETWORK_ERROR, ...).
package com.linecorp.linesdk

import android.net.Uri
import java.security.MessageDigest
import java.util.UUID

enum class LineApiResponseCode { SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR, SERVER_ERROR, NETWORK_ERROR, INTERNAL_ERROR }

/**
 * responseData throws IllegalStateException when there is no data, while the LINE SDK throws
 * NoSuchElementException.
 */
class LineApiResponse<R> internal constructor(val responseCode: LineApiResponseCode, private val data: R?) {
    val isSuccess: Boolean get() = responseCode == LineApiResponseCode.SUCCESS

    /** The answer's data; as in the SDK, reading it from a failed answer throws. */
    val responseData: R get() = data ?: throw IllegalStateException("response data is not available: $responseCode")
}

class Scope private constructor(val code: String) {
    companion object {
        @JvmField val PROFILE = Scope("profile")
        @JvmField val OPENID_CONNECT = Scope("openid")
    }
}

class LineAccessToken(val tokenString: String, val expiresInMillis: Long, val issuedClockMillis: Long)

class LineCredential(val accessToken: LineAccessToken, val scopes: List<Scope>)

data class LineProfile(val userId: String, val displayName: String, val pictureUrl: Uri?, val statusMessage: String?)

object LineStandIn {
    /** The LINE user logged in to the LINE app on the device (a test may change it). */
    var deviceUser: String = "line-player"

    /** The code the login screen answers (a test may set one other than SUCCESS). */
    var loginAnswer: LineApiResponseCode = LineApiResponseCode.SUCCESS

    /** Channel id to the access token of the channel's current session. */
    internal val sessions: MutableMap<String, LineCredential> = mutableMapOf()

    fun standInReset() {
        deviceUser = "line-player"
        loginAnswer = LineApiResponseCode.SUCCESS
        sessions.clear()
    }

    internal fun profileOf(channelId: String): LineProfile {
        val digest = MessageDigest.getInstance("MD5").digest("$deviceUser/$channelId".toByteArray())
        val userId = "U" + digest.joinToString("") { "%02x".format(it) }
        return LineProfile(userId, deviceUser, Uri.parse("https://profile.example.com/$userId"), null)
    }

    internal fun newSession(channelId: String, scopes: List<Scope>): LineCredential =
        LineCredential(LineAccessToken("line-${UUID.randomUUID()}", 30L * 24 * 3600 * 1000, System.currentTimeMillis()), scopes)
            .also { sessions[channelId] = it }
}
