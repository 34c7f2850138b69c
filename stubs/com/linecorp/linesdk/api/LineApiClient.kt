// Stand-in for the LINE SDK's API client (com.linecorp.linesdk.api): it checks, reads and ends the channel's
// session that the login screen stand-in opened.
package com.linecorp.linesdk.api

import android.content.Context
import com.linecorp.linesdk.LineApiResponse
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.LineStandIn

interface LineApiClient {
    fun verifyToken(): LineApiResponse<LineCredential>
    fun getProfile(): LineApiResponse<LineProfile>
    fun logout(): LineApiResponse<*>
}

/**
 * The context is ignored and sessions live only in memory here, unlike the LINE SDK, which keeps
 * the channel's access token in the app's storage through it.
 */
class LineApiClientBuilder(context: Context, private val channelId: String) {
    fun build(): LineApiClient = object : LineApiClient {
        override fun verifyToken(): LineApiResponse<LineCredential> {
            val session = LineStandIn.sessions[channelId]
            return LineApiResponse(if (session != null) LineApiResponseCode.SUCCESS else LineApiResponseCode.INTERNAL_ERROR, session)
        }

        override fun getProfile(): LineApiResponse<LineProfile> =
            if (LineStandIn.sessions[channelId] == null) LineApiResponse(LineApiResponseCode.INTERNAL_ERROR, null)
            else LineApiResponse(LineApiResponseCode.SUCCESS, LineStandIn.profileOf(channelId))

        override fun logout(): LineApiResponse<*> {
            val session = LineStandIn.sessions.remove(channelId)
            return LineApiResponse(if (session != null) LineApiResponseCode.SUCCESS else LineApiResponseCode.INTERNAL_ERROR, Unit)
        }
    }
}
