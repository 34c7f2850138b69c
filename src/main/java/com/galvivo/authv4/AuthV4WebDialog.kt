package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import androidx.core.widget.ContentLoadingProgressBar
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.service.R
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

/**
 * The web page dialog of the AuthV4 pages (sign-in, terms, adult confirmation, profile), on the inquiry dialog's
 * layout: it loads [url] by POST with [request] and closes by its close button, the back key, or the page's answer,
 * a `c2s://<answerHost>?...` URL. [onFinish] then gets that answer, or null when the user closed the page.
 */
internal class AuthV4WebDialog(
    activity: Activity,
    private val url: String,
    private val request: JSONObject,
    private val answerHost: String?,
    private val onFinish: (Scheme?) -> Unit,
) : Dialog(activity, android.R.style.Theme_Black_NoTitleBar) {

    private lateinit var webView: HiveWebView
    private lateinit var progressBar: ContentLoadingProgressBar
    /**
     * Set only by the first matching answer and read once in the dismiss listener.
     */
    private var answer: Scheme? = null

    init {
        // Every way of closing ends in dismiss, so onFinish runs once with the answer, or with
        // null when the user closed the page.
        setOnDismissListener { onFinish(answer) }
        Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hive_authv4_social_dialog)
        findViewById<HiveAnimationButton>(R.id.closeButton).setOnClickedListener { dismiss() }
        progressBar = findViewById(R.id.progressBar)
        // Kept hidden until the first page starts loading.
        progressBar.hide()
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = Client()
        LoggerImpl.i(TAG, "[AuthV4WebDialog] load $url")
        // The request JSON is posted as its UTF-8 bytes.
        webView.postUrlCI(url, request.toString().toByteArray(Charsets.UTF_8))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the page history first and closes the dialog only from the first page.
        if (webView.canGoBack()) webView.goBack()
        else @Suppress("DEPRECATION") super.onBackPressed()
    }

    private inner class Client : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            // Only c2s with the given host is an answer. With a null answerHost the page cannot
            // answer and closes only by the user.
            if (scheme.scheme == SCHEME && answerHost != null && scheme.host == answerHost) {
                LoggerImpl.i(TAG, "[AuthV4WebDialog] answer ${scheme.url}")
                // Later answers are ignored but still consumed, so they never reach the base
                // client.
                if (answer == null) {
                    answer = scheme
                    dismiss()
                }
                return true
            }
            return super.schemeEvent(view, scheme)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.show()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progressBar.hide()
        }
    }

    companion object {
        private const val TAG = "AuthV4"

        /** The scheme of a page's answer to the SDK. */
        const val SCHEME = "c2s"
    }
}
