package com.galvivo.base

import android.app.Activity
import android.graphics.Point
import android.os.Build
import android.os.Process
import android.provider.Settings
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.StringUtil
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Locale
import org.json.JSONObject

/** Device facts and small helpers the modules share. */
object Android {
    /** The key of the device token in [getHwIds]. */
    const val HW_IDS_DEVICE_TOKEN = "device_token"

    /**
     * An empty string when Build.MODEL is null.
     */
    val deviceModel: String
        get() = Build.MODEL ?: ""

    val language: String?
        get() = Locale.getDefault().language

    /**
     * Null when the init context is not ready or the lookup throws.
     */
    fun internalGetAndroidId(): String? = try {
        Settings.Secure.getString(HiveCoreInitProvider.initContext.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: Exception) {
        null
    }

    /**
     * Which hardware ids the SDK may send, each true when allowed. The device token is allowed unless the game is
     * under the age gate.
     */
    fun getHwIds(): Map<String, Boolean?> = mapOf(HW_IDS_DEVICE_TOKEN to !com.prilerex.hivecore.Configuration.ageGateU13)

    /**
     * A key holding JSON null gives defValue; optString alone can return the text "null" for it.
     */
    fun jsonOptString(json: JSONObject, key: String, defValue: String): String =
        if (json.has(key) && !json.isNull(key)) json.optString(key, defValue) else defValue

    /** The object as the hex text of its Java serialization. */
    fun serialize(obj: Serializable): String {
        val out = ByteArrayOutputStream()
        ObjectOutputStream(out).use { it.writeObject(obj) }
        // Two hex characters per byte; the hex is what deserialize reads back.
        return StringUtil.toHexString(out.toByteArray())
    }

    fun deserialize(hexString: String): Any? {
        // Each byte comes from two hex characters, so "0aff" gives 0x0a and 0xff (-1). An odd last
        // character is ignored, and a non-hex pair throws NumberFormatException.
        val bytes = ByteArray(hexString.length / 2) { hexString.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }

    @Suppress("DEPRECATION")
    fun getDisplaySize(activity: Activity): Point = Point().also { activity.windowManager.defaultDisplay.getSize(it) }

    @Suppress("DEPRECATION")
    fun getRealDisplaySize(activity: Activity): Point = Point().also { activity.windowManager.defaultDisplay.getRealSize(it) }

    /** Request code of the dialog that offers to fix Play services. */
    private const val REQUEST_CODE_PLAY_SERVICES = 9000

    /**
     * Whether Google Play services can be used on the device. When they cannot and [showErrorDialog] is set, the
     * dialog that lets the user install, update or enable them is shown (for a problem the user can fix).
     */
    fun isGooglePlayServicesAvailable(activity: Activity, showErrorDialog: Boolean): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        val status = availability.isGooglePlayServicesAvailable(activity)
        if (status == ConnectionResult.SUCCESS) return true
        LoggerImpl.w("[Android] Google Play services are not available: $status")
        // The dialog is shown only for a problem the user can fix, and on the UI thread.
        // getErrorDialog may return null, and then nothing is shown.
        if (showErrorDialog && availability.isUserResolvableError(status)) {
            activity.runOnUiThread { availability.getErrorDialog(activity, status, REQUEST_CODE_PLAY_SERVICES)?.show() }
        }
        return false
    }

    /** Ends the game: finishes its activities and its process. */
    fun finish() {
        // If there is no recent activity, or finishing fails, the error is ignored and the process
        // is still killed.
        try { com.galvivo.HiveActivity.getRecentActivity().finishAffinity() } catch (e: Exception) { }
        Process.killProcess(Process.myPid())
    }
}
