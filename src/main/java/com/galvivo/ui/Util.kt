package com.galvivo.ui

import android.app.Activity
import android.content.res.Configuration as AndroidConfiguration

/** Screen helpers for the SDK's own views. */
object Util {
    private var systemUI = 0

    /** The system UI visibility flags the SDK's full-screen views apply (hive_config's systemUI). */
    fun getSystemUI(): Int = systemUI

    fun setSystemUI(flags: Int) {
        systemUI = flags
    }

    fun isPortrait(activity: Activity): Boolean =
        activity.resources.configuration.orientation != AndroidConfiguration.ORIENTATION_LANDSCAPE
}
