package com.galvivo.ui.devicemanagement.model

import android.os.Bundle

/** The buttons every device-management screen has: the active (confirm) button, cancel and close. */
interface OnBaseButtonListener {
    /** The active button; a screen that collects input hands it in [summit] (C5: `"deviceName"`). */
    fun onActive(summit: Bundle? = null)
    /**
     * This is kept apart from onClose so a listener can tell the cancel button from the close
     * button.
     */
    fun onCancel()
    fun onClose()
}
