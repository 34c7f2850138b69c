package com.galvivo.authv4.helper

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl

/**
 * AuthV4.Helper's calls: the usual sequences of AuthV4Impl's calls, each answered through one Helper listener
 * with the signed-in player (or null).
 */
object AuthV4HelperImpl {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Signs the kept player in again when there is one, else signs a new guest in. */
    fun signIn(listener: AuthV4HelperListener?) {
        val providerType = if (AuthV4Impl.isAutoSignIn()) AuthV4.ProviderType.AUTO else AuthV4.ProviderType.GUEST
        LoggerImpl.i(AuthV4.Helper.TAG, "[AuthV4HelperImpl] signIn with $providerType")
        AuthV4Impl.signIn(providerType, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) {
                listener?.onAuthV4Helper(result, playerInfo)
            }
        })
    }

    fun signOut(listener: AuthV4HelperListener) {
        AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI?) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /** Signs the player out and signs in again ([signIn]: a new guest, as nothing is kept after the sign-out). */
    fun switchAccount(listener: AuthV4HelperListener) {
        AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI?) {
                if (result?.isSuccess != true) listener.onAuthV4Helper(result, null) else signIn(listener)
            }
        })
    }

    /** Links an IdP; the listener gets the player (with the IdP added) or, on a conflict, the other player. */
    fun connect(providerType: AuthV4.ProviderType, listener: AuthV4HelperListener) {
        AuthV4Impl.connect(providerType, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI?, conflictPlayer: AuthV4.PlayerInfo?) {
                listener.onAuthV4Helper(result, if (result?.isSuccess == true) AuthV4Impl.getPlayerInfo() else conflictPlayer)
            }
        })
    }

    fun disconnect(providerType: AuthV4.ProviderType, listener: AuthV4HelperListener) {
        AuthV4Impl.disconnect(providerType, object : AuthV4.AuthV4DisconnectListener {
            override fun onAuthV4Disconnect(result: ResultAPI?) {
                listener.onAuthV4Helper(result, AuthV4Impl.getPlayerInfo())
            }
        })
    }

    fun resolveConflict(listener: AuthV4HelperListener) {
        AuthV4Impl.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {
            override fun onAuthV4ResolveConflict(result: ResultAPI?) {
                listener.onAuthV4Helper(result, AuthV4Impl.getPlayerInfo())
            }
        })
    }

    /** The IdPs the game offers. */
    fun getIdpList(): ArrayList<AuthV4.ProviderType> = ArrayList(AuthV4Impl.getIdpList())

    // Google Play Games and the conflict screens come with the providers: not supported until then.
    fun showLeaderboard(listener: AuthV4HelperListener) = notSupported("showLeaderboard", listener)

    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) =
        notSupported("leaderboardsSubmitScore", listener)

    fun showAchievements(listener: AuthV4HelperListener) = notSupported("showAchievements", listener)

    fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) = notSupported("achievementsReveal", listener)

    fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) = notSupported("achievementsUnlock", listener)

    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) =
        notSupported("achievementsIncrement", listener)

    fun showConflict(listener: AuthV4HelperListener) = notSupported("showConflict", listener)

    fun showConflict(conflictData: AuthV4.Helper.ConflictSingleViewInfo, listener: AuthV4HelperListener) =
        notSupported("showConflict", listener)

    fun syncAccount(providerType: AuthV4.ProviderType, listener: AuthV4HelperListener) = notSupported("syncAccount", listener)

    private fun notSupported(api: String, listener: AuthV4HelperListener?) {
        val result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedAPI, "$api is not supported")
        LoggerImpl.w(AuthV4.Helper.TAG, "[AuthV4HelperImpl] $result")
        mainHandler.post { listener?.onAuthV4Helper(result, AuthV4Impl.getPlayerInfo()) }
    }
}
