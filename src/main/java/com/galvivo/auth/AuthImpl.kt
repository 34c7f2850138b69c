package com.galvivo.auth

import com.galvivo.Auth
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

    /** The account of the last hub (v1) login; onC2SModuleLogin sets it. */
    var account: Auth.Account = Auth.Account(null, null, null)
        private set

    /** Whether the hub dialog's logo opens the player's profile page: while a hub login is stored. */
    fun shouldLoadUrlWithHiveLogo(): Boolean = !account.getUid().isNullOrBlank() && !peppermintSession.isNullOrBlank()

    /** The uid and session of the hub login that the hub's own calls (peppermint) go with. */
    private var peppermintUid: String? = null
    private var peppermintSession: String? = null

    fun setPeppermintCurrentUid(uid: String) {
        peppermintUid = uid
    }

    fun setPeppermintCurrentSession(session: String) {
        peppermintSession = session
    }

    /**
     * The hub page logged [uid] in on device [did] with [session]: that becomes the v1 account, and the SDK's account
     * takes the uid and session. Answers whether the login was taken (a uid and a session were given).
     */
    fun onC2SModuleLogin(uid: String, did: String?, session: String): Boolean {
        if (uid.isBlank() || session.isBlank()) return false
        account = Auth.Account(uid, did, session)
        HiveLifecycle.account.uid = uid
        HiveLifecycle.account.uidSession = session
        return true
    }
}
