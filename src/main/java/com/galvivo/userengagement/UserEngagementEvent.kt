package com.galvivo.userengagement

import android.net.Uri
import org.json.JSONObject

/**
 * The user-engagement event the game is handling (the deep link that opened it). Web pages the SDK opens are told
 * of it: its query parameters go along with the page's request.
 */
object UserEngagementEvent {
    /** The link of the event being handled, or null when there is none. */
    var eventUri: Uri? = null

    /** Adds the query parameters of the current event to [json]; keys already in [json] are kept. */
    fun appendQueryParameters(json: JSONObject) {
        val uri = eventUri?.takeIf { it.isHierarchical } ?: return
        uri.queryParameterNames.forEach { name ->
            if (!json.has(name)) json.put(name, uri.getQueryParameter(name) ?: "")
        }
    }
}
