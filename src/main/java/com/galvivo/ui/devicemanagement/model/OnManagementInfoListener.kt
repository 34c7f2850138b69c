package com.galvivo.ui.devicemanagement.model

/** The device list (C1): besides its buttons, a device renamed (a copy with the new name) or confirmed for deletion. */
interface OnManagementInfoListener : OnBaseButtonListener {
    /**
     * The copy carries the new name, and the device passed earlier stays unchanged.
     */
    fun onEdit(deviceInfo: DeviceInfo)
    fun onDelete(deviceInfo: DeviceInfo)
}
