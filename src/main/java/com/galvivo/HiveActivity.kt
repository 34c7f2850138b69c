package com.galvivo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.prilerex.hivecore.HiveCoreInitProvider

/**
 * Follows the game's activities through the application's lifecycle callbacks, keeps the most recent one and hands
 * each event on to the SDK's listeners. A game hands on what the callbacks cannot see (activity results).
 */
object HiveActivity {
    /**
     * Null before the first game Activity is created and after the recent one is destroyed; the
     * accessor below then throws IllegalStateException.
     */
    private var recent: Activity? = null

    /**
     * Names the property's Java getter recentActivity(), so it does not clash with
     * getRecentActivity() declared below.
     */
    @get:JvmName("recentActivity")
    var recentActivity: Activity
        get() = recent ?: throw IllegalStateException("No game Activity has started yet")
        set(value) { recent = value }

    fun getRecentActivity(): Activity = recentActivity

    /**
     * Each listener is held once; every dispatch walks a copy, so a listener may register another
     * while being called.
     */
    private val listeners = mutableListOf<HiveActivityLifecycleListener>()
    /** The application the callbacks are registered with (a new one, as in tests, registers them again). */
    private var registeredWith: Application? = null

    interface HiveActivityLifecycleListener {
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        fun onActivityStarted(activity: Activity) {}
        fun onActivityResumed(activity: Activity) {}
        fun onActivityPaused(activity: Activity) {}
        fun onActivityStopped(activity: Activity) {}
        fun onActivityDestroyed(activity: Activity) {}
        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
        fun onNewIntent(activity: Activity, intent: Intent?) {}
    }

    fun registerHiveActivityLifecycleListeners(listener: HiveActivityLifecycleListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
        (HiveCoreInitProvider.initContext as? Application)?.let {
            // Once per Application: registering twice with the same one would deliver every event
            // twice.
            if (registeredWith !== it) {
                it.registerActivityLifecycleCallbacks(callbacks)
                registeredWith = it
            }
        }
    }

    /** The game's Activity hands its results on here. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        listeners.toList().forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }

    /** The game's Activity hands on here the intents it gets while it runs (a notification tapped). */
    fun onNewIntent(activity: Activity, intent: Intent?) {
        listeners.toList().forEach { it.onNewIntent(activity, intent) }
    }

    /** The SDK's own activities wrap their base context here, so that they follow the game's language. */
    fun attachBaseContext(context: Context): Context =
        com.prilerex.hivecore.HiveContext.inLanguage(context, com.prilerex.hivecore.Configuration.gameLanguage)

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // The new activity is recent before its listeners run.
            recent = activity
            listeners.toList().forEach { it.onActivityCreated(activity, savedInstanceState) }
        }

        override fun onActivityStarted(activity: Activity) {
            listeners.toList().forEach { it.onActivityStarted(activity) }
        }

        override fun onActivityResumed(activity: Activity) {
            // Set again on resume, so coming back to an earlier activity makes it recent again.
            recent = activity
            listeners.toList().forEach { it.onActivityResumed(activity) }
        }

        override fun onActivityPaused(activity: Activity) {
            listeners.toList().forEach { it.onActivityPaused(activity) }
        }

        override fun onActivityStopped(activity: Activity) {
            listeners.toList().forEach { it.onActivityStopped(activity) }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            listeners.toList().forEach { it.onActivityDestroyed(activity) }
            // Cleared only after the listeners ran, so they still read the destroyed activity as
            // recent; HiveSdkLifecycle relies on that.
            if (recent === activity) recent = null
        }
    }
}
