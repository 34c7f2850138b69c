package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle

/**
 * The callbacks of a [HiveUiActivity], handed to the screen that launched it. A screen overrides what it needs; the
 * activity calls each at the matching point of its own lifecycle.
 */
open class OnActivityLifecycle {
    /** True once the hosting activity's finish() has been called (a close the screen asked for). */
    @get:JvmName("isCalledFinishValue")
    var isCalledFinish: Boolean = false
        /**
         * Only HiveUiActivity in this module sets it: it is cleared in onCreate and set in
         * finish().
         */
        internal set

    /**
     * The property getter is renamed on the JVM so this Java-style accessor can keep its name
     * without a clash.
     */
    fun isCalledFinish(): Boolean = isCalledFinish

    /**
     * This is called once per activity instance. A recreated activity calls it again on the same
     * screen object, with the saved state.
     */
    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    open fun onStart(activity: Activity) {}

    open fun onResume(activity: Activity) {}

    open fun onPause(activity: Activity) {}

    open fun onStop(activity: Activity) {}

    open fun onRestart(activity: Activity) {}

    open fun onDestroy(activity: Activity) {}

    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}

    open fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {}

    open fun onSaveInstanceState(activity: Activity, outState: Bundle) {}

    /** Returns true when the screen handled the back key; otherwise the activity closes as usual. */
    open fun onBackPressed(): Boolean = false

    open fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}

    open fun onNewIntent(activity: Activity, intent: Intent?) {}

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}
