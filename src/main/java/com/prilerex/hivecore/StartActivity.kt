package com.prilerex.hivecore

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

/**
 * Starts [intent] from this context; when no application can handle it (or starting it is refused), the failure is
 * logged and handed to [onFailure] instead of being thrown.
 */
fun Context.startActivityCatching(intent: Intent, onFailure: (Exception) -> Unit) {
    try {
        // Only these two failures are caught, and any other exception still reaches the caller.
        // onFailure is never called on success.
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Logger.w("[startActivityCatching] no application for $intent: $e")
        onFailure(e)
    } catch (e: SecurityException) {
        Logger.w("[startActivityCatching] not allowed to start $intent: $e")
        onFailure(e)
    }
}

/** The same, with the context as an argument. */
@JvmName("startActivityCatchingFrom")
fun startActivityCatching(context: Context, intent: Intent, onFailure: (Exception) -> Unit) =
    context.startActivityCatching(intent, onFailure)
