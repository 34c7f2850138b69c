package com.galvivo

import android.app.Activity
import android.content.Intent
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle

/**
 * Registered at start with both HiveActivity and HiveLifecycle: hands the activity and account events on to the
 * modules.
 */
object HiveSdkLifecycle : HiveActivity.HiveActivityLifecycleListener, HiveLifecycle.HiveLifecycleListener {
    override fun onActivityResumed(activity: Activity) = IAPV4Impl.onResume(activity)
    override fun onActivityPaused(activity: Activity) = IAPV4Impl.onPause(activity)
    override fun onActivityDestroyed(activity: Activity) = IAPV4Impl.onDestroy(activity)
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)
}
