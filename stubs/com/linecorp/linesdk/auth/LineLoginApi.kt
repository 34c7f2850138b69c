// Stand-in for the LINE SDK's login (com.linecorp.linesdk.auth): the login intent names the channel and scopes;
// the login screen's answer (that intent back, or null when the user leaves) opens a session for the device's
// LINE user, or carries the code a test set.
package com.linecorp.linesdk.auth

import android.content.Context
import android.content.Intent
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.LineStandIn
import com.linecorp.linesdk.Scope

class LineAuthenticationParams private constructor(val scopes: List<Scope>, val botPrompt: BotPrompt?) {
    enum class BotPrompt { normal, aggressive }

    class Builder {
        private var scopes: List<Scope> = emptyList()
        private var botPrompt: BotPrompt? = null

        fun scopes(scopes: List<Scope>) = apply { this.scopes = scopes }
        fun botPrompt(botPrompt: BotPrompt) = apply { this.botPrompt = botPrompt }
        fun build() = LineAuthenticationParams(scopes, botPrompt)
    }
}

class LineLoginResult internal constructor(
    val responseCode: LineApiResponseCode,
    val lineProfile: LineProfile?,
    val lineCredential: LineCredential?,
)

object LineLoginApi {
    private const val ACTION_LOGIN = "com.linecorp.linesdk.LOGIN"
    private const val EXTRA_CHANNEL_ID = "channelId"
    private const val EXTRA_SCOPES = "scopes"

    /**
     * The context is ignored and the bot prompt is dropped here; the LINE SDK builds an intent for
     * its own login screen.
     */
    @JvmStatic
    fun getLoginIntent(context: Context, channelId: String, params: LineAuthenticationParams): Intent =
        Intent(ACTION_LOGIN).putExtra(EXTRA_CHANNEL_ID, channelId).putExtra(EXTRA_SCOPES, params.scopes.map { it.code }.toTypedArray())

    @JvmStatic
    fun getLoginResultFromIntent(intent: Intent?): LineLoginResult {
        // A null intent gives CANCEL in this stub, unlike the LINE SDK, which answers
        // INTERNAL_ERROR.
        val channelId = intent?.takeIf { it.action == ACTION_LOGIN }?.getStringExtra(EXTRA_CHANNEL_ID)
            ?: return LineLoginResult(LineApiResponseCode.CANCEL, null, null)
        if (LineStandIn.loginAnswer != LineApiResponseCode.SUCCESS) return LineLoginResult(LineStandIn.loginAnswer, null, null)
        val scopes = intent.getStringArrayExtra(EXTRA_SCOPES).orEmpty().mapNotNull { code ->
            listOf(Scope.PROFILE, Scope.OPENID_CONNECT).firstOrNull { it.code == code }
        }
        return LineLoginResult(LineApiResponseCode.SUCCESS, LineStandIn.profileOf(channelId), LineStandIn.newSession(channelId, scopes))
    }
}
