package com.prilerex.hivecore

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

/** Starts [intent] for a result; a device with no activity for it only logs, instead of crashing the game. */
fun Activity.startActivityForResultCatching(intent: Intent, requestCode: Int) {
    try {
        // Only ActivityNotFoundException is caught. Any other exception, SecurityException
        // included, reaches the caller.
        startActivityForResult(intent, requestCode)
    } catch (e: ActivityNotFoundException) {
        Logger.w("startActivityForResult($requestCode) failed: $e")
    }
}
