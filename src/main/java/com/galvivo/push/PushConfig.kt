package com.galvivo.push

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import com.galvivo.R
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import java.util.Collections
import java.util.WeakHashMap

/**
 * What every push service shares: whether the game is running (in front), the badge count, the pushes received while
 * no callback was set, and the notification itself, shown with the sound, vibration and on-running settings.
 */
object PushConfig {
    private const val TAG = "PushConfig"

    /** Extras of the intent a tapped notification opens the game with. */
    const val EXTRA_PUSH_ID = "com.galvivo.push.id"
    const val EXTRA_PUSH_TYPE = "com.galvivo.push.type"
    const val PUSH_TYPE_LOCAL = "LOCAL"

    private const val KEY_BADGE_COUNT = "push.badge_count"

    /** The game's activities between start and stop; the game runs while one is there. */
    private val startedActivities: MutableSet<Activity> = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    )

    /** Pushes received while no C2S callback was set: (is local, push id), oldest first. */
    private val receivedPushes = ArrayDeque<Pair<Boolean, Int>>()

    fun onActivityStarted(activity: Activity) {
        startedActivities.add(activity)
    }

    fun onActivityStopped(activity: Activity) {
        startedActivities.remove(activity)
    }

    /**
     * True while any started activity has not stopped. The keys are weak, so an activity collected
     * without onStop also drops out.
     */
    val isAppRunning: Boolean
        get() = startedActivities.isNotEmpty()

    /** The game came to the front: the count of unseen pushes starts again from 0. */
    fun clearBadge(activity: Activity) {
        Property.INSTANCE.setValue(KEY_BADGE_COUNT, "0")
        Property.INSTANCE.writeProperties()
        LoggerImpl.d(TAG, "[clearBadge] ${activity.localClassName}")
    }

    /**
     * Hands the pushes received so far to [callback], each with the number still waiting after it.
     */
    fun sendReceivedPushWithCallback(callback: PushImpl.PushCallback?) {
        if (callback == null) return
        while (true) {
            // Each push is taken under the lock, but the callback runs outside it. Pushes arriving
            // on other threads are not held up by the callback.
            val (isLocal, pushId, remain) = synchronized(receivedPushes) {
                // An empty queue returns from the whole function. The remain count is the size
                // after removal: three queued pushes report 2, 1, 0.
                val next = receivedPushes.removeFirstOrNull() ?: return
                Triple(next.first, next.second, receivedPushes.size)
            }
            if (isLocal) callback.onReceivedLocalPush(pushId, remain) else callback.onReceivedGCMPush(pushId, remain)
        }
    }

    /**
     * A push arrived ([type] is a remote service's name or [PUSH_TYPE_LOCAL]): the C2S callback hears of it, or it
     * waits for [sendReceivedPushWithCallback]; then it is shown unless push is off, or the game runs and its
     * on-running setting is off. Returns whether it was shown.
     */
    fun onPushReceived(context: Context, type: String, pushId: Int, title: String, msg: String): Boolean {
        val isLocal = type == PUSH_TYPE_LOCAL
        val callback = PushImpl.c2sPushCallback
        if (callback != null) {
            // A push handed over at once reports 0 waiting.
            if (isLocal) callback.onReceivedLocalPush(pushId, 0) else callback.onReceivedGCMPush(pushId, 0)
        } else {
            // Queued even when it is then not shown.
            synchronized(receivedPushes) { receivedPushes.addLast(isLocal to pushId) }
        }

        // Only a stored "0" turns push off; an unset value shows the push.
        if (Property.INSTANCE.getValue(PushKeys.USE_PUSH) == "0") {
            LoggerImpl.i(TAG, "[onPushReceived] push is off, $type $pushId not shown")
            return false
        }
        val onRunningKey = if (isLocal) PushKeys.IS_LOCAL_ENABLED_ON_RUNNING else PushKeys.IS_REMOTE_ENABLED_ON_RUNNING
        // An unset on-running setting counts as on.
        if (isAppRunning && !Property.INSTANCE.getValue(onRunningKey, "true").toBoolean()) {
            LoggerImpl.i(TAG, "[onPushReceived] the game is running and $onRunningKey is off, $type $pushId not shown")
            return false
        }
        showNotification(context, type, pushId, title, msg)
        return true
    }

    private fun showNotification(context: Context, type: String, pushId: Int, title: String, msg: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val sound = Property.INSTANCE.getValue(PushKeys.USE_SOUND) != "0"
        val vib = Property.INSTANCE.getValue(PushKeys.USE_VIB) != "0"
        // Counts every shown push since clearBadge; a missing or unreadable value counts as 0. For
        // example, a stored "2" makes this push number 3.
        val badge = (Property.INSTANCE.getValue(KEY_BADGE_COUNT)?.toIntOrNull() ?: 0) + 1
        Property.INSTANCE.setValue(KEY_BADGE_COUNT, badge.toString())
        Property.INSTANCE.writeProperties()

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, sound and vibration belong to the channel: one channel per combination.
            val channelId = "hive_push" + (if (sound) "_sound" else "") + (if (vib) "_vib" else "")
            // An existing channel is reused as it is, so its sound and vibration come from when it
            // was first created.
            if (manager.getNotificationChannel(channelId) == null) {
                val channel = NotificationChannel(
                    channelId, context.getString(R.string.hive_push_channel_name),
                    if (sound) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
                )
                // A channel otherwise gets the default sound.
                if (!sound) channel.setSound(null, null)
                channel.enableVibration(vib)
                channel.setShowBadge(true)
                manager.createNotificationChannel(channel)
            }
            Notification.Builder(context, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context).apply {
                var defaults = 0
                if (sound) defaults = defaults or Notification.DEFAULT_SOUND
                if (vib) defaults = defaults or Notification.DEFAULT_VIBRATE
                setDefaults(defaults)
            }
        }
        builder.setSmallIcon(R.drawable.hive_push_icon)
            .setContentTitle(title.ifEmpty { context.applicationInfo.loadLabel(context.packageManager).toString() })
            .setContentText(msg)
            .setAutoCancel(true)
            .setNumber(badge)

        // Without a launch intent, tapping the notification opens nothing.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            launch.putExtra(EXTRA_PUSH_ID, pushId).putExtra(EXTRA_PUSH_TYPE, type)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
            // pushId as the request code keeps one PendingIntent per push, so FLAG_UPDATE_CURRENT
            // does not overwrite another notification's extras.
            builder.setContentIntent(PendingIntent.getActivity(context, pushId, launch, flags))
        }
        // A push with the same id replaces the notification already shown under it.
        manager.notify(pushId, builder.build())
        LoggerImpl.i(TAG, "[showNotification] $type $pushId sound=$sound vib=$vib")
    }
}
