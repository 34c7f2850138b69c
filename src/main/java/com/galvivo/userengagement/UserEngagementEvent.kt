package com.galvivo.userengagement

import com.galvivo.HiveActivity
import org.json.JSONObject

/**
 * User engagement: a game opened through an engagement link (its launching Intent's data) carries the link's query
 * parameters on to the SDK's web pages.
 */
object UserEngagementEvent {
    /** Adds the query parameters of the link the game's Activity was opened with to [json], keeping the fields it has. */
    fun appendQueryParameters(json: JSONObject) {
        // Any failure reading the launching link means nothing is added.
        val link = runCatching { HiveActivity.recentActivity.intent?.data }.getOrNull() ?: return
        // Opaque URIs such as "mailto:" throw on queryParameterNames, so they are skipped.
        if (!link.isHierarchical) return
        for (name in link.queryParameterNames) {
            // Fields already in json win. A parameter with no value is put as "".
            if (!json.has(name)) json.put(name, link.getQueryParameter(name) ?: "")
        }
    }
}
