package com.galvivo.auth

import com.galvivo.standalone.HiveLifecycle

/** The v1 sign-in module's state. */
object AuthImpl {
    /** Whether the v1 module has initialised (HiveLifecycle records it). */
    fun isInitialize(): Boolean = HiveLifecycle.isInitializeSdkV1

    /** Whether the notice popup shows after initialising; hive_config's showNotice sets it. */
    private var showsNoticePopup = true

    fun setShowsNoticePopup(shows: Boolean) {
        showsNoticePopup = shows
    }
}
