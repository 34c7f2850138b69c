package com.galvivo.ui.devicemanagement.model

/** The consent screen (A2): besides its buttons, "more", which asks for the full terms. */
interface OnPersonalInfoListener : OnBaseButtonListener {
    /**
     * Opening the terms is separate from consenting, which still comes through onActive.
     */
    fun onMore()
}
