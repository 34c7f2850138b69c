package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.push.adm.ADM
import com.galvivo.standalone.HiveLifecycle

/**
 * One remote push service (FCM or ADM): it gets the device token from its messaging SDK ([requestToken], answered
 * through [onNewToken]), registers it with the push server for the current device and player, and follows the
 * game's lifecycle.
 */
abstract class BaseRemotePush(context: Context, val type: PushImpl.RemotePushType) {
    /**
     * Falls back to the given context when it has no application context.
     */
    private val createdWith: Context = context.applicationContext ?: context

    /** The game's application context, as Configuration has it now (the one the service was made with before). */
    protected val context: Context
        get() = runCatching { Configuration.context.applicationContext }.getOrNull() ?: createdWith

    companion object {
        private const val TAG = "BaseRemotePush"

        /**
         * The service of [type], or null when its messaging SDK is not in the build. This build carries the Amazon
         * Device Messaging SDK and no Firebase messaging, so FCM is null.
         */
        fun getInstance(type: PushImpl.RemotePushType): BaseRemotePush? = when (type) {
            PushImpl.RemotePushType.ADM -> ADM(Configuration.context.applicationContext, type)
            PushImpl.RemotePushType.FCM -> null
        }
    }

    /** Where this service keeps its device token. */
    private val regIdKey: String
        get() = if (type == PushImpl.RemotePushType.ADM) PushKeys.REGID_AMAZON else PushKeys.REGID_FCM

    /** The token, device and player last registered with the server. */
    private val sentKey: String
        get() = "push.sent_token_${type.name}"

    /** Asks the messaging SDK for the device token; it answers through [onNewToken]. */
    protected abstract fun requestToken()

    /**
     * Ties the mark to the device and player, so the token counts as unsent when either changes.
     * For example, token "t", did "d" and no vid give "t|d|".
     */
    private fun sentMark(token: String): String =
        "$token|${HiveLifecycle.account.did ?: ""}|${HiveLifecycle.account.vid ?: ""}"

    /** True while the server does not have this device's token for the current device and player. */
    fun isRequireSendToken(): Boolean {
        val token = PushImpl.getRegisteredId(type)
        // An empty token never counts as sent, so registration first asks the messaging SDK for
        // one.
        return token.isEmpty() || Property.INSTANCE.getValue(sentKey) != sentMark(token)
    }

    /**
     * Sends [remotePush] (when given) as the player's agreement, then the device token with the stored agreement;
     * without a token yet, the token is asked for first and sent when it arrives.
     */
    fun registerToken(remotePush: Push.RemotePush?, logMessage: String) {
        LoggerImpl.i(TAG, "[registerToken] $type ($logMessage) remotePush : $remotePush")
        if (remotePush != null) {
            // Not awaited; its result is only logged, and the token below goes out right after.
            PushNetwork.agreement(remotePush) { success ->
                LoggerImpl.i(TAG, "[registerToken] $type agreement sent : $success")
            }
        }
        val token = PushImpl.getRegisteredId(type)
        if (token.isEmpty()) {
            // onNewToken sends the token when it arrives, so nothing more is done here.
            requestToken()
            return
        }
        sendToken(token, logMessage)
    }

    /** The messaging SDK issued [token]: it is kept and registered. */
    fun onNewToken(token: String) {
        // Stored before sending, so later registrations find the token even if this send fails.
        Property.INSTANCE.setValue(regIdKey, token)
        Property.INSTANCE.writeProperties()
        sendToken(token, "newToken")
    }

    /** The messaging SDK dropped the token: it is forgotten, so the next registration asks again. */
    fun onTokenRemoved() {
        Property.INSTANCE.removeValue(regIdKey)
        Property.INSTANCE.removeValue(sentKey)
        Property.INSTANCE.writeProperties()
    }

    /** The messaging SDK could not issue a token; the next registration asks again. */
    fun onTokenError(error: String?) {
        LoggerImpl.w(TAG, "[onTokenError] $type : $error")
    }

    private fun sendToken(token: String, logMessage: String) {
        // The mark is taken now rather than when the answer comes. If the player changes
        // meanwhile, the new player's registration stays pending.
        val mark = sentMark(token)
        PushNetwork.tokens(type, token) { success ->
            LoggerImpl.i(TAG, "[sendToken] $type ($logMessage) : $success")
            // Only a success is marked. A failure leaves isRequireSendToken true, so the next
            // login tries again.
            if (success) {
                Property.INSTANCE.setValue(sentKey, mark)
                Property.INSTANCE.writeProperties()
            }
        }
    }

    /** A player signed in: the token is registered for them. */
    open fun onLogin() {
        if (isRequireSendToken()) registerToken(null, "login")
    }

    /** The player signed out: the next player's sign-in registers the token again. */
    open fun onLogout() {
        // The token itself stays. Clearing the mark makes even the same player's next sign-in
        // register it again.
        Property.INSTANCE.removeValue(sentKey)
        Property.INSTANCE.writeProperties()
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        reportOpen(activity.intent)
    }

    open fun onNewIntent(activity: Activity, intent: Intent?) {
        reportOpen(intent)
    }

    /** A notification of this service opened the game: the server hears of it once. */
    private fun reportOpen(intent: Intent?) {
        // Only this service's notifications are reported; local pushes and other services carry a
        // different type.
        if (intent == null || intent.getStringExtra(PushConfig.EXTRA_PUSH_TYPE) != type.name) return
        val pushId = intent.getIntExtra(PushConfig.EXTRA_PUSH_ID, 0)
        // The extras are removed so the same intent, seen again by onCreate or onNewIntent, is not
        // reported twice.
        intent.removeExtra(PushConfig.EXTRA_PUSH_TYPE)
        intent.removeExtra(PushConfig.EXTRA_PUSH_ID)
        PushNetwork.opens(type, pushId) { success ->
            LoggerImpl.i(TAG, "[reportOpen] $type $pushId : $success")
        }
    }

    open fun onStart(activity: Activity) {
        PushConfig.onActivityStarted(activity)
    }

    open fun onResume(activity: Activity) {
        // Resume marks the activity started too; the set ignores a second add.
        PushConfig.onActivityStarted(activity)
    }

    /** Going to the back persists the options the legacy setters leave unwritten. */
    open fun onPause(activity: Activity) {
        Property.INSTANCE.writeProperties()
    }

    open fun onStop(activity: Activity) {
        PushConfig.onActivityStopped(activity)
    }

    /** The game's activity ends: the same as going to the back. */
    open fun onDestroy() {
        Property.INSTANCE.writeProperties()
    }
}
