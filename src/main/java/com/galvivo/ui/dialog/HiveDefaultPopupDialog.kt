/*
 * Builds the default popup with title, message, sub, main and close controls from shared
 * HivePopupDialogParams. Builder.create first loads the layout and hides any button whose text is
 * empty. It then binds the texts and routes every click through one handler that runs the matching
 * listener and dismisses. Listener setters on the Builder only take effect if called before
 * create().
 */
package com.galvivo.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

open class HiveDefaultPopupDialog internal constructor(
    params: HivePopupDialogParams
) : HivePopupDialog(params) {
    /**
     * Hides a button container when its text is empty, and shows the spacer only when both buttons
     * have text, so a single button stands without a gap.
     */
    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {

        // The layout is looked up by name at runtime through Resource, not by a generated R id.
        setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))

        if(TextUtils.isEmpty(params.subButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_sub_button")).visibility = View.GONE
        }

        if(TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_main_button")).visibility = View.GONE
        }

        if(!TextUtils.isEmpty(params.subButtonText) && !TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_space")).visibility = View.VISIBLE
        }
    }
    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        val title = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_title"))
        val message = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_message"))
        val subButton = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button"))
        val mainButton = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button"))
        val closeButton = findViewById<HiveAnimationButton>(Resource.getViewId(params.context, "hive_default_popup_dialog_close"))

        // An empty title or message collapses its view with GONE instead of showing blank text.
        if (TextUtils.isEmpty(params.title)) {
            title?.apply { visibility = View.GONE }
        } else {
            title?.apply { text = params.title }
        }

        if (TextUtils.isEmpty(params.message)) {
            message?.apply { visibility = View.GONE }
        } else {
            message?.apply { text = params.message }
        }

        if(!TextUtils.isEmpty(params.subButtonText) && subButton != null) {
            subButton.apply { text = params.subButtonText }
        }

        if(!TextUtils.isEmpty(params.mainButtonText ) && mainButton != null) {
            mainButton.apply { text = params.mainButtonText }
        }

        // The close button appears only when a closeButtonListener was supplied.
        if(params.closeButtonListener == null && closeButton != null) {
            closeButton.apply { visibility = View.GONE }
        }

        // Dispatches the click to the matching button listener, then closes the dialog
        val buttonClicked = View.OnClickListener { view ->
            Handler(Looper.getMainLooper()).post {
                // The click is matched by view id against each button. A button that was not found
                // has a null id and so never matches.
                when (view.id) {
                    subButton?.id -> {
                        params.subButtonListener?.onClick(view)
                    }
                    mainButton?.id -> {
                        params.mainButtonListener?.onClick(view)
                    }
                    closeButton?.id -> {
                        params.closeButtonListener?.onClick(view)
                    }
                }
                // dismiss runs after any click, even when the matching listener is null.
                dismiss()
            }
        }

        subButton?.setTouchEffect { buttonClicked.onClick(it) }
        mainButton?.setTouchEffect { buttonClicked.onClick(it) }
        // The close button passes itself, not the callback argument, into the shared handler.
        closeButton.setOnClickedListener { buttonClicked.onClick(closeButton) }

        // Cancel and dismiss listeners are attached only when set, leaving the Dialog defaults
        // otherwise.
        if (params.cancelListener != null) {
            setOnCancelListener(params.cancelListener)
        }
        if (params.dismissListener != null) {
            setOnDismissListener(params.dismissListener)
        }
    }

    class Builder(context: Context) : HivePopupDialog.Builder(context) {

        /**
         * The layout must be loaded before the button setting runs, because the setting looks up
         * views in the content that the load just set.
         */
        override fun create(): HiveDefaultPopupDialog {
            val dialog = HiveDefaultPopupDialog(hivePopupDialogParams)

            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)

            return dialog
        }

        /**
         * On API 24 and above, the flag-taking Html.fromHtml overload is used with legacy mode,
         * and older versions take the one-argument form. The cast keeps the chain typed as this
         * Builder.
         */
        fun setHtmlMessage(message: String): Builder {
            return if (Build.VERSION.SDK_INT < 24) {
                setMessage(Html.fromHtml(message)) as Builder
            } else {
                setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)) as Builder
            }
        }

        /**
         * The listener is stored in the shared params and is read when create() binds it.
         */
        fun setCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }

        fun setDismissListener(listener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }
    }

}
