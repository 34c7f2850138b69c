/*
 * Holds the UI theme and orientation settings and supplies a resource context localized to the
 * game language. HiveOrientation turns a setting string into an Android screen orientation
 * constant for a given activity.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import com.prilerex.hivecore.HiveContext
import java.util.Locale

object Configuration {
    enum class HiveTheme(val value: String) {
        hiveLight("hiveLight"),
        hiveDark("hiveDark"),

        ;
        /**
         * Lowercases with Locale.US so the result does not depend on the device locale: "hiveDark"
         * gives "hivedark".
         */
        fun getLowerCaseValue() = value.lowercase(Locale.US)
    }

    enum class HiveOrientation(val value: String) {
        UNDEFINED("UNDEFINED"),
        ALL("ALL"),
        PORTRAIT("PORTRAIT"),
        LANDSCAPE("LANDSCAPE"),

        ;

        companion object {
            /**
             * Parses without regard to case, so "portrait" gives PORTRAIT. Any unknown value falls
             * back to UNDEFINED instead of throwing.
             */
            fun getEnum(value: String): HiveOrientation {
                return try {
                    valueOf(value.uppercase(Locale.US))
                } catch (e: Throwable) {
                    UNDEFINED
                }
            }
        }

        fun getSystemScreenOrientation(activity: Activity): Int {
            return when (this) {
                // UNDEFINED locks the screen to the orientation that Util.isPortrait reports for
                // the activity now, while still allowing sensor flips within that orientation.
                UNDEFINED -> {
                    if (Util.isPortrait(activity))
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    else
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                ALL -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
    }

    var hiveTheme: HiveTheme = HiveTheme.hiveLight
    var hiveOrientation: HiveOrientation = HiveOrientation.UNDEFINED

    val resourceContext: Context
        get() {
            // Updates the locale of HiveContext on every access so that resources resolve in the
            // current game language.
            val gameLanguage = com.prilerex.hivecore.Configuration.gameLanguage
            HiveContext.updateLocale(gameLanguage)

            return HiveContext.resourceContext
        }
}
