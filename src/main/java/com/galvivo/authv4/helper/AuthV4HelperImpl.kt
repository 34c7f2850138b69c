package com.galvivo.authv4.helper

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.ResultAPI
import com.galvivo.ProviderGoogle
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.ConflictDialog
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderGoogle

/**
 * AuthV4.Helper's calls: the usual sequences of AuthV4Impl's calls, each answered through one Helper listener
 * with the signed-in player (or null).
 */
object AuthV4HelperImpl {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Signs the kept player in again when there is one, else signs a new guest in. */
    fun signIn(listener: AuthV4HelperListener?) {
        // Being kept for auto sign-in decides AUTO; otherwise a new guest is signed in.
        val providerType = if (AuthV4Impl.isAutoSignIn()) AuthV4.ProviderType.AUTO else AuthV4.ProviderType.GUEST
        LoggerImpl.i(AuthV4.Helper.TAG, "[AuthV4HelperImpl] signIn with $providerType")
        AuthV4Impl.signIn(providerType, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) {
                // The listener may be null. The player is passed as the sign-in gave it, not
                // re-read as signInListener does.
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
                // A failed sign-out is reported with a null player, and no sign-in is tried.
                if (result?.isSuccess != true) listener.onAuthV4Helper(result, null) else signIn(listener)
            }
        })
    }

    /** Links an IdP; the listener gets the player (with the IdP added) or, on a conflict, the other player. */
    fun connect(providerType: AuthV4.ProviderType, listener: AuthV4HelperListener) {
        AuthV4Impl.connect(providerType, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI?, conflictPlayer: AuthV4.PlayerInfo?) {
                // On success the player is read again from AuthV4Impl. On failure the listener
                // gets the callback's conflict player, which may be null.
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

    /** Opens Play Games' leaderboards screen; the listener hears when it closes. */
    fun showLeaderboard(listener: AuthV4HelperListener) {
        AuthV4ProviderGoogle.showLeaderboards(leaderboardsListener("showLeaderboard", listener))
    }

    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) {
        // With no listener, the provider gets null and the call's result is only whatever the
        // provider does with it.
        AuthV4ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, listener?.let { leaderboardsListener("leaderboardsSubmitScore", it) })
    }

    /** Opens Play Games' achievements screen; the listener hears when it closes. */
    fun showAchievements(listener: AuthV4HelperListener) {
        AuthV4ProviderGoogle.showAchievements(achievementsListener("showAchievements", listener))
    }

    fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
        AuthV4ProviderGoogle.achievementsReveal(achievementId, listener?.let { achievementsListener("achievementsReveal", it) })
    }

    fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
        AuthV4ProviderGoogle.achievementsUnlock(achievementId, listener?.let { achievementsListener("achievementsUnlock", it) })
    }

    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) {
        AuthV4ProviderGoogle.achievementsIncrement(incrementalAchievementId, value, listener?.let { achievementsListener("achievementsIncrement", it) })
    }

    private fun achievementsListener(api: String, listener: AuthV4HelperListener) = object : ProviderGoogle.GoogleAchievementsListener {
        override fun onAchievementsResult(resultAPI: ResultAPI) {
            LoggerImpl.i(AuthV4.Helper.TAG, "[AuthV4HelperImpl] $api: $resultAPI")
            listener.onAuthV4Helper(resultAPI, AuthV4Impl.getPlayerInfo())
        }
    }

    private fun leaderboardsListener(api: String, listener: AuthV4HelperListener) = object : ProviderGoogle.GoogleLeaderboardsListener {
        override fun onLeaderboardsResult(resultAPI: ResultAPI) {
            LoggerImpl.i(AuthV4.Helper.TAG, "[AuthV4HelperImpl] $api: $resultAPI")
            listener.onAuthV4Helper(resultAPI, AuthV4Impl.getPlayerInfo())
        }
    }

    /** Shows the last connect's conflict (both players, by id) and settles it with the player picked. */
    fun showConflict(listener: AuthV4HelperListener) {
        // Only ids go to the selection, each as {"player_id": id}; a missing player or conflict
        // passes null.
        val current = AuthV4Impl.getPlayerInfo()?.playerId
        val other = AuthV4Impl.conflictPlayer?.playerId
        AuthV4Impl.showConflictSelection(current?.let { mapOf("player_id" to it) }, other?.let { mapOf("player_id" to it) },
            signInListener(listener))
    }

    /**
     * Shows the other player of the last connect's conflict with the game's data for it: switching signs that
     * player in, keeping leaves the conflict (resolveConflict).
     */
    fun showConflict(conflictData: AuthV4.Helper.ConflictSingleViewInfo, listener: AuthV4HelperListener) {
        val other = AuthV4Impl.conflictPlayer
        // The data must be for the current conflict player; otherwise the call is refused with
        // INVALID_PARAM.
        if (other == null || other.playerId != conflictData.playerId) {
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidParam,
                "player ${conflictData.playerId} is not the conflict player ${other?.playerId}")
            // Posted so the refusal reaches the listener asynchronously, like the dialog path
            // below.
            mainHandler.post { listener.onAuthV4Helper(result, AuthV4Impl.getPlayerInfo()) }
            return
        }
        // AlertDialog must be built and shown on the main thread.
        mainHandler.post {
            ConflictDialog.showSingle(other.playerId, conflictData.getPlayerData(),
                onSwitch = { AuthV4Impl.selectConflict(other.playerId, signInListener(listener)) },
                onKeep = { resolveConflict(listener) })
        }
    }

    /**
     * Brings the player in line with the device's account of [providerType]: nothing to do when the player is
     * linked to it; otherwise the account is connected, and a conflict is shown to be settled.
     */
    fun syncAccount(providerType: AuthV4.ProviderType, listener: AuthV4HelperListener) {
        AuthV4Impl.checkProvider(providerType, object : AuthV4.AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?) {
                val player = AuthV4Impl.getPlayerInfo()
                // The IdP account the player is linked to for this type; null when the player or
                // that link is missing.
                val linked = player?.providerInfoData?.get(providerType)?.providerUserId
                when {
                    // A failed check, or no account on the device, reports the current player
                    // unchanged.
                    !result.isSuccess || providerInfo == null -> listener.onAuthV4Helper(result, player)
                    // The device's account is already the linked one, so nothing is connected.
                    linked == providerInfo.providerUserId -> listener.onAuthV4Helper(ResultAPI(), player)
                    else -> AuthV4Impl.connect(providerType, object : AuthV4.AuthV4ConnectListener {
                        override fun onAuthV4Connect(result: ResultAPI?, conflictPlayer: AuthV4.PlayerInfo?) {
                            // A conflict is not reported here: the selection dialog is shown and
                            // its pick answers the listener.
                            if (result?.code == ResultAPI.Code.AuthV4ConflictPlayer) showConflict(listener)
                            else listener.onAuthV4Helper(result, AuthV4Impl.getPlayerInfo())
                        }
                    })
                }
            }
        })
    }

    private fun signInListener(listener: AuthV4HelperListener) = object : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) {
            // The callback's player is ignored; the listener always gets AuthV4Impl's current
            // player.
            listener.onAuthV4Helper(result, AuthV4Impl.getPlayerInfo())
        }
    }
}
