package com.prilerex.hivecore

import android.app.Activity
import android.content.Intent

/** Starts [intent] from this Activity; a failure (no app for it, a refused start) goes to [onError] instead of the caller. */
fun Activity.startActivityCatching(intent: Intent, onError: (Exception) -> Unit) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        onError(e)
    }
}
