package com.galvivo.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window

/**
 * Base of the SDK's native popups. A subclass loads its layout in [hivePopupDialogLoadLayout] and binds the texts and
 * listeners of [HivePopupDialogParams] in [hivePopupDialogButtonSetting]; its nested [Builder] collects the params and
 * calls both, in that order, from `create()`.
 */
abstract class HivePopupDialog(params: HivePopupDialogParams) : Dialog(params.context) {

    init {
        // requestWindowFeature must come before any content view is set, so it runs here, ahead of
        // the subclass's layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the layout's own shape and corners show through.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /** Sets the content view; runs before [hivePopupDialogButtonSetting]. */
    abstract fun hivePopupDialogLoadLayout(params: HivePopupDialogParams)

    /** Binds the texts and listeners of [params] to the views of the loaded layout. */
    abstract fun hivePopupDialogButtonSetting(params: HivePopupDialogParams)

    /** What a popup shows and whom its buttons call; a text left null hides its view. */
    class HivePopupDialogParams(val context: Context) {
        /** Kind of native popup: a plain notice, or the notice shown to a blocked user. */
        enum class NativeDialogType { DEFAULT, BLACKLIST }

        // A popup is a plain notice unless the subclass's builder sets another type.
        var dialogType: NativeDialogType = NativeDialogType.DEFAULT
        var title: CharSequence? = null
        var message: CharSequence? = null
        var subButtonText: CharSequence? = null
        var mainButtonText: CharSequence? = null
        var closeButtonText: CharSequence? = null
        var subButtonListener: View.OnClickListener? = null
        var mainButtonListener: View.OnClickListener? = null
        var closeButtonListener: View.OnClickListener? = null
        // The cancel and dismiss listeners have no setters on Builder, so callers set them on the
        // params object directly.
        var cancelListener: DialogInterface.OnCancelListener? = null
        var dismissListener: DialogInterface.OnDismissListener? = null
    }

    /** Collects the params of a popup; the subclass's builder creates the dialog from them. */
    abstract class Builder(context: Context) {
        /**
         * Each builder owns a single params object, which create() passes to the dialog it builds.
         */
        val hivePopupDialogParams = HivePopupDialogParams(context)

        abstract fun create(): HivePopupDialog

        /**
         * Setters return the base Builder type. create() is declared here, so a chain can still
         * end with it.
         */
        fun setTitle(title: CharSequence): Builder {
            hivePopupDialogParams.title = title
            return this
        }

        fun setMessage(message: CharSequence): Builder {
            hivePopupDialogParams.message = message
            return this
        }

        /** The left button; its listener runs before the popup closes. */
        fun setSubButton(text: CharSequence, listener: View.OnClickListener): Builder {
            hivePopupDialogParams.subButtonText = text
            hivePopupDialogParams.subButtonListener = listener
            return this
        }

        /** The right (main) button; its listener runs before the popup closes. */
        fun setMainButton(text: CharSequence, listener: View.OnClickListener): Builder {
            hivePopupDialogParams.mainButtonText = text
            hivePopupDialogParams.mainButtonListener = listener
            return this
        }

        /** The close button; without one the popup shows none. */
        fun setCloseButton(text: CharSequence, listener: View.OnClickListener): Builder {
            hivePopupDialogParams.closeButtonText = text
            hivePopupDialogParams.closeButtonListener = listener
            return this
        }
    }
}
