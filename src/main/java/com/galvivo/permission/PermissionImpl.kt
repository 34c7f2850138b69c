package com.galvivo.permission

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.Configuration.HIVELanguage
import java.util.Locale

/**
 * The permission notice's data for a game that shows the notice itself: the same title, groups and texts that
 * [CheckPermissionLayoutV2] shows, computed without showing anything, in a given language.
 */
object PermissionImpl {

    /**
     * Title and, for each permission group the app declares (and the common entry), its title, description and
     * category, in [language]. Null when there is no game Activity to read the app's resources through.
     */
    fun getPermissionViewData(language: HIVELanguage): Permission.PermissionViewData? {
        // recentActivity throws IllegalStateException until a game Activity exists. That case
        // answers null rather than failing.
        val activity: Activity = try {
            HiveActivity.getRecentActivity()
        } catch (e: IllegalStateException) {
            LoggerImpl.w("[PermissionImpl] getPermissionViewData: no game Activity yet")
            return null
        }
        val res = localizedResources(activity, language)
        // Without a listener the layout inflates nothing and only computes its lists.
        val layout = CheckPermissionLayoutV2(activity)

        // For each group, index 0 selects the title text and index 1 the description.
        val permissions = layout.permissionList.mapNotNull { group ->
            val title = layout.getContentsStr(res, group, 0)
            val contents = layout.getContentsStr(res, group, 1)
            // The notice leaves out groups it has no text for; so does its data.
            if (title.isBlank() || contents.isBlank()) null
            else Permission.PermissionViewUnitData(title, contents, layout.getPermissionViewCategory(group))
        }
        // Common entries are kept even when their texts are blank, unlike the groups above.
        val commons = layout.commonList.map { common ->
            Permission.PermissionViewUnitData(
                layout.getCommonContentsStr(res, common, 0),
                layout.getCommonContentsStr(res, common, 1),
                layout.getPermissionViewCategory(common)
            )
        }
        return Permission.PermissionViewData(layout.getTitleStr(res), permissions, commons)
    }

    /**
     * Answers [listener] on the main thread with the data in the game's language (English when the game language is
     * not one the SDK knows). This is what `AuthV4.requestPermissionViewData` asks for.
     */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val gameLanguage = ConfigurationImpl.hiveLanguage
        // The match ignores case, so "en" and "EN" pick the same language. An unknown value falls
        // back to English.
        val language = HIVELanguage.values().firstOrNull { it.value.equals(gameLanguage, ignoreCase = true) }
            ?: HIVELanguage.HIVELanguageEN
        val data = getPermissionViewData(language)
        // A null result is reported to the listener as NEED_INITIALIZE, with no data.
        val result = if (data != null) ResultAPI()
        else ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.CommonUnknown, "No game Activity to read the permission texts through")
        // post always defers the call, so the listener is never run inside this call, even when it
        // comes from the main thread.
        Handler(Looper.getMainLooper()).post { listener.onPermissionViewData(result, data) }
    }

    private fun localizedResources(activity: Activity, language: HIVELanguage): Resources {
        // The configuration is copied so that setting the locale leaves the Activity's own
        // resources untouched.
        val config = Configuration(activity.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language.value))
        // A separate context gives resources in the chosen language without changing the game's
        // language.
        return activity.createConfigurationContext(config).resources
    }
}
