package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.LoginCenterSelectDialog

/**
 * The v1 sign-in module's public types and calls: its maintenance notice with its buttons and actions, the v1 account
 * and the login center.
 */
object Auth {
    const val TAG = "Auth"

    /** The v1 account: the hub uid, the device id and the session of the hub login. */
    class Account(private val uid: String?, private val did: String?, private val sessionKey: String?) {
        /**
         * Getters over private fields, so a caller cannot change the account it reads.
         */
        fun getUid(): String? = uid
        fun getDid(): String? = did
        fun getSessionKey(): String? = sessionKey
    }

    /** The account of the last hub login (its uid is null before one). */
    fun getAccount(): Account = AuthImpl.account

    /** Opens the v1 login center over the game's activity; the listener gets the vid it returns, or null when it is closed. */
    fun showLoginCenter(listener: LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener?) =
        AuthImpl.showLoginCenter(HiveActivity.recentActivity, listener)

    /** Opens the v1 login center asking it to answer on the game's own [scheme]://[host]; the listener gets that URL. */
    fun showLoginCenter(scheme: String, host: String, listener: LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener?) =
        AuthImpl.showLoginCenter(HiveActivity.recentActivity, scheme, host, listener)

    /**
     * What a maintenance notice's button does. The values rank the outcomes where a cancelled notice picks the
     * strongest of its buttons: a plain close (DONE) is the mildest, ending the game (EXIT) stronger, and opening
     * the notice's page (OPEN_URL, which then ends the game too) the strongest.
     */
    enum class AuthMaintenanceActionType(val value: Int) {
        // UNDEFINED and TIMEOVER sit below DONE, so in that ranking an unset or timed-out action
        // loses to any button's action.
        UNDEFINED(-1),
        TIMEOVER(0),
        DONE(1),
        EXIT(2),
        OPEN_URL(3);
    }

    /** A maintenance notice: its texts, its button and action, a countdown (seconds) and optional extra buttons. */
    open class AuthMaintenanceInfo(
        var title: String,
        var message: String,
        var button: String,
        var action: AuthMaintenanceActionType?,
        var url: String?,
        var remainingTime: Int,
    ) : DataModel() {
        /** A customer-centre button and its page; when both are set they replace [exButtons]. */
        var customerButton: String = ""
        /**
         * Empty by default, meaning unset; only when both customer fields are filled do they take
         * the place of the extra buttons.
         */
        var customerLink: String = ""
        /**
         * Null when the notice has no extra buttons.
         */
        var exButtons: List<AuthMaintenanceExtraButton>? = null
    }

    /** One of a notice's extra buttons. */
    class AuthMaintenanceExtraButton(var action: AuthMaintenanceActionType?, var url: String?, var button: String)
}
