package com.galvivo.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource

/**
 * Hosts the permission notice ([CheckPermissionLayoutV2]) full screen over the game. It is shown once, at the first
 * start of a game Activity while hive_config's hivePermissionViewOn is on; closing it (OK or back) returns to the game.
 * Declares configChanges in the manifest so the notice itself lays out again on rotation.
 */
class CheckPermission : Activity() {

    companion object {
        /** The permissions the app's manifest requests: the ones the notice explains. */
        val shouldShowRationalePermissions: List<String>
            get() {
                val context = com.galvivo.Configuration.context
                val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                // requestedPermissions is null when the manifest requests none, which gives an
                // empty list.
                return info.requestedPermissions?.toList() ?: emptyList()
            }

        /**
         * Shows the notice over [activity] unless it is off or was shown before; the shown mark is kept in the SDK's
         * store, so it is shown once per installation.
         */
        fun showIfNeeded(activity: Activity) {
            // The notice is itself an Activity, so the check run at its own start returns here
            // instead of opening it again.
            if (activity is CheckPermission) return
            if (!ConfigurationImpl.hivePermissionViewOn) return
            // Any non-empty stored value counts as already shown.
            if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN))) return
            // The mark is written and saved before the notice starts, so the notice is never shown
            // twice even if the app dies while it is open.
            Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
            Property.INSTANCE.writeProperties()
            LoggerImpl.i("[CheckPermission] show the permission notice")
            activity.startActivity(Intent(activity, CheckPermission::class.java))
        }
    }

    private var permissionLayout: CheckPermissionLayoutV2? = null

    /** The notice follows the game's language. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The notice's colours follow ui.Configuration.hiveTheme.
        val themeId = Resource.getStyleId(this, Resource.getThemeName("HivePermissionTheme"))
        // A style id of 0 means no such style exists, and the default theme is kept.
        if (themeId != 0) setTheme(themeId)
        // setTheme has to come before super.onCreate to take effect on the window.
        super.onCreate(savedInstanceState)
        // The layout sets itself as this activity's content.
        permissionLayout = CheckPermissionLayoutV2(this, object : CheckPermissionLayoutV2.OnFinishedListener {
            override fun onFinished() {
                finish()
            }
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val layout = permissionLayout
        // The layout decides how back closes the notice. Once the layout is released, back just
        // finishes.
        if (layout != null) layout.onBackKeyDown() else finish()
    }

    override fun finish() {
        // finish can run twice, from onFinished and from back. Nulling the field makes the second
        // release a no-op.
        permissionLayout?.release()
        permissionLayout = null
        super.finish()
    }
}
