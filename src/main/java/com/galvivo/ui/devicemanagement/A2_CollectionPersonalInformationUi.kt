/*
 * Adds a checkbox to the base device-management screen. Tapping the check row, the icon or the
 * caption toggles isChecked. refresh() then shows that state on the check icon and copies it into
 * isActive before the base refresh restyles the action button, so the action button is enabled
 * only while the box is checked. The more button is forwarded to the listener only when it is an
 * OnPersonalInfoListener. Only the show overload that takes that listener type launches the
 * screen.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnPersonalInfoListener
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

import kotlin.ReplaceWith

class A2_CollectionPersonalInformationUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a2_collection_personal_information) {

    private var checkLayout: ConstraintLayout? = null
    private var checkButton: AppCompatImageView? = null
    private var moreButton: AppCompatImageView? = null
    private var checkText: TextView? = null

    private var isChecked = false

    /**
     * This overload does nothing, so a call with a plain OnBaseButtonListener does not launch a
     * screen.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnPersonalInfoListener?)"))
    override fun show(listener: OnBaseButtonListener?) {

    }

    /**
     * The listener is stored as the base type, and onMore casts it back when needed.
     */
    fun show(listener: OnPersonalInfoListener?) {
        super.show(listener)
    }

    /**
     * The order matters: the icon is updated first, then isActive is set from isChecked, then the
     * base refresh enables or disables the action button. Both steps run in one UI-thread pass,
     * because the inner runOnUiThread runs at once.
     */
    override fun refresh() {
        if (isShowing) {
            launchActivity?.run {
                runOnUiThread {
                    if (isChecked) {
                        val checkOnId: Int = TypedValue().also { typedValue ->
                            theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOn, typedValue, true)
                        }.resourceId
                        val checkOnDrawable: Drawable? = ContextCompat.getDrawable(this, checkOnId)
                        checkButton?.setImageDrawable(checkOnDrawable)
                    } else {
                        val checkOffId: Int = TypedValue().also { typedValue ->
                            theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOff, typedValue, true)
                        }.resourceId
                        val checkOffDrawable: Drawable? = ContextCompat.getDrawable(this, checkOffId)
                        checkButton?.setImageDrawable(checkOffDrawable)
                    }
                    // This overrides the value that the base onCreate copied from the layout, so
                    // the checkbox alone decides whether the action button is active.
                    this@A2_CollectionPersonalInformationUi.isActive = isChecked
                    super@A2_CollectionPersonalInformationUi.refresh()
                }
            }
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    /**
     * If the listener is missing or of another type, the tap is ignored.
     */
    private fun onMore() {
        (listener as? OnPersonalInfoListener)?.onMore()
    }

    /**
     * super.onCreate already calls refresh(), which dispatches here. At that point isChecked is
     * false, so isActive becomes false, but checkButton is still null, so no icon is set yet.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // These views come from the screen's layout, each looked up by its own type.
        checkLayout = activity.findViewById<ConstraintLayout>(R.id.hive_device_management_check_layout)
        checkLayout?.setOnClickListener {
            Logger.d("[DeviceManagement] ${checkLayout?.tag} - checkButton()")
            // Each toggle sets isActive and isChecked to the same flipped value; for example,
            // false becomes true, which shows the check-on icon and enables the action button.
            // Tapping again reverses both.
            isActive = isChecked.not()
            isChecked = isActive
            refresh()
        }
        checkButton = activity.findViewById<AppCompatImageView>(R.id.hive_device_management_btn_check)
        checkButton?.setTouchEffect(action = {
            isActive = isChecked.not()
            isChecked = isActive
            refresh()
        })
        checkText = activity.findViewById<TextView>(R.id.hive_device_management_sub_title)
        checkText?.setVisibleEffect(1.0f, 0.8f, action = {
            isActive = isChecked.not()
            isChecked = isActive
            refresh()
        })
        moreButton = activity.findViewById<AppCompatImageView>(R.id.hive_device_management_btn_more)
        moreButton?.setTouchEffect(action = { onMore() })
        // This second refresh draws the initial check icon, because the refresh inside
        // super.onCreate ran before checkButton was found.
        refresh()
    }
}
