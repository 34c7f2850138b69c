// Stand-in for Amazon Device Messaging (com.amazon.device.messaging), which is not served here: the device's ADM
// service issues a registration id on startRegister, keeps it, and answers through the app's ADMMessageReceiver
// with the REGISTRATION broadcast, as ADM does. The receiver hands each intent straight to a handler instance
// (ADM starts the handler as a service).
package com.amazon.device.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.UUID

class ADM(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val store get() = appContext.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE)

    /** The stand-in device offers ADM. */
    val isSupported: Boolean get() = true

    /** The id issued to this app, or null before registration. */
    val registrationId: String? get() = store.getString("registration_id", null)

    /** Issues an id to this app and tells it through the REGISTRATION broadcast. */
    fun startRegister() {
        val id = registrationId ?: "amzn1.adm-registration.v3.${UUID.randomUUID()}".also {
            store.edit().putString("registration_id", it).apply()
        }
        appContext.sendBroadcast(
            Intent(ADMConstants.ACTION_REGISTRATION).setPackage(appContext.packageName)
                .putExtra(ADMConstants.EXTRA_REGISTRATION_ID, id)
        )
    }
}

object ADMConstants {
    const val ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION"
    const val ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE"
    const val EXTRA_REGISTRATION_ID = "registration_id"
    const val EXTRA_UNREGISTERED = "unregistered"
    const val EXTRA_ERROR = "error"
}

/** The app's handler of ADM's answers. */
abstract class ADMMessageHandlerBase(val name: String) : ContextWrapper(null) {
    internal fun attach(context: Context) = attachBaseContext(context)

    abstract fun onMessage(intent: Intent)
    abstract fun onRegistrationError(errorId: String)
    abstract fun onRegistered(registrationId: String)
    abstract fun onUnregistered(registrationId: String)
}

/** The app's receiver of ADM's broadcasts: registration answers and messages go to [handler]. */
abstract class ADMMessageReceiver(private val handler: Class<out ADMMessageHandlerBase>) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The handler's callbacks run here on the receiver's thread, the main thread. The real
        // ADMMessageHandlerBase is an IntentService and runs them on its worker thread.
        val target = handler.getDeclaredConstructor().newInstance().apply { attach(context) }
        when (intent.action) {
            ADMConstants.ACTION_REGISTRATION -> {
                val error = intent.getStringExtra(ADMConstants.EXTRA_ERROR)
                val unregistered = intent.getStringExtra(ADMConstants.EXTRA_UNREGISTERED)
                when {
                    error != null -> target.onRegistrationError(error)
                    unregistered != null -> target.onUnregistered(unregistered)
                    else -> intent.getStringExtra(ADMConstants.EXTRA_REGISTRATION_ID)?.let { target.onRegistered(it) }
                }
            }
            ADMConstants.ACTION_RECEIVE -> target.onMessage(intent)
        }
    }
}
