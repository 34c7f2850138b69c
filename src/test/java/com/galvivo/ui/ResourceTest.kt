/*
 * Checks Resource's lookups and image loading against the application context that Robolectric
 * provides. A lookup by name gives 0 for an unknown layout and null for an unknown string. The
 * image case writes a small PNG into the files directory and follows Logger's messages through a
 * listener, which is removed in finally. It then waits first for the loader's completion message
 * and then for the ImageView to receive a drawable.
 */
package com.galvivo.ui

import android.graphics.Bitmap
import android.widget.ImageView
import com.galvivo.HiveTest
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.prilerex.hivecore.Logger
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ResourceTest : HiveTest() {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun `layouts, ids and strings are found by name, and an unknown name gives 0 or null`() {
        assertNotEquals(0, Resource.getLayoutId(context, "hive_default_popup"))
        assertNotEquals(0, Resource.getViewId(context, "social_HiveWebview"))
        assertEquals("Loading...", Resource.getString(context, "hive_logincenter_select_dialog_loading"))
        assertEquals(0, Resource.getLayoutId(context, "no_such_layout"))
        assertNull(Resource.getString(context, "no_such_string"))
    }

    @Test
    fun `an image file is loaded and displayed through the image loader, a blank uri is skipped`() {
        val file = File(context.filesDir, "picture.png")
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = "file://${file.absolutePath}"
        val lines = mutableListOf<String>()
        val listener = object : Logger.OnLoggerListener {
            override fun onLogEvent(type: Logger.LogType, tag: String, message: String) {
                // Every read and write of lines holds its lock, because the log listener and the
                // waiting checks may run on different threads.
                synchronized(lines) { lines.add(message) }
            }
        }
        Logger.addListener(listener)
        try {
            Resource.loadImage(uri, DisplayImageOptions.Builder().build())
            awaitMain { synchronized(lines) { lines.any { it.contains("loadImage() onLoadingComplete") } } }

            val imageView = ImageView(context)
            Resource.displayImage(uri, imageView)
            awaitMain { imageView.drawable != null }

            // A uri of a single space counts as blank. It is turned away with a log line before
            // the call returns, so the check needs no wait.
            Resource.displayImage(" ", imageView)
            assertTrue(synchronized(lines) { lines.contains("Resource.displayImage() uri is blank") })
        } finally {
            Logger.removeListener(listener)
        }
    }
}
