/*
 * Reads the device's ANDROID_ID through HiveCoreInitProvider's context, giving null if the lookup
 * throws.
 */
package com.prilerex.hivecore

import android.provider.Settings

object Platform {
    const val platform: String = "android"

    fun getAndroidId(): String? = try {
        Settings.Secure.getString(HiveCoreInitProvider.initContext.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: Exception) {
        null
    }
}
