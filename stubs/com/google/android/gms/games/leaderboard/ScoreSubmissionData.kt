// Stand-in for Play Games services' score submission answer (Google's Maven is not reachable).
package com.google.android.gms.games.leaderboard

class ScoreSubmissionData(val leaderboardId: String, val playerId: String, val rawScore: Long, val newBest: Boolean) {
    override fun toString() = "ScoreSubmissionData(leaderboardId=$leaderboardId, playerId=$playerId, rawScore=$rawScore, newBest=$newBest)"
}
