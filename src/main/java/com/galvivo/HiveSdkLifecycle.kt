package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.permission.CheckPermission
import com.galvivo.push.PushImpl
import com.galvivo.standalone.HiveLifecycle
import unnamed.IAPV2Impl

/**
 * Registered at start with both HiveActivity and HiveLifecycle: hands the activity and account events on to the
 * modules.
 */
object HiveSdkLifecycle : HiveActivity.HiveActivityLifecycleListener, HiveLifecycle.HiveLifecycleListener {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The permission notice, once, at the first start of a game Activity.
        CheckPermission.showIfNeeded(activity)
        PushImpl.onCreate(activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
        PushImpl.onStart(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // Push and both purchase modules follow the same resume, pause and destroy of every
        // activity.
        PushImpl.onResume(activity)
        IAPV4Impl.onResume(activity)
        IAPV2Impl.onResume(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        PushImpl.onPause(activity)
        IAPV4Impl.onPause(activity)
        IAPV2Impl.onPause(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        PushImpl.onStop(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        PushImpl.onDestroy(activity)
        // IAP V4 hears of every destroyed activity, SDK screens included.
        IAPV4Impl.onDestroy(activity)
        // Only the end of the game's own Activity ends IAP V2's session, not that of an SDK screen above it.
        if (runCatching { HiveActivity.recentActivity }.getOrNull().let { it == null || it === activity }) {
            IAPV2Impl.onDestroy(activity)
        }
    }

    /**
     * Both purchase modules get every result handed on.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)
        IAPV2Impl.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        PushImpl.onNewIntent(activity, intent)
    }

    /** Setup finished: Push registers the device token, with the account setup kept as the recent one. */
    override fun onSetupFinished() {
        PushImpl.initialize(PushImpl.senderIDsList, HiveLifecycle.getRecentHiveAccount())
    }

    /**
     * Push follows each sign-in and sign-out.
     */
    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        PushImpl.onLogin()
    }

    override fun onSignOut() {
        PushImpl.onLogout()
    }
}
