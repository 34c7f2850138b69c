package com.galvivo

import com.galvivo.standalone.HiveLifecycle

/**
 * Registered at start with both HiveActivity and HiveLifecycle: hands the activity and account events on to the
 * modules.
 */
object HiveSdkLifecycle : HiveActivity.HiveActivityLifecycleListener, HiveLifecycle.HiveLifecycleListener
