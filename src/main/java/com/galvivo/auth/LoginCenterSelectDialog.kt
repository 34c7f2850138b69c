/*
 * Shows a full-screen dialog whose web view posts form data to a URL, then waits for the page to
 * trigger a callback scheme that carries the user's choice. Both constructors build the dialog
 * right away: they size a custom top bar to the screen, wire a close control with press-colour
 * animations, and start the web view load. WebViewCallBack watches scheme events, stores the
 * chosen value in select and dismisses the dialog. The dismiss listener then hands select to the
 * caller, so closing the dialog by any route ends in exactly one onWebViewFinish call.
 */
package com.galvivo.auth

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.effect.ColorAnimation

import java.io.UnsupportedEncodingException

/**
 * Wraps a Dialog rather than extending it. Callers construct it, call show(), and receive the
 * result only through AuthLoginCenterSelectDialogListener when the dialog goes away.
 */
class LoginCenterSelectDialog {
    interface AuthLoginCenterSelectDialogListener {
        fun onWebViewFinish(select: String?)
    }

    /**
     * Assigned in both constructors by onCreateWebViewDialog, so it is ready before show,
     * isShowing or dismiss can run.
     */
    private lateinit var webViewDialog: Dialog

    private var authLoginCenterSelectDialogListener: AuthLoginCenterSelectDialogListener? = null

    internal val activity: Activity

    private lateinit var closeButtonAnimation: ColorAnimation
    private lateinit var closeButtonTextAnimation: ColorAnimation
    private lateinit var topLayout: RelativeLayout
    private lateinit var hiveLogo: ImageView
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView

    /**
     * Stays null until a matching scheme event sets it, so a dialog closed with the close control
     * or by other means reports null.
     */
    private var select: String? = null

    /**
     * Only the second constructor sets scheme and host. With the first constructor they stay null,
     * so the first branch of schemeEvent matches only when the event's scheme and host are also
     * null, because TextUtils.equals treats two nulls as equal.
     */
    private var scheme: String? = null
    private var host: String? = null

    internal constructor(
        activity: Activity,
        url: String,
        postData: String,
        onPostWebViewListener: AuthLoginCenterSelectDialogListener?
    ) {
        LoggerImpl.iL(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.iR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url")

        this.activity = activity
        authLoginCenterSelectDialogListener = onPostWebViewListener
        webViewDialog = onCreateWebViewDialog(url, postData)
    }

    internal constructor(
        activity: Activity,
        url: String,
        postData: String,
        scheme: String,
        host: String,
        onPostWebViewListener: AuthLoginCenterSelectDialogListener?
    ) {
        LoggerImpl.iL(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.iR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url")

        this.activity = activity
        this.scheme = scheme
        this.host = host
        authLoginCenterSelectDialogListener = onPostWebViewListener
        webViewDialog = onCreateWebViewDialog(url, postData)
    }

    fun show() {
        LoggerImpl.i(Auth.TAG, "[AuthLoginCenterSelectDialog] show")

        // Posting to the main looper lets show be called from any thread. The dialog appears on a
        // later main-thread pass, not during this call.
        Handler(Looper.getMainLooper()).post { webViewDialog.show() }
    }

    private fun onCreateWebViewDialog(strURL: String, postData: String): Dialog {
        val authWebViewDialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        // Fires for every dismissal, including the delayed dismiss from the close control and the
        // dismiss from schemeEvent.
        authWebViewDialog.setOnDismissListener {
            authLoginCenterSelectDialogListener?.onWebViewFinish(select)
        }

        // Setup layouts
        authWebViewDialog.setContentView(Resource.getLayoutId(activity, "social_dialog"))
        topLayout = authWebViewDialog.findViewById(Resource.getViewId(activity, "social_DialogTopBar"))
        val webView = authWebViewDialog.findViewById<HiveWebView>(Resource.getViewId(activity, "social_HiveWebview"))
        val spinner = authWebViewDialog.findViewById<ProgressBar>(Resource.getViewId(activity, "social_HiveSpinner"))
        hiveLogo = authWebViewDialog.findViewById(Resource.getViewId(activity, "social_HiveHome"))
        closeButton = authWebViewDialog.findViewById(Resource.getViewId(activity, "social_BackToGameArrow"))
        closeButtonText = authWebViewDialog.findViewById(Resource.getViewId(activity, "social_BackToGame"))

        // Must come after the findViewById assignments above, because it reads the lateinit view
        // fields.
        updateNativeTopBar()

        // spinner hide
        spinner.visibility = View.GONE

        val topTextColor = Color.argb(117, 255, 255, 255)
        val bottomTextColor = Color.argb(117, 0, 0, 0)
        val duration: Long = 150

        // Each animation runs over 150 ms, taking the text from white to translucent white and the
        // arrow from transparent to translucent black.
        closeButtonTextAnimation = ColorAnimation(closeButtonText, Color.WHITE, topTextColor, duration)
        closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, bottomTextColor, duration)

        closeButtonText.setOnTouchListener{view, event -> onCloseButtonTouch(event, duration)}

        // Event x is relative to the arrow, so it is shifted by the gap between the two views'
        // left edges to match the text view's frame that onCloseButtonTouch expects. For example,
        // text.left 900, arrow.left 1000 and x 5 give 105. The hit test then checks 900+105=1005,
        // which lies inside the arrow.
        closeButton.setOnTouchListener { v, event ->
            val x = event.x
            val closeButtonLeft = closeButton.left
            val closeButtonTextLeft = closeButtonText.left

            event.setLocation(x + (closeButtonLeft - closeButtonTextLeft), event.y)
            onCloseButtonTouch(event, duration)
        }

        createWebView(webView, strURL, postData)
        return authWebViewDialog
    }

    /**
     * when_ms is the animation duration, so a tap that ends inside the control lets the press
     * animation finish before dismiss runs. The hit rectangle spans from the text's top-left
     * corner to the arrow's bottom-right corner. Adding rect.left and rect.top turns the
     * view-relative event into parent coordinates.
     */
    private fun onCloseButtonTouch(event: MotionEvent, when_ms: Long): Boolean {
        val rect = Rect(
            closeButtonText.left,
            closeButtonText.top,
            closeButton.right,
            closeButton.bottom
        )
        // Returning true on DOWN claims the gesture, so MOVE and UP events follow. Any other
        // action, such as CANCEL, returns false and leaves the colours unchanged.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_MOVE -> {
                val isInside = rect.contains(rect.left + event.x.toInt(), rect.top + event.y.toInt())
                if (isInside) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            MotionEvent.ACTION_UP -> {
                val isInside = rect.contains(rect.left + event.x.toInt(), rect.top + event.y.toInt())
                if (isInside) {
                    val runnable = Runnable { dismiss() }
                    Handler(Looper.getMainLooper()).postDelayed(runnable, when_ms)
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }

            else -> return false
        }
        return true
    }

    /**
     * Scales a design size by the screen width in dp, using different breakpoints depending on
     * orientation. Non-text results are floored and converted from dp to pixels. Text results are
     * only rounded, because TextView.textSize takes sp. Worked example in portrait at 360 dp wide
     * and density 3: 68/1.7777778 = 38.25, floored to 38 dp, gives 114 px. Text size 28 becomes
     * 15.75, rounded to 16 sp.
     */
    private fun setTopBarSize(size: Int, isText: Boolean): Int {
        var result = size.toFloat()
        val displayMetrics = activity.resources.displayMetrics
        // isInMultiWindowMode exists only from API 24, so the SDK check guards the call before
        // choosing between the two display-size helpers.
        val displaySize = if (Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode)
            Android.getDisplaySize(activity)
        else
            Android.getRealDisplaySize(activity)
        val widthDp = displaySize.x / displayMetrics.density
        val heightDp = displaySize.y / displayMetrics.density

        when {
            // Only a strictly wider screen uses the landscape table. A square screen falls through
            // to the portrait table.
            widthDp > heightDp -> {
                when {
                    widthDp.toInt() >= 1024 -> result /= 1f
                    widthDp.toInt() >= 768 -> result /= 1.25f
                    widthDp.toInt() >= 736 -> result /= 1.3043479f
                    widthDp.toInt() >= 640 -> result /= 1.5f
                    widthDp.toInt() >= 568 -> result /= 1.6901408f
                    else -> result /= 2f
                }
            }
            else -> {
                when {
                    widthDp.toInt() >= 640 -> result /= 1f
                    widthDp.toInt() >= 600 -> result /= 1.0666667f
                    widthDp.toInt() >= 480 -> result /= 1.3333334f
                    widthDp.toInt() >= 414 -> result /= 1.5458937f
                    widthDp.toInt() >= 360 -> result /= 1.7777778f
                    // At this point the condition is always true, so widths below 360 dp halve the
                    // size.
                    widthDp.toInt() < 360 -> result /= 2f
                }
            }
        }

        if (!isText)
            result = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                Math.floor(result.toDouble()).toInt().toFloat(),
                displayMetrics
            )
        return Math.round(result)
    }

    private fun updateNativeTopBar() {
        // Each number is a design-unit size passed through setTopBarSize. The layout params
        // objects are changed in place.
        topLayout.layoutParams.height = setTopBarSize(68, false)

        var layoutParams = hiveLogo.layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = setTopBarSize(134, false)
        layoutParams.height = setTopBarSize(44, false)
        layoutParams.leftMargin = setTopBarSize(16, false)

        layoutParams = closeButton.layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = setTopBarSize(16, false)
        layoutParams.height = setTopBarSize(26, false)
        layoutParams.rightMargin = setTopBarSize(20, false)

        layoutParams = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        layoutParams.rightMargin = setTopBarSize(10, false)

        closeButtonText.textSize = setTopBarSize(28, true).toFloat()

        topLayout.invalidate()
    }

    private fun createWebView(webView: HiveWebView, strURL: String, postData: String): View {
        // The body is always posted, even when empty. Kotlin's toByteArray encodes it as UTF-8.
        val body = if (TextUtils.isEmpty(postData)) "" else postData

        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.setPadding(0, 0, 0, 0)
        webView.setWebViewClient(WebViewCallBack())
        webView.settings.javaScriptEnabled = true
        try {
            webView.postUrlCI(strURL, body.toByteArray())
        } catch (e: UnsupportedEncodingException) {
            // On this exception only a warning is logged, and the dialog is still returned without
            // having loaded the page.
            LoggerImpl.w(Auth.TAG, "[LoginCenterSelectDialog] createWebView Exception : $e")
        }

        return webView
    }

    /**
     * Reports the state of the wrapped dialog, not of the loading indicator.
     */
    val isShowing: Boolean
        get() {
            return webViewDialog.isShowing
        }

    internal fun dismiss() {
        webViewDialog.dismiss()
    }

    inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * Created lazily on the first page start, so its message is only resolved once a page
         * begins loading.
         */
        internal val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(activity).apply {
                // Falls back to a fixed English message when the string resource lookup returns
                // null.
                setMessage(setLoadingText())
            }
        }
        /**
         * Set by the first matched scheme and never reset, so any later matching events go to
         * super.schemeEvent.
         */
        var isProgressingScheme = false

        private fun setLoadingText(): String {
            var loading = Resource.getString("hive_logincenter_select_dialog_loading")
            if (loading == null) {
                loading = "Loading..."
            }
            return loading
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] onPageStarted url: $url")
            webProgressDialog.show()
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent: $scheme")

            try {
                if (TextUtils.equals(this@LoginCenterSelectDialog.scheme, scheme.scheme) &&
                    TextUtils.equals(this@LoginCenterSelectDialog.host, scheme.host) &&
                    !isProgressingScheme) {

                    isProgressingScheme = true

                    this@LoginCenterSelectDialog.select = scheme.url

                    if (webProgressDialog.isShowing) {
                        webProgressDialog.dismiss()
                    }
                    webViewDialog.dismiss()
                    return true
                } else if (TextUtils.equals("c2s", scheme.scheme)
                    && TextUtils.equals("logincenter", scheme.host) && !isProgressingScheme) {
                    isProgressingScheme = true
                    this@LoginCenterSelectDialog.select = scheme.parameter["vid"]
                    webViewDialog.dismiss()
                    return true
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent Exception : $e")
            }

            return super.schemeEvent(view, scheme)
        }

        /**
         * Calls super first, then hides the loading indicator if onPageStarted showed it.
         */
        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] onPageFinished url: $url")
            super.onPageFinished(view, url)
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
        }
    }
}
