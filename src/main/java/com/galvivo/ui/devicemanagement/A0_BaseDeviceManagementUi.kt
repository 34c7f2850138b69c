/*
 * Runs a device-management screen inside a separately launched HiveUiActivity. show() starts that
 * activity, and the OnActivityLifecycle overrides inflate the subclass's layout when it is created
 * and wire up its close, action and cancel buttons. refresh() restyles the action button from
 * isActive. Button presses and the back key are posted to the main thread and passed to the
 * listener, or finish the screen when none is set. isShowing and launchActivity are set in
 * onCreate and cleared in onDestroy, and refresh() and finish() depend on them.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.prilerex.hivecore.Logger
import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

@Suppress("MemberVisibilityCanBePrivate")
abstract class A0_BaseDeviceManagementUi(private val parentActivity: Activity, @LayoutRes private val layoutResId: Int) :
    OnActivityLifecycle() {
    /**
     * Holds the runtime subclass's simple name, so log lines show which concrete screen produced
     * them.
     */
    protected val tag: String = this::class.java.simpleName

    /**
     * This is true only between onCreate and onDestroy. It stops show() from launching a second
     * screen and stops refresh() from touching views that are not there.
     */
    var isShowing = false
        protected set
    /**
     * Chooses the enabled or disabled styling of activeButton in refresh(). onCreate seeds it from
     * the button's enabled state in the layout.
     */
    var isActive = false
        protected set

    /**
     * This is null before onCreate and after onDestroy, so finish() and refresh() do nothing at
     * those times.
     */
    protected var launchActivity: Activity? = null
    protected var activeButton: TextView? = null
    protected var cancelButton: TextView? = null
    protected var closeButton: AppCompatImageView? = null
    protected open var listener: OnBaseButtonListener? = null

    /**
     * While a screen is already showing, the call is ignored and the earlier listener is kept. The
     * parent's current orientation goes along as an extra for the launched activity.
     */
    open fun show(listener: OnBaseButtonListener? = null) {
        Logger.d("[DeviceManagement] $tag - show()")
        if (isShowing == false) {
            this.listener = listener
            val activityOrientation: Int = Configuration.hiveOrientation.getSystemScreenOrientation(parentActivity)
            val intent = Intent().apply {
                putExtra("hive_ui_activity_orientation", activityOrientation)
            }
            HiveUiActivity.launch(parentActivity, intent, this)
        }
    }

    open fun refresh() {
        Logger.d("[DeviceManagement] $tag - refresh()")
        if (isShowing) {
            // runOnUiThread runs the block at once when called on the UI thread and posts it
            // otherwise, so refresh() may be called from any thread.
            launchActivity?.run {
                runOnUiThread {
                    if (isActive) {
                        activeButton?.isEnabled = true
                        // Each state resolves a theme attribute to a resource id and then loads
                        // the drawable or colour. The look therefore follows the launched
                        // activity's theme, not fixed resources.
                        val activeDrawableId: Int = TypedValue().also { typedValue ->
                            theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, typedValue, true)
                        }.resourceId
                        val activeDrawable: Drawable? = ContextCompat.getDrawable(this, activeDrawableId)
                        activeButton?.background = activeDrawable
                        val activeFontColorId: Int = TypedValue().also { typedValue ->
                            theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, typedValue, true)
                        }.resourceId
                        val activeFontColor: Int = ContextCompat.getColor(this, activeFontColorId)
                        activeButton?.setTextColor(activeFontColor)
                    } else {
                        activeButton?.isEnabled = false
                        val inActiveDrawableId: Int = TypedValue().also { typedValue ->
                            theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, typedValue, true)
                        }.resourceId
                        val inActiveDrawable: Drawable? = ContextCompat.getDrawable(this, inActiveDrawableId)
                        activeButton?.background = inActiveDrawable
                        val inActiveFontColorId: Int = TypedValue().also { typedValue ->
                            theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, typedValue, true)
                        }.resourceId
                        val inActiveFontColor = ContextCompat.getColor(this, inActiveFontColorId)
                        activeButton?.setTextColor(inActiveFontColor)
                    }
                }
            }
        } else {
            Logger.d("[DeviceManagement] $tag - refresh, is not showing")
        }
    }

    open fun finish() {
        launchActivity?.finish()
    }

    @CallSuper
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[DeviceManagement] $tag - onCreate()")
        // Enables vector drawables inside drawable resources on API 20 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
        // These must be set before the refresh() at the end of this method, which needs isShowing
        // true and a non-null launchActivity.
        launchActivity = activity
        isShowing = true
        activity.setContentView(layoutResId)
        if (activity is HiveUiActivity) {
            activity.setFullScreen()
        }
        val closeButton = activity.findViewById<AppCompatImageView>(R.id.hive_device_management_button_close)
        closeButton?.setVisibleEffect(
            1.0f, 0.8f,
            action = { onClose() }
        )
        this.closeButton = closeButton
        val activeButton = activity.findViewById<TextView>(R.id.hive_device_management_active_button)
        // Copying the layout's enabled flag lets the closing refresh() keep the button's initial
        // state instead of forcing it on or off.
        activeButton?.apply {
            this@A0_BaseDeviceManagementUi.isActive = isEnabled
        }
        activeButton?.setTouchEffect(
            action = { onActive() }
        )
        this.activeButton = activeButton
        val cancelButton = activity.findViewById<TextView>(R.id.hive_device_management_cancel_button)
        // The touch highlight is white at alpha 117 out of 255.
        cancelButton?.setTouchEffect(
            Color.argb(117, 255, 255, 255),
            action = { onCancel() }
        )
        this.cancelButton = cancelButton
        refresh()
    }

    @CallSuper
    override fun onDestroy(activity: Activity) {
        Logger.d("[DeviceManagement] $tag - onDestroy()")
        // A recreated activity (e.g. on rotation) is not treated as a close
        val isRotation = if (activity is HiveUiActivity) activity.isRecreate() else false
        // If the activity goes away while isCalledFinish() reports false and it is not a
        // recreation, the loss is reported as a close, so the listener still hears about it.
        if (isCalledFinish() == false && isRotation == false) {
            onClose()
        }
        // Clearing these lets a later show() launch the screen again.
        isShowing = false
        launchActivity = null
    }

    @CallSuper
    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        Logger.d("[DeviceManagement] $tag - onConfigurationChanged()")
        // The activity rebuilds rather than adapting in place. The onDestroy that follows sees
        // isRecreate() and does not fire onClose.
        activity.recreate()
    }

    /**
     * Returning true consumes the back key, so back behaves exactly like the cancel button.
     */
    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")
        onCancel()
        return true
    }

    /**
     * The listener call is posted to the main looper, so it runs on the main thread after the
     * current touch handling finishes. With no listener set, the screen simply finishes itself.
     */
    open fun onActive() {
        Handler(Looper.getMainLooper()).post {
            listener?.onActive() ?: finish()
        }
    }

    open fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel() ?: finish()
        }
    }

    open fun onClose() {
        Handler(Looper.getMainLooper()).post {
            listener?.onClose() ?: finish()
        }
    }
}
