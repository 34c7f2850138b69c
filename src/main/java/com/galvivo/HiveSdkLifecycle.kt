package com.galvivo

import android.app.Activity
import android.os.Bundle
import com.galvivo.permission.CheckPermission
import com.galvivo.standalone.HiveLifecycle

/**
 * Registered at start with both HiveActivity and HiveLifecycle: hands the activity and account events on to the
 * modules.
 */
object HiveSdkLifecycle : HiveActivity.HiveActivityLifecycleListener, HiveLifecycle.HiveLifecycleListener {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The permission notice, once, at the first start of a game Activity.
        CheckPermission.showIfNeeded(activity)
    }
}
