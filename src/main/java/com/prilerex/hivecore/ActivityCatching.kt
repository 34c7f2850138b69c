package com.prilerex.hivecore

import android.app.Activity
import android.content.Intent

/** Starts [intent] from this activity; when no activity can take it (or starting fails) [onError] gets the reason. */
fun Activity.startActivityCatching(intent: Intent, onError: (Exception) -> Unit) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        Logger.w("startActivityCatching: $e")
        onError(e)
    }
}

/** The same, with the activity as the first argument. */
@JvmName("startActivityCatchingFrom")
fun startActivityCatching(activity: Activity, intent: Intent, onError: (Exception) -> Unit) =
    activity.startActivityCatching(intent, onError)
