/*
 * Builds an exit confirmation popup from a more-games response and forwards its button, cancel and
 * show events to an optional listener. The constructor builds a PromotionPopupDialog whose buttons
 * depend on the under-13 age gate, then adjusts the title and layout views. show() posts the
 * display to the main looper and uses bShowing to block repeat displays. Any dismissal clears that
 * flag and finishes the host activity, so cancelling the popup also closes the activity.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource

class PromotionExitDialog internal constructor(activity: Activity, responseApiMoregames : MoreGames.MoreGamesResponse, listener: PromotionExitDialogListener?) {
    private val exitDialog: PromotionPopupDialog
    /**
     * Set by show() before the posted display runs and cleared only by the dismiss listener, so
     * two quick calls to show() still display the dialog once.
     */
    private var bShowing = false

    interface PromotionExitDialogListener {
        fun onExit()
        fun onMoreGames()
        fun onCancel()
        fun onDialogShow()
    }

    private fun cancelListener(listener: PromotionExitDialogListener?) = DialogInterface.OnCancelListener {
                listener?.onCancel()
            }

    /**
     * The close button reports onCancel, while the sub button and the under-13 main button report
     * onExit.
     */
    private fun closeButtonListener(listener: PromotionExitDialogListener?) = object : View.OnClickListener {
        override fun onClick(view: View) {
            listener?.onCancel()
        }
    }

    private fun mainCloseButtonListener(listener: PromotionExitDialogListener?) = object : View.OnClickListener {
        override fun onClick(view: View) {
            listener?.onExit()
        }
    }

    private fun subButtonListener(listener: PromotionExitDialogListener?) = object : View.OnClickListener {
        override fun onClick(view: View) {
            listener?.onExit()
        }
    }

    private fun showListener(listener: PromotionExitDialogListener?) = object : DialogInterface.OnShowListener {
        override fun onShow(dialog: DialogInterface) {
            listener?.onDialogShow()
        }
    }

    fun show() {
        // 여러번 표시되지 않도록 처리
        if (bShowing)
            return

        bShowing = true
        // Posting to the main looper lets show() be called from any thread; the dialog appears on
        // a later pass of the main loop.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                exitDialog.show()
            }
        })
    }

    /**
     * Dialog.cancel() runs the cancel listener and then dismisses, so this also resets bShowing
     * and finishes the activity.
     */
    fun cancel() {
        exitDialog.cancel()
    }

    init {

        /*
         * 종료 팝업
         */
        exitDialog = PromotionPopupDialog.Builder(activity).run {
            setTitle(responseApiMoregames.labelMsg)
            setCloseButton(responseApiMoregames.labelCancel, closeButtonListener(listener))

            // 13세 미만이 아닌 사용자 - 종료, 더 가지러가기 버튼 표시
            if(ConfigurationImpl.ageGateU13.not()) {
                setSubButton(responseApiMoregames.labelClose, subButtonListener(listener))
                setMainButton(responseApiMoregames.labelMore, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // A blank URL skips opening the link, but onMoreGames is still reported.
                        if( responseApiMoregames.url.isNotBlank() ) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(responseApiMoregames.url))
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.startActivityCatching(intent) { }
                        }

                        listener?.onMoreGames()
                    }
                })
            } else {    // 13세 미만 사용자 - 종료 버튼만 표시
                setMainButton(responseApiMoregames.labelClose, mainCloseButtonListener(listener))
            }

            create()
        }

        exitDialog.setCancelable(true)
        exitDialog.setOnCancelListener(cancelListener(listener))
        exitDialog.setOnDismissListener {
            bShowing = false
            // Runs on every dismissal, whatever the cause, so the host activity always closes with
            // the popup.
            activity.finish()
        }
        exitDialog.setOnShowListener(showListener(listener))

        // 팝업 메시지 설정
        exitDialog.findViewById<TextView>(Resource.getViewId(activity, "hive_default_popup_dialog_title")).apply{
            // Lets a long title message wrap to at most three centered lines.
            maxLines = 3
            gravity = Gravity.CENTER
        }

        // 팝업 Layout 설정
        exitDialog.findViewById<View>(Resource.getViewId(activity, "hive_default_popup_top_margin")).apply {
            layoutParams.apply {
                height = Resource.getDimensionPixelSize(activity, "com_galvivo_sdk_exit_popup_text_margin_top")
            }
        }.run {
            // Reassigning the same params object makes the view apply the changed height; mutating
            // the fields alone does not request a new layout.
            layoutParams = layoutParams
        }

        // 팝업 버튼 Layout 설정
        exitDialog.findViewById<ConstraintLayout>(Resource.getViewId(activity, "popup_button_area_layout")).apply {
            val layoutParam = layoutParams as ViewGroup.MarginLayoutParams
            // Only the top margin is set, from a dimension resource; the other sides are zero.
            layoutParam.setMargins(0,Resource.getDimensionPixelSize(activity, "com_galvivo_sdk_exit_popup_button_layout_margin_top"), 0,0)
        }
    }
}
