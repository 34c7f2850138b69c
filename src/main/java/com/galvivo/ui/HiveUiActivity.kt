package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration as AndroidConfiguration
import android.os.Bundle
import android.os.PersistableBundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.analytics.logger.LoggerImpl

/**
 * A plain activity that hosts an SDK screen: the screen passes itself as an [OnActivityLifecycle] to [launch] and
 * receives every lifecycle callback of the activity. The Intent extra `"hive_ui_activity_orientation"` (an
 * `ActivityInfo.SCREEN_ORIENTATION_*` value) fixes the orientation. The theme follows `ui.Configuration.hiveTheme`.
 */
class HiveUiActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ORIENTATION = "hive_ui_activity_orientation"
        private const val EXTRA_LIFECYCLE_KEY = "hive_ui_activity_lifecycle_key"
        private const val THEME_NAME = "HiveUiTheme"

        /** Screens waiting for or shown in a HiveUiActivity, by the key their Intent carries. */
        private val lifecycles = HashMap<Int, OnActivityLifecycle>()
        /**
         * Keys start at 1, so 0 (the fallback read in onCreate) never matches a registered screen.
         */
        private var nextKey = 1

        /** Starts a HiveUiActivity over [activity] that reports to [lifecycle]. */
        fun launch(activity: Activity, lifecycle: OnActivityLifecycle) = launch(activity, Intent(), lifecycle)

        /** As above, with the extras of [intent] (such as the orientation). */
        fun launch(activity: Activity, intent: Intent, lifecycle: OnActivityLifecycle) {
            // The key is taken and the screen stored under one lock, because other activity
            // instances read and remove entries at the same time.
            val key = synchronized(lifecycles) {
                val key = nextKey++
                lifecycles[key] = lifecycle
                key
            }
            // setClass replaces any component the caller's intent carried, so the extras always
            // reach a HiveUiActivity.
            intent.setClass(activity, HiveUiActivity::class.java)
            intent.putExtra(EXTRA_LIFECYCLE_KEY, key)
            LoggerImpl.d("[HiveUiActivity] launch ${lifecycle::class.java.name}")
            activity.startActivity(intent)
        }
    }

    private var lifecycleKey = 0
    private var lifecycle: OnActivityLifecycle? = null
    private var recreating = false

    /** True while this instance is being destroyed to be created again (recreate() or a configuration change). */
    @get:JvmName("isRecreateValue")
    val isRecreate: Boolean
        get() = recreating || isChangingConfigurations

    /**
     * The property getter is renamed on the JVM so that this function can keep the name
     * isRecreate() without a signature clash.
     */
    fun isRecreate(): Boolean = isRecreate

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that the decor and views built there use
        // it. A missing style (id 0) keeps the manifest theme.
        val themeId = Resource.getStyleId(this, Resource.getThemeName(THEME_NAME))
        if (themeId != 0) setTheme(themeId)
        super.onCreate(savedInstanceState)

        // Only an explicit extra changes the orientation. Without one, the current value stays.
        if (intent.hasExtra(EXTRA_ORIENTATION)) {
            requestedOrientation = intent.getIntExtra(EXTRA_ORIENTATION, requestedOrientation)
        }
        lifecycleKey = intent.getIntExtra(EXTRA_LIFECYCLE_KEY, 0)
        // After a process restart the map is empty, so the key finds nothing.
        lifecycle = synchronized(lifecycles) { lifecycles[lifecycleKey] }
        val lifecycle = this.lifecycle
        if (lifecycle == null) {
            // Nothing to show (e.g. the process was restarted): close right away.
            LoggerImpl.w("[HiveUiActivity] no screen for key $lifecycleKey")
            finish()
            return
        }
        // The same screen object can come back here after a recreation, so a finish flag left by
        // an earlier instance is cleared.
        lifecycle.isCalledFinish = false
        lifecycle.onCreate(this, savedInstanceState)
    }

    /** Lays the screen over the whole display, hiding the system bars as hive_config's systemUI asks. */
    fun setFullScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        Util.setOnSystemUiVisibilityChangeListener(window.decorView)
    }

    override fun recreate() {
        // This is set before super.recreate() destroys this instance, so that onDestroy keeps the
        // screen's map entry for the new instance.
        recreating = true
        super.recreate()
    }

    override fun finish() {
        // The screen is marked before the activity goes, so its onPause, onStop and onDestroy can
        // tell a requested close from a move to the background or a recreation.
        lifecycle?.isCalledFinish = true
        super.finish()
    }

    override fun onStart() {
        super.onStart()
        lifecycle?.onStart(this)
    }

    override fun onResume() {
        super.onResume()
        lifecycle?.onResume(this)
    }

    override fun onPause() {
        // On the way down the screen hears first, while the activity is still fully active. On the
        // way up it hears after super.
        lifecycle?.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        lifecycle?.onStop(this)
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        lifecycle?.onRestart(this)
    }

    override fun onDestroy() {
        // This is read before the screen's onDestroy, and it decides whether the entry survives
        // for a recreated instance.
        val recreate = isRecreate
        lifecycle?.onDestroy(this)
        // A recreated activity finds its screen again under the same key.
        if (!recreate) synchronized(lifecycles) { lifecycles.remove(lifecycleKey) }
        lifecycle = null
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: AndroidConfiguration) {
        super.onConfigurationChanged(newConfig)
        lifecycle?.onConfigurationChanged(this, newConfig)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        lifecycle?.onRestoreInstanceState(this, savedInstanceState, persistentState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        lifecycle?.onSaveInstanceState(this, outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A screen that consumed the key keeps the activity open.
        if (lifecycle?.onBackPressed() == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        lifecycle?.onWindowFocusChanged(this, hasFocus)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycle?.onNewIntent(this, intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        lifecycle?.onActivityResult(this, requestCode, resultCode, data)
    }
}
