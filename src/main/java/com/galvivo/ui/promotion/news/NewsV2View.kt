package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import org.json.JSONObject

/**
 * The news page of NewsV2Activity. A subclass inflates its layout in [onCreateView] and sets [webView]; [initialize],
 * which the subclass calls once its own fields are set, builds the view and loads [url], posting [basePostData]
 * (with the common envelope) when there is any. Back walks the page history first and then closes the activity.
 */
abstract class NewsV2View(val activity: Activity, val url: String, val basePostData: JSONObject?, val showBackButton: Boolean) :
    FrameLayout(activity) {

    enum class ViewType { FrameView, FullScreenView }

    /**
     * Must be set by the subclass before initialize(); the log line there throws otherwise.
     */
    lateinit var viewType: ViewType
    lateinit var webView: HiveWebView

    /** Hands every link of the page to NewsV2Activity's scheme handler first (see NewsV2Activity.schemeEventFunc). */
    var schemeEventFunc: ((Scheme) -> Boolean)? = null

    abstract fun onCreateView()

    @SuppressLint("SetJavaScriptEnabled")
    fun initialize() {
        // Comes first because it sets webView, which the next lines use.
        onCreateView()
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                // The activity's handler gets the first say; only links it leaves go to the base
                // client.
                if (schemeEventFunc?.invoke(scheme) == true) return true
                return super.schemeEvent(view, scheme)
            }
        }
        LoggerImpl.d("[NewsV2View] $viewType loads $url")
        // With no body the page is fetched by GET; otherwise the JSON body is posted as UTF-8.
        if (basePostData == null) webView.loadUrl(url)
        else webView.postUrlCI(url, basePostData.toString().toByteArray(Charsets.UTF_8))
    }

    fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else activity.finish()
    }
}
