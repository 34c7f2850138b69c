package com.galvivo.auth

import android.app.Activity
import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** The v1 sign-in module's state. */
object AuthImpl {
    /** Whether the v1 module has initialised (HiveLifecycle records it). */
    fun isInitialize(): Boolean = HiveLifecycle.isInitializeSdkV1

    /**
     * The rename keeps this getter from clashing with isInitialize() on the JVM.
     */
    @get:JvmName("isInitializeProperty")
    val isInitialize: Boolean get() = HiveLifecycle.isInitializeSdkV1

    /** Whether the notice popup shows after initialising; hive_config's showNotice sets it. */
    private var showsNoticePopup = true

    fun setShowsNoticePopup(shows: Boolean) {
        showsNoticePopup = shows
    }

    /** A v1 maintenance notice as a dialog shows it: the notice, its HTML message and the kind of dialog. */
    class AuthMaintenanceInfoInternal(
        info: Auth.AuthMaintenanceInfo,
        var htmlMessage: String?,
        var dialogType: AuthMaintenanceDialogType,
    ) : Auth.AuthMaintenanceInfo(info.title, info.message, info.button, info.action, info.url, info.remainingTime) {
        /**
         * These fields are not in the parent constructor, so they are copied here to keep the
         * customer button, link and extra buttons.
         */
        init {
            customerButton = info.customerButton
            customerLink = info.customerLink
            exButtons = info.exButtons
        }

        enum class AuthMaintenanceDialogType { MAINTENANCE, BLACKLIST }
    }

    /** The login center's page keys: the device, and the scheme the page returns its answer on. */
    private const val KEY_DID = "did"
    private const val KEY_RETURN_SCHEME = "return_scheme"
    /**
     * The return scheme and host are sent only together, and only when both are given.
     */
    private const val KEY_RETURN_HOST = "return_host"

    /**
     * Shows the login center's page (UrlManager.LoginCenter.login, posted with the device's did); the listener gets
     * the vid the page returns on `c2s://logincenter?vid=`, or null when the player closes the page.
     */
    internal fun showLoginCenter(activity: Activity, listener: LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener?) {
        // Without a scheme and host the return keys are left out of the post data.
        LoginCenterSelectDialog(activity, UrlManager.LoginCenter.login, loginCenterPostData(null, null).toString(), listener).show()
    }

    /**
     * Shows the login center's page asking it to answer on the game's own [scheme]://[host]; the listener gets the
     * whole URL the page opens there (or the vid of a `c2s://logincenter` answer), or null when the page is closed.
     */
    internal fun showLoginCenter(activity: Activity, scheme: String, host: String, listener: LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener?) {
        LoginCenterSelectDialog(activity, UrlManager.LoginCenter.login, loginCenterPostData(scheme, host).toString(), scheme, host, listener).show()
    }

    private fun loginCenterPostData(scheme: String?, host: String?) = JSONObject().apply {
        // The did falls back from the account to the stored DID and then to an empty string, so
        // the key is always there.
        put(KEY_DID, HiveLifecycle.account.did ?: Property.INSTANCE.getValue(AuthKeys.DID) ?: "")
        // One of the two alone sends neither.
        if (scheme != null && host != null) {
            put(KEY_RETURN_SCHEME, scheme)
            put(KEY_RETURN_HOST, host)
        }
    }

    /** The uid the social site's login (c2shub://login) gave; it becomes the v1 account's uid. */
    fun setPeppermintCurrentUid(uid: String) {
        // Only the SDK's account changes here; AuthImpl.account keeps its last value.
        HiveLifecycle.account.uid = uid
    }

    /** The session of that login; it becomes the v1 account's session. */
    fun setPeppermintCurrentSession(session: String) {
        HiveLifecycle.account.uidSession = session
    }

    /** Whether the social page's logo may open the player's profile: only with a uid and its session. */
    fun shouldLoadUrlWithHiveLogo(): Boolean =
        !HiveLifecycle.account.uid.isNullOrBlank() && !HiveLifecycle.account.uidSession.isNullOrBlank()

    /** The account of the last hub (v1) login; onC2SModuleLogin sets it. */
    var account: Auth.Account = Auth.Account(null, null, null)
        /**
         * Only onC2SModuleLogin and memoryReset change the account.
         */
        private set

    /**
     * The hub page logged [uid] in on device [did] with [session]: that becomes the v1 account, and the SDK's account
     * takes the uid and session. Answers whether the login was taken (a uid and a session were given).
     */
    fun onC2SModuleLogin(uid: String, did: String?, session: String): Boolean {
        // A blank uid or session leaves every account untouched; did may be null.
        if (uid.isBlank() || session.isBlank()) return false
        // The did is kept only in AuthImpl.account; the SDK's account takes just the uid and
        // session.
        account = Auth.Account(uid, did, session)
        HiveLifecycle.account.uid = uid
        HiveLifecycle.account.uidSession = session
        // The uid is logged, but the session is not.
        LoggerImpl.i(Auth.TAG, "[AuthImpl] c2s login: uid=$uid")
        return true
    }

    /** Forgets what this run holds (the v1 account's uid and session, the start), so the game starts over. */
    fun memoryReset() {
        // Only the uid and session are cleared; the account's vid and did stay.
        HiveLifecycle.account.uid = null
        HiveLifecycle.account.uidSession = null
        // After this, isInitialize reads false until the v1 module is initialised again.
        HiveLifecycle.isInitializeSdkV1 = false
        account = Auth.Account(null, null, null)
        LoggerImpl.i(Auth.TAG, "[AuthImpl] memoryReset")
    }
}
