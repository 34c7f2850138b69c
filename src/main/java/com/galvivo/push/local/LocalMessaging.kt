/*
 * Local pushes are kept as JSON in a private SharedPreferences store, keyed by notice id and
 * stamped with their due time, and each id gets its own RTC_WAKEUP alarm that broadcasts to
 * LocalPushReceiver. Registering writes the store and then schedules the alarm. Unregistering
 * removes the entry and cancels the matching PendingIntent. When the alarm fires, the receiver
 * takes the entry out of the store and passes its title and message to PushConfig, so an id
 * unregistered in between shows nothing.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.galvivo.Configuration
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig
import java.util.ArrayList
import org.json.JSONObject

/**
 * Keeps the registered local pushes (by notice id, with the time each is due) and has AlarmManager wake
 * [LocalPushReceiver] when one is due. A push registered again under the same id replaces the earlier one.
 */
object LocalMessaging {
    private const val TAG = "LocalMessaging"
    private const val STORE = "hive_local_push"
    internal const val ACTION_LOCAL_PUSH = "com.galvivo.push.local.LOCAL_PUSH"
    internal const val EXTRA_NOTICE_ID = "noticeId"

    private val context: Context
        get() = Configuration.context.applicationContext

    private fun store(context: Context) = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    private fun alarmIntent(context: Context, noticeId: Int, create: Boolean): PendingIntent? {
        // The data URI holds the notice id, so intents for different ids never compare equal; with
        // the id also used as request code, there is one PendingIntent per id.
        val intent = Intent(context, LocalPushReceiver::class.java)
            .setAction(ACTION_LOCAL_PUSH)
            .setData(Uri.parse("hivelocalpush://notice/$noticeId"))
            .putExtra(EXTRA_NOTICE_ID, noticeId)
        // FLAG_NO_CREATE returns null when no intent exists for the id, so cancelling an unknown
        // id does nothing.
        var flags = if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, noticeId, intent, flags)
    }

    /** Keeps [localPush] (Push.LocalPush.toJSON) and schedules it `after` seconds from now. */
    @Synchronized
    fun registerLocalpush(localPush: JSONObject) {
        val noticeId = localPush.getInt("noticeId")
        // after is in seconds and defaults to 0, meaning due at once; after 3600 gives now plus
        // 3,600,000 ms.
        val dueAt = System.currentTimeMillis() + localPush.optLong("after") * 1000
        // Copies the JSON so the caller's object gets no dueAt.
        val kept = JSONObject(localPush.toString()).put("dueAt", dueAt)
        store(context).edit().putString(noticeId.toString(), kept.toString()).apply()

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // AlarmManager replaces an alarm set with an equal PendingIntent, which is how
        // re-registering an id replaces the earlier push.
        val operation = alarmIntent(context, noticeId, true) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dueAt, operation)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, dueAt, operation)
        }
        LoggerImpl.i(TAG, "[registerLocalpush] $noticeId due at $dueAt")
    }

    @Synchronized
    fun unRegisterLocalpush(noticeId: Int) {
        store(context).edit().remove(noticeId.toString()).apply()
        alarmIntent(context, noticeId, false)?.let { operation ->
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(operation)
            operation.cancel()
        }
        LoggerImpl.i(TAG, "[unRegisterLocalpush] $noticeId")
    }

    fun unregisterLocalPushes(noticeIds: ArrayList<Int>) {
        noticeIds.forEach { unRegisterLocalpush(it) }
    }

    @Synchronized
    fun unRegisterAllLocalPush() {
        // Keys that are not numbers are skipped; the nested call takes the same lock again, which
        // is allowed because it is reentrant.
        store(context).all.keys.mapNotNull { it.toIntOrNull() }.forEach { unRegisterLocalpush(it) }
    }

    /** The push due under [noticeId], taken out of the store; null when it was unregistered. */
    @Synchronized
    internal fun take(context: Context, noticeId: Int): JSONObject? {
        val text = store(context).getString(noticeId.toString(), null) ?: return null
        // The entry is removed on read, so a repeated broadcast for the id finds nothing.
        store(context).edit().remove(noticeId.toString()).apply()
        return runCatching { JSONObject(text) }.getOrNull()
    }
}

/** AlarmManager wakes this when a local push is due: it is shown as the push settings say. */
class LocalPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != LocalMessaging.ACTION_LOCAL_PUSH) return
        // A missing extra reads as 0, which matches only a push registered under id 0.
        val noticeId = intent.getIntExtra(LocalMessaging.EXTRA_NOTICE_ID, 0)
        val push = LocalMessaging.take(context, noticeId) ?: return
        PushConfig.onPushReceived(
            context, PushConfig.PUSH_TYPE_LOCAL, noticeId, push.optString("title"), push.optString("msg")
        )
    }
}
