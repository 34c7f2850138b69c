package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

/**
 * One promotion page inside PromotionDialog: a web view (posted the page's url with the post data PromotionDialog
 * gives) in a frame the subclass sizes, with native close and "don't show today" buttons where the subclass keeps
 * them. A page may also ask for them itself through the `promotion://close` and `promotion://force` links; every
 * other link goes to the scheme function PromotionDialog sets, then to HiveWebViewClient.
 *
 * @param info the page from the promotion list, or null for a page opened by url alone
 * @param forced "on" when the game asked for the pages (no "don't show today" button), otherwise "off"
 */
abstract class PromotionView(val activity: Activity, val info: WebViewInfo?, val forced: String) : FrameLayout(activity) {

    /** One page of the promotion list the server sent (promotionv2.Init "webview"). */
    class WebViewInfo(json: JSONObject, val url: String) {
        /** Appearance the server chose: "classic", "fullscreen" or "frame". */
        class Appearance(val type: String?)

        /** Whether a banner is shown as a web page (use == 1) rather than as its image. */
        class WebBanner(val use: Int?)

        /** The image of an image banner and the link its tap opens. */
        class BannerDetail(val imageUrl: String, val link: String)

        /** "news", "notice", "spot" or "banner". */
        val typeWebView: String = json.optString("type")
        /**
         * A missing pid reads as 0.
         */
        val pid: Int = json.optInt("pid")
        /** "fullscreen" or "banner" when there is no appearance. */
        val style: String = json.optString("style")
        /**
         * A missing type stays null instead of becoming an empty string.
         */
        val appearance: Appearance? = json.optJSONObject("appearance")?.let { Appearance(it.optString("type", null)) }
        /**
         * An absent use stays null, keeping "not set" apart from 0.
         */
        val webBanner: WebBanner? = json.optJSONObject("web_banner")?.let { WebBanner(if (it.has("use")) it.optInt("use") else null) }
        val bannerDetail: BannerDetail? = json.optJSONObject("banner_detail")?.let { BannerDetail(it.optString("image"), it.optString("link")) }

        override fun toString(): String =
            "WebViewInfo(typeWebView=$typeWebView, pid=$pid, style=$style, appearance=${appearance?.type}, webBanner=${webBanner?.use}, url=$url)"
    }

    interface ButtonClickedListener {
        fun onClose()
        /** "Don't show today" for the page [pid] of [type] (the WebViewInfo's typeWebView). */
        fun onForce(type: String, pid: Int)
    }

    companion object {
        /** Links a page uses to reach the native view: promotion://close and promotion://force. */
        const val SCHEME = "promotion"
    }

    var webView: HiveWebView? = null
        protected set
    /** The url loaded; PromotionViewFullscreen(activity, url, …) sets it without a WebViewInfo. */
    protected var url: String = info?.url ?: ""
    protected var postData: String? = null
    private var schemeEventFunc: ((Scheme) -> Boolean)? = null
    protected var buttonClickedListener: ButtonClickedListener? = null

    /** Whether the subclass keeps the native close and force buttons (custom views leave them to the page). */
    protected open val hasNativeButtons: Boolean = true

    /** Sizes the page's frame inside this full-window view. */
    protected abstract fun frameLayoutParams(): LayoutParams

    fun setSchemeEventFunc(f: (Scheme) -> Boolean) {
        schemeEventFunc = f
    }

    fun setMPostdata(postData: String) {
        this.postData = postData
    }

    fun setOnButtonClickedListener(listener: ButtonClickedListener) {
        buttonClickedListener = listener
    }

    /** Builds the view and loads the page. */
    open fun show() {
        // Cleared first so that a repeated show() after reCreate does not stack a second frame.
        removeAllViews()
        onCreateView()
        load()
    }

    /** Builds the view again (after a configuration change) and reloads the page. */
    fun reCreate() {
        LoggerImpl.d("[PromotionView] reCreate $info")
        show()
    }

    protected open fun onCreateView() {
        // Inflated without attaching, so that addView can apply the frame size the subclass chose.
        val frame = LayoutInflater.from(activity).inflate(Resource.getLayoutId(activity, "promotion_view"), this, false)
        addView(frame, frameLayoutParams())
        webView = frame.findViewById<HiveWebView>(Resource.getViewId(activity, "promotion_view_webview")).also { setUpWebView(it) }
        val close = frame.findViewById<HiveAnimationButton>(Resource.getViewId(activity, "promotion_view_close"))
        val force = frame.findViewById<View>(Resource.getViewId(activity, "promotion_view_force"))
        close.visibility = if (hasNativeButtons) View.VISIBLE else View.GONE
        close.setOnClickedListener { buttonClickedListener?.onClose() }
        // Force needs both the native buttons and canForce(). The listeners are bound either way.
        force.visibility = if (hasNativeButtons && canForce()) View.VISIBLE else View.GONE
        force.setOnClickListener { onForceClicked() }
    }

    /** "Don't show today" is offered only for a listed page the game did not ask for. */
    protected fun canForce(): Boolean = info != null && forced != "on"

    protected fun onForceClicked() {
        // Without info there is no type or pid to report, so nothing happens.
        val info = info ?: return
        // The "don't show today" choice is reported first, then the page closes.
        buttonClickedListener?.onForce(info.typeWebView, info.pid)
        buttonClickedListener?.onClose()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView(view: HiveWebView) {
        view.settings.javaScriptEnabled = true
        view.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                // The comparison is case-sensitive against the scheme as written in the link.
                if (scheme.scheme == SCHEME) {
                    when (scheme.host) {
                        "close" -> {
                            buttonClickedListener?.onClose()
                            return true
                        }
                        "force" -> {
                            // A force link on a page that cannot be forced still closes it.
                            if (canForce()) onForceClicked() else buttonClickedListener?.onClose()
                            return true
                        }
                    }
                }
                // The dialog's function sees every other link first, including unknown promotion
                // hosts, before the default handling.
                if (schemeEventFunc?.invoke(scheme) == true) return true
                return super.schemeEvent(view, scheme)
            }
        }
    }

    private fun load() {
        val view = webView ?: return
        val postData = this.postData
        // With post data the page is POSTed, with the envelope added if the data is a JSON object.
        // Without it, the page is a plain GET.
        if (postData == null) view.loadUrl(url) else view.postUrlCI(url, postData.toByteArray(Charsets.UTF_8))
    }

    /** A frame of the given share of the window, centred. */
    protected fun centredFrame(widthShare: Float, heightShare: Float): LayoutParams {
        val metrics = activity.resources.displayMetrics
        // Each share is of the display, so 0.9 × 1080 px gives a width of 972 px.
        return LayoutParams((metrics.widthPixels * widthShare).toInt(), (metrics.heightPixels * heightShare).toInt(),
            android.view.Gravity.CENTER)
    }

    protected fun fullFrame(): LayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}
