package com.galvivo.push.adm

import android.content.Context
import android.content.Intent
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl

/**
 * Remote push over Amazon Device Messaging: the registration id ADM issues is the device token. ADM answers through
 * [ADMReceiver] and [ADMHandler], which the manifest declares.
 */
class ADM(context: Context, type: PushImpl.RemotePushType) : BaseRemotePush(context, type) {
    /**
     * current is null while PushImpl holds no ADM, and the handler then drops ADM's answers.
     */
    companion object {
        private const val TAG = "ADM"

        /** The ADM service PushImpl holds, which hears of the ids ADM issues. */
        internal fun current(): ADM? = PushImpl.remotePushList.filterIsInstance<ADM>().firstOrNull()
    }

    /** Uses the id ADM already has; otherwise asks ADM to register, which answers in [ADMHandler.onRegistered]. */
    override fun requestToken() {
        val adm = com.amazon.device.messaging.ADM(context)
        // On a device without ADM no token is ever asked for, so isRequireSendToken stays true.
        if (!adm.isSupported) {
            LoggerImpl.i(TAG, "[requestToken] ADM is not supported on this device")
            return
        }
        val registrationId = adm.registrationId
        if (registrationId.isNullOrEmpty()) {
            adm.startRegister()
        } else {
            // An id ADM already has is stored and sent again, as if it were new.
            onNewToken(registrationId)
        }
    }
}

/** Receives ADM's intents and hands them to [ADMHandler]. */
class ADMReceiver : com.amazon.device.messaging.ADMMessageReceiver(ADMHandler::class.java)

/** ADM's answers: the registration id, and the messages the push server sends through ADM. */
class ADMHandler : com.amazon.device.messaging.ADMMessageHandlerBase("ADMHandler") {
    override fun onRegistered(registrationId: String) {
        LoggerImpl.i("ADM", "[onRegistered]")
        ADM.current()?.onNewToken(registrationId)
    }

    override fun onUnregistered(registrationId: String) {
        LoggerImpl.i("ADM", "[onUnregistered]")
        ADM.current()?.onTokenRemoved()
    }

    override fun onRegistrationError(errorId: String) {
        ADM.current()?.onTokenError(errorId)
    }

    /** A message's data: `push_id`, `title` and `msg`. */
    override fun onMessage(intent: Intent) {
        // A message without extras is dropped.
        val extras = intent.extras ?: return
        // A missing or non-numeric push_id becomes 0, so such pushes share notification id 0 and
        // replace each other.
        val pushId = extras.getString("push_id")?.toIntOrNull() ?: 0
        PushConfig.onPushReceived(
            this, PushImpl.RemotePushType.ADM.name, pushId,
            extras.getString("title") ?: "", extras.getString("msg") ?: ""
        )
    }
}
