package com.galvivo.auth

import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

/**
 * The maintenance notice popup: title, message, up to three buttons (sub, main, close) and a countdown. When the
 * countdown runs out the builder's [Builder.timer] becomes [REMAINING_TIME_OVER] and the popup closes. A BLACKLIST
 * popup shows its message as HTML, with working links.
 */
class AuthMaintenancePopupDialog internal constructor(
    params: HivePopupDialogParams,
    private val builder: Builder,
) : HivePopupDialog(params) {
    companion object {
        /** The builder's timer once the countdown has run out. */
        const val REMAINING_TIME_OVER = -1
    }

    private val handler = Handler(Looper.getMainLooper())
    private var timerView: TextView? = null

    /** Counts the builder's timer down each second, shows it, and closes the popup at zero. */
    private val tick = object : Runnable {
        override fun run() {
            builder.timer -= 1
            if (builder.timer <= 0) {
                builder.timer = REMAINING_TIME_OVER
                dismiss()
            } else {
                showTimer()
                handler.postDelayed(this, 1000L)
            }
        }
    }

    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        // Buttons with no text are hidden; the spacer appears only when both buttons are shown.
        setContentView(Resource.getLayoutId(params.context, "hive_maintenance_popup"))

        if (TextUtils.isEmpty(params.subButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "hive_maintenance_popup_button_sub_button")).visibility = View.GONE
        }
        if (TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "hive_maintenance_popup_button_main_button")).visibility = View.GONE
        }
        if (!TextUtils.isEmpty(params.subButtonText) && !TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "hive_maintenance_popup_button_space")).visibility = View.VISIBLE
        }
    }

    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        val title = findViewById<TextView>(Resource.getViewId(params.context, "hive_maintenance_popup_dialog_title"))
        val message = findViewById<TextView>(Resource.getViewId(params.context, "hive_maintenance_popup_dialog_message"))
        val subButton = findViewById<TextView>(Resource.getViewId(params.context, "hive_maintenance_popup_dialog_sub_button"))
        val mainButton = findViewById<TextView>(Resource.getViewId(params.context, "hive_maintenance_popup_dialog_main_button"))
        val closeButton = findViewById<HiveAnimationButton>(Resource.getViewId(params.context, "hive_maintenance_popup_dialog_close"))
        timerView = findViewById<TextView>(Resource.getViewId(params.context, "hive_maintenance_popup_dialog_timer"))

        if (TextUtils.isEmpty(params.title)) title?.visibility = View.GONE else title?.text = params.title

        if (TextUtils.isEmpty(params.message)) {
            message?.visibility = View.GONE
        } else if (params.dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            message?.text = fromHtml(params.message.toString())
            message?.movementMethod = LinkMovementMethod.getInstance()
        } else {
            message?.text = params.message
        }

        subButton?.text = params.subButtonText
        mainButton?.text = params.mainButtonText

        // Without a close listener the close button is hidden.
        if (params.closeButtonListener == null) closeButton.visibility = View.GONE

        if (builder.timer > 0) showTimer() else timerView?.visibility = View.GONE

        // Dispatches the click to the matching button listener, then closes the popup, whose dismissal runs the action.
        val buttonClicked = View.OnClickListener { view ->
            handler.post {
                when (view.id) {
                    subButton?.id -> params.subButtonListener?.onClick(view)
                    mainButton?.id -> params.mainButtonListener?.onClick(view)
                    closeButton.id -> params.closeButtonListener?.onClick(view)
                }
                dismiss()
            }
        }
        subButton?.setTouchEffect { buttonClicked.onClick(it) }
        mainButton?.setTouchEffect { buttonClicked.onClick(it) }
        closeButton.setOnClickedListener { buttonClicked.onClick(closeButton) }

        params.cancelListener?.let { setOnCancelListener(it) }
        params.dismissListener?.let { setOnDismissListener(it) }
    }

    override fun onStart() {
        super.onStart()
        handler.removeCallbacks(tick)
        if (builder.timer > 0) handler.postDelayed(tick, 1000L)
    }

    override fun onStop() {
        handler.removeCallbacks(tick)
        super.onStop()
    }

    /** The time left as h:mm:ss. */
    private fun showTimer() {
        val left = builder.timer
        val text = String.format("%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
        timerView?.text = Resource.getString(context, "hive_maintenance_remaining_time", text) ?: text
    }

    private fun fromHtml(html: String): CharSequence =
        if (Build.VERSION.SDK_INT < 24) @Suppress("DEPRECATION") Html.fromHtml(html) else Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)

    class Builder(context: android.content.Context) : HivePopupDialog.Builder(context) {
        /** Seconds left on the countdown (0: none); [REMAINING_TIME_OVER] once it has run out. */
        var timer: Int = 0
            internal set

        /** Layout loads before the buttons are bound, which look up its views. */
        override fun create(): AuthMaintenancePopupDialog {
            val dialog = AuthMaintenancePopupDialog(hivePopupDialogParams, this)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return dialog
        }

        /** Seconds until the notice closes by itself; 0 or less shows no countdown. */
        fun setTimer(seconds: Int): Builder {
            timer = seconds.coerceAtLeast(0)
            return this
        }

        fun setDialogType(type: HivePopupDialogParams.NativeDialogType): Builder {
            hivePopupDialogParams.dialogType = type
            return this
        }

        /** Applied only when set; otherwise the popup keeps its default cancel handling. */
        fun setCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }

        fun setDissmissListener(listener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }
    }
}
