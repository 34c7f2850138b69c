/*
 * Opens a gallery or camera intent from a HiveUiActivity launched over
 * HiveActivity.recentActivity, reads the bitmap it returns, scales and compresses it, and passes
 * the Base64 text to a HivePictureResultListener. pick owns the flow. onCreate starts the intent.
 * onActivityResult decodes the picture and finishes the activity. onDestroy reports a cancel. A
 * shared answered flag lets the listener hear at most one result.
 */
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
 * Picks a picture from the gallery or takes one with the camera, scales it so its longer side is at most
 * maxLongSize, compresses it as outputFileType ("JPEG", "PNG" or "WEBP") at quality, and hands it over Base64
 * encoded (NO_WRAP, so it fits in a `javascript:` URL).
 */
object HivePicture {
    private const val REQUEST_GALLERY = 583287
    private const val REQUEST_CAMERA = 583288

    fun interface HivePictureResultListener {
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    fun getPictureFromGallery(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        val intent = Intent(Intent.ACTION_PICK).setType("image/*")
        pick(intent, REQUEST_GALLERY, maxLongSize, outputFileType, quality, listener)
    }

    fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        // No output URI is given to the camera, so its answer arrives as a small bitmap in the
        // extras.
        pick(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA, maxLongSize, outputFileType, quality, listener)
    }

    /** Opens [intent] from a HiveUiActivity and turns the picture it answers into the listener's result. */
    private fun pick(intent: Intent, requestCode: Int, maxLongSize: Int, outputFileType: String, quality: Int,
                     listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            // onActivityResult finishes the activity, which later triggers onDestroy, so this flag
            // keeps that second cancel answer from reaching the listener.
            private var answered = false

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                // When no app handles the intent, startActivityForResult throws; the catch reports
                // a failure and closes the host activity.
                try {
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(intent, requestCode)
                } catch (e: Exception) {
                    answer(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailPicture, "no picture app: $e"), null)
                    activity.finish()
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Backing out of the picker gives a result code other than RESULT_OK or no data,
                // which counts as a cancel, not a failure.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    answer(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelPicture, "no picture picked"), null)
                } else {
                    // A decode or stream error becomes null, so it is reported as the same failure
                    // as an undecodable picture.
                    val bitmap = try {
                        readBitmap(activity, data)
                    } catch (e: Exception) {
                        LoggerImpl.w("[HivePicture] cannot read the picture: $e")
                        null
                    }
                    if (bitmap == null) {
                        answer(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailPicture, "the picture cannot be read"), null)
                    } else {
                        answer(ResultAPI(), encode(scale(bitmap, maxLongSize), outputFileType, quality))
                    }
                }
                // Finishing here in every branch leads to onDestroy, whose cancel answer is then
                // ignored.
                activity.finish()
            }

            // Reached without an earlier answer only when the screen closes before any picture
            // result arrives.
            override fun onDestroy(activity: Activity) {
                answer(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelPicture, "picture screen closed"), null)
            }

            private fun answer(result: ResultAPI, picture: String?) {
                if (answered) return
                answered = true
                LoggerImpl.i("[HivePicture] $result")
                listener.onHivePictureResult(result, picture)
            }
        })
    }

    /** The gallery answers a content URI; the camera a small bitmap in the extra "data". */
    private fun readBitmap(activity: Activity, data: Intent): Bitmap? {
        // The content URI is tried first; use closes the stream, and decodeStream returns null for
        // data it cannot decode.
        data.data?.let { uri ->
            return activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }
        @Suppress("DEPRECATION")
        return data.extras?.get("data") as? Bitmap
    }

    /** Scales [bitmap] down so that its longer side is [maxLongSize]; a smaller one stays as it is. */
    internal fun scale(bitmap: Bitmap, maxLongSize: Int): Bitmap {
        val longSide = maxOf(bitmap.width, bitmap.height)
        // A maxLongSize of zero or less turns scaling off.
        if (maxLongSize <= 0 || longSide <= maxLongSize) return bitmap
        // Example: a 4000x3000 bitmap with maxLongSize 1000 gives a ratio of 0.25 and a 1000x750
        // result.
        val ratio = maxLongSize.toFloat() / longSide
        // maxOf(1, …) keeps each side at least one pixel; 5000x2 scaled to 1000 would otherwise
        // round its height 0.4 down to 0.
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, Math.round(bitmap.width * ratio)), maxOf(1, Math.round(bitmap.height * ratio)), true)
    }

    internal fun encode(bitmap: Bitmap, outputFileType: String, quality: Int): String {
        // Matching is case-insensitive, and any other value, blank included, falls back to JPEG.
        val format = when (outputFileType.uppercase()) {
            "PNG" -> Bitmap.CompressFormat.PNG
            "WEBP" -> @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }
        val out = ByteArrayOutputStream()
        // Quality is clamped, so 150 becomes 100 and -5 becomes 0; PNG, being lossless, ignores
        // it.
        bitmap.compress(format, quality.coerceIn(0, 100), out)
        // NO_WRAP leaves out line breaks, so the text can be embedded in one line of script.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
