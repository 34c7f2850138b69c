package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.io.ByteArrayOutputStream

/**
 * Takes a picture with the camera or picks one from the gallery, over a HiveUiActivity, and hands it on as Base64
 * text (no line breaks), its longest side at most maxLongSize, compressed as outputFileType ("PNG", else JPEG).
 */
object HivePicture {
    private const val TAG = "HivePicture"
    private const val REQUEST_PICTURE = 0x10_71_C7

    fun interface HivePictureResultListener {
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) =
        pick(Intent(MediaStore.ACTION_IMAGE_CAPTURE), maxLongSize, outputFileType, quality, listener)

    fun getPictureFromGallery(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) =
        pick(Intent(Intent.ACTION_PICK).setType("image/*"), maxLongSize, outputFileType, quality, listener)

    private fun pick(intent: Intent, maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                if (savedInstanceState != null) return
                try {
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(intent, REQUEST_PICTURE)
                } catch (e: Exception) {
                    // No camera or gallery app, or the camera permission is not granted.
                    LoggerImpl.w(TAG, "[HivePicture] ${intent.action}: $e")
                    finish(activity, ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, e.toString()), null)
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode != REQUEST_PICTURE) return
                if (resultCode != Activity.RESULT_OK || data == null) {
                    return finish(activity, ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.CommonUnknown, "User Cancel"), null)
                }
                val picture = runCatching {
                    @Suppress("DEPRECATION")
                    data.extras?.get("data") as? Bitmap
                        ?: data.data?.let { uri -> activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
                }.getOrNull()
                if (picture == null) {
                    finish(activity, ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "no picture"), null)
                } else {
                    finish(activity, ResultAPI(), encode(picture, maxLongSize, outputFileType, quality))
                }
            }

            private fun finish(activity: Activity, result: ResultAPI, base64: String?) {
                activity.finish()
                listener.onHivePictureResult(result, base64)
            }
        })
    }

    private fun encode(picture: Bitmap, maxLongSize: Int, outputFileType: String, quality: Int): String {
        val longSide = maxOf(picture.width, picture.height)
        val scaled = if (maxLongSize in 1 until longSide) {
            val scale = maxLongSize.toFloat() / longSide
            Bitmap.createScaledBitmap(picture, maxOf(1, (picture.width * scale).toInt()), maxOf(1, (picture.height * scale).toInt()), true)
        } else picture
        val format = if (outputFileType.equals("PNG", ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val bytes = ByteArrayOutputStream().use { out ->
            scaled.compress(format, quality, out)
            out.toByteArray()
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
