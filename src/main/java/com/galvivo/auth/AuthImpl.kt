package com.galvivo.auth

/** The v1 sign-in module's state. */
object AuthImpl {
    /** Whether the notice popup shows after initialising; hive_config's showNotice sets it. */
    private var showsNoticePopup = true

    fun setShowsNoticePopup(shows: Boolean) {
        showsNoticePopup = shows
    }
}
