// Stand-in for Play Games services' v1 clients (com.google.android.gms.games; Google's Maven is not reachable).
// The signed-in account's player id is derived from its account id; achievements and leaderboard scores are kept
// per player in memory. An incremental achievement has the number of steps a test gives it in `incrementalSteps`;
// any other id is a standard achievement. A test may make the calls fail with a status code.
package com.google.android.gms.games

import android.content.Context
import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.leaderboard.ScoreSubmissionData
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GamesActivityResultCodes {
    const val RESULT_RECONNECT_REQUIRED = 10001
    const val RESULT_SIGN_IN_FAILED = 10002
}

object GamesStatusCodes {
    const val STATUS_ACHIEVEMENT_UNKNOWN = 3001
    const val STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002
}

object Games {
    /** One achievement of one player. */
    class Achievement(var revealed: Boolean = false, var unlocked: Boolean = false, var steps: Int = 0)

    /** Achievement id to the steps that unlock it (stand-in state; a test may add). */
    val incrementalSteps: MutableMap<String, Int> = mutableMapOf()

    /** Player id to its achievements and to its best score per leaderboard. */
    val achievements: MutableMap<String, MutableMap<String, Achievement>> = mutableMapOf()
    val scores: MutableMap<String, MutableMap<String, Long>> = mutableMapOf()

    /** When set, the clients' calls fail with this status code (stand-in state; a test may set it). */
    var refuseWith: Int? = null

    const val ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS"
    const val ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS"

    fun standInReset() {
        incrementalSteps.clear()
        achievements.clear()
        scores.clear()
        refuseWith = null
    }

    internal fun playerIdOf(account: GoogleSignInAccount) = "g${account.id}"

    internal fun <T> answer(block: () -> T): Task<T> =
        refuseWith?.let { Tasks.forException<T>(ApiException(it)) } ?: try {
            Tasks.forResult(block())
        } catch (e: ApiException) {
            Tasks.forException(e)
        }

    @JvmStatic
    fun getAchievementsClient(context: Context, account: GoogleSignInAccount) = AchievementsClient(playerIdOf(account))

    @JvmStatic
    fun getLeaderboardsClient(context: Context, account: GoogleSignInAccount) = LeaderboardsClient(playerIdOf(account))

    @JvmStatic
    fun getGamesClient(context: Context, account: GoogleSignInAccount) = GamesClient()

    @JvmStatic
    fun getPlayersClient(context: Context, account: GoogleSignInAccount) = PlayersClient(playerIdOf(account))
}

class GamesClient internal constructor() {
    var viewForPopups: View? = null
        private set

    fun setViewForPopups(view: View?): Task<Void?> {
        viewForPopups = view
        return Tasks.forResult(null)
    }
}

class PlayersClient internal constructor(private val playerId: String) {
    val currentPlayerId: Task<String> get() = Games.answer { playerId }
}

class AchievementsClient internal constructor(private val playerId: String) {
    /**
     * Any id is taken as an achievement, so no call here fails with STATUS_ACHIEVEMENT_UNKNOWN, as
     * Play Games does for an id the game does not define.
     */
    private fun of(id: String) = Games.achievements.getOrPut(playerId) { mutableMapOf() }.getOrPut(id) { Games.Achievement() }

    fun reveal(id: String) { revealImmediate(id) }

    fun revealImmediate(id: String): Task<Void?> = Games.answer { of(id).revealed = true; null }

    fun unlock(id: String) { unlockImmediate(id) }

    fun unlockImmediate(id: String): Task<Void?> = Games.answer { of(id).apply { revealed = true; unlocked = true }; null }

    fun increment(id: String, numSteps: Int) { incrementImmediate(id, numSteps) }

    /** Adds steps; the answer tells whether the achievement is now unlocked. */
    fun incrementImmediate(id: String, numSteps: Int): Task<Boolean> = Games.answer {
        val total = Games.incrementalSteps[id] ?: throw ApiException(GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL)
        of(id).run {
            steps = minOf(total, steps + numSteps)
            if (steps >= total) { unlocked = true; revealed = true }
            unlocked
        }
    }

    /** The achievements screen's intent. */
    val achievementsIntent: Task<Intent>
        get() = Games.answer { Intent(Games.ACTION_SHOW_ACHIEVEMENTS).putExtra("playerId", playerId) }
}

class LeaderboardsClient internal constructor(private val playerId: String) {
    fun submitScore(leaderboardId: String, score: Long) { submitScoreImmediate(leaderboardId, score) }

    fun submitScoreImmediate(leaderboardId: String, score: Long): Task<ScoreSubmissionData> = Games.answer {
        val best = Games.scores.getOrPut(playerId) { mutableMapOf() }
        // A higher score always counts as better here, where a Play Games leaderboard may rank
        // lower scores first.
        val isNewBest = score > (best[leaderboardId] ?: Long.MIN_VALUE)
        if (isNewBest) best[leaderboardId] = score
        ScoreSubmissionData(leaderboardId, playerId, score, isNewBest)
    }

    /** The screen of all leaderboards. */
    val allLeaderboardsIntent: Task<Intent>
        get() = Games.answer { Intent(Games.ACTION_SHOW_LEADERBOARDS).putExtra("playerId", playerId) }
}
