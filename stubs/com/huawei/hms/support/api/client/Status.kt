// Stand-in for HMS Core's Status (com.huawei.hms.support.api.client.Status), which is not served here: a call's
// status code and message and, where the user must act (pay, sign in), the screen that resolves it.
package com.huawei.hms.support.api.client

import android.app.Activity
import android.content.Intent
import android.content.IntentSender

class Status(val statusCode: Int, val statusMessage: String?, private val resolution: Intent? = null) {
    val isSuccess: Boolean get() = statusCode == 0

    fun hasResolution(): Boolean = resolution != null

    /** Opens the resolving screen; its answer comes back to [activity]'s onActivityResult with [requestCode]. */
    @Throws(IntentSender.SendIntentException::class)
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        val intent = resolution ?: throw IntentSender.SendIntentException("no resolution: $this")
        activity.startActivityForResult(intent, requestCode)
    }

    override fun toString() = "Status{statusCode=$statusCode, statusMessage=$statusMessage, resolution=${resolution != null}}"
}
