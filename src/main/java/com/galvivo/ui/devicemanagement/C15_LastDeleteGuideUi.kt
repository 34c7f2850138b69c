package com.galvivo.ui.devicemanagement

import android.app.Activity

import com.galvivo.ui.R

/**
 * Shown instead of the delete guide when only one device is left: it cannot be deleted, and every button just
 * closes the screen.
 */
internal class C15_LastDeleteGuideUi(parentActivity: Activity)
    : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c15_last_delete_guide)
