package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.content.res.Configuration as AndroidConfiguration

/** Screen helpers for the SDK's own views. */
object Util {
    /**
     * This is 0 until setSystemUI is called, so full-screen views apply no flags before then.
     */
    private var systemUI = 0

    /** The system UI visibility flags the SDK's full-screen views apply (hive_config's systemUI). */
    fun getSystemUI(): Int = systemUI

    fun setSystemUI(flags: Int) {
        systemUI = flags
    }

    /**
     * Any orientation other than landscape, including square or undefined, counts as portrait.
     */
    fun isPortrait(activity: Activity): Boolean =
        activity.resources.configuration.orientation != AndroidConfiguration.ORIENTATION_LANDSCAPE

    /** The size of the activity's display in pixels, system bars included. */
    @Suppress("DEPRECATION")
    fun getScreenSize(activity: Activity): Point {
        val point = Point()
        // getRealSize counts the system bars, unlike getSize.
        activity.windowManager.defaultDisplay.getRealSize(point)
        return point
    }

    /** Reads a float value resource (e.g. `<item type="dimen" format="float">`) by name; an unknown name gives 0. */
    fun getFloat(context: Context, name: String): Float {
        val id = context.resources.getIdentifier(name, "dimen", context.packageName)
        if (id == 0) return 0f
        val value = TypedValue()
        context.resources.getValue(id, value, true)
        return value.float
    }

    /**
     * Applies the configured system UI flags to [view] (normally a window's decor view) and applies them again
     * whenever the system shows its bars, so a full-screen SDK view stays full screen. A null view is ignored.
     */
    @Suppress("DEPRECATION")
    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        if (view == null) return
        val flags = getSystemUI()
        view.systemUiVisibility = flags
        view.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and flags != flags) {
                view.systemUiVisibility = flags
            }
        }
    }

    /** Keeps the window that shows [view] out of the display cutout area (API 28 and up). */
    fun setDisplayCutoutNever(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val window = findActivity(view.context)?.window ?: return
        val attributes = window.attributes
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
        // Assigning the attributes back is what makes the window apply the new cutout mode.
        window.attributes = attributes
    }

    /** Pads [view] by the cutout's safe insets each time insets are applied, so its content never lies under a cutout. */
    fun setOnDisplayCutoutNever(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        view.setOnApplyWindowInsetsListener { v, insets ->
            val cutout = insets.displayCutout
            if (cutout != null) {
                // Padding is replaced outright, overwriting any padding set before. Without a
                // cutout the padding is left as it is.
                v.setPadding(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
            }
            // The insets are passed on so the view still does its own default inset handling.
            v.onApplyWindowInsets(insets)
        }
        // This asks for an insets pass now, instead of waiting for the next one.
        view.requestApplyInsets()
    }

    private fun findActivity(context: Context?): Activity? {
        var current = context
        // The search follows base contexts. A chain that ends without an activity, such as the
        // application context, gives null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
