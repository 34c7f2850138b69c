package com.galvivo

/** The Google provider's listener types: Play Games achievements and leaderboards, and the Play Games player id. */
object ProviderGoogle {
    interface GoogleAchievementsListener {
        fun onAchievementsResult(resultAPI: ResultAPI)
    }

    interface GoogleLeaderboardsListener {
        fun onLeaderboardsResult(resultAPI: ResultAPI)
    }

    interface GooglePlayerIdListener {
        /**
         * Both strings are non-null, so a failure result must still pass values for them.
         */
        fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String)
    }
}
