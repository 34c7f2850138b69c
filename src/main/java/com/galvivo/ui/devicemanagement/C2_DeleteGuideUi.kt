package com.galvivo.ui.devicemanagement

import android.app.Activity

import com.galvivo.ui.R

/**
 * Asks before a device is deleted: the active button confirms (the listener's onActive), cancel and close keep the
 * device.
 */
internal class C2_DeleteGuideUi(parentActivity: Activity)
    : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c2_delete_guide)
