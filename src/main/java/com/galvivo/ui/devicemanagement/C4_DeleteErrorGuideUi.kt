/*
 * Shows the delete-error guide screen with the given code wrapped in brackets, so "E1" is
 * displayed as "[E1]".
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

import com.galvivo.ui.R

class C4_DeleteErrorGuideUi(parentActivity: Activity, private val errorCodeText: String) : A0_BaseDeviceManagementUi(
    parentActivity,
    R.layout.hive_device_management_c4_delete_error_guide
) {

    private lateinit var errorCode: TextView

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        errorCode = activity.findViewById<TextView>(R.id.hive_device_management_error_code).also {
            it.text = "[$errorCodeText]"
        }

        refresh()
    }
}
