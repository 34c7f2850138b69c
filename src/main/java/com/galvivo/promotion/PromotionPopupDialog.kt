package com.galvivo.promotion

import android.content.Context
import com.galvivo.ui.dialog.HiveDefaultPopupDialog
import com.galvivo.ui.dialog.HivePopupDialog

/** The promotion's native popup (the exit popup): the default popup's layout and buttons. */
class PromotionPopupDialog internal constructor(params: HivePopupDialog.HivePopupDialogParams) : HiveDefaultPopupDialog(params) {

    /**
     * The default popup's builder, with create returning this class so the promotion popup has its
     * own type.
     */
    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /** Layout first, then the buttons, which look up views from that layout. */
        override fun create(): PromotionPopupDialog {
            val dialog = PromotionPopupDialog(hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return dialog
        }
    }
}
