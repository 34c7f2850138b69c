package com.galvivo.iapv4

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.R
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv2.lebi.LebiStore
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme

/**
 * A full-screen dialog with a store's web page, posted [body] at [url]. Closing it (its button, the back key or the
 * page's `interwork://close`) closes the hosting activity as well and then calls [onClose].
 *
 * The Lebi charge page ([ACTION_TYPE.ACTION_LEBISTORE]) pays a top-up with WeChat Pay by opening
 * `interwork://wxpay?appid=…&partnerid=…&prepayid=…&package=…&noncestr=…&timestamp=…&sign=…`: the order goes to
 * WeChat, and once WeChat has answered, a paid top-up is confirmed with the store and the page is loaded again.
 */
class IAPWebViewDialog(private val activity: Activity, private val type: ACTION_TYPE, private val url: String?,
                       private val body: String?, private val onClose: () -> Unit)
    : Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    enum class ACTION_TYPE {
        ACTION_LEBISTORE
    }

    private val webView: HiveWebView
    /**
     * close can be reached from the button, the back key, the page's link and load. This flag
     * makes the activity finish and onClose run only once.
     */
    private var closed = false

    init {
        setContentView(R.layout.hive_iap_webview_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The back key cancels, and the cancel listener sends that to close.
        setCancelable(true)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                // Any other scheme is left to the base client.
                if (scheme.scheme != "interwork") return super.schemeEvent(view, scheme)
                when (scheme.host) {
                    "close" -> close()
                    "wxpay" -> if (type == ACTION_TYPE.ACTION_LEBISTORE) payWithWeChat(scheme.parameter)
                    else -> LoggerImpl.w("[HiveIAP] IAPWebViewDialog unknown link: ${scheme.url}")
                }
                // Every interwork link is handled here and never loaded by the WebView.
                return true
            }
        }
        findViewById<View>(R.id.closeButton).setOnClickListener { close() }
        setOnCancelListener { close() }
    }

    override fun show() {
        super.show()
        // Loaded only once shown. With no page, the dialog closes at once.
        load()
    }

    private fun load() {
        val page = url
        if (page.isNullOrBlank()) {
            LoggerImpl.w("[HiveIAP] IAPWebViewDialog $type has no page")
            close()
            return
        }
        LoggerImpl.i("[HiveIAP] IAPWebViewDialog $type load $page")
        // With no body, "{}" is posted.
        webView.postUrlCI(page, (body ?: "{}").toByteArray(Charsets.UTF_8))
    }

    private fun payWithWeChat(order: Map<String, String>) {
        // A missing prepayid becomes an empty string for the order check.
        val prepayId = order["prepayid"].orEmpty()
        val sent = LebiOnWXPay.pay(activity, order) { errCode ->
            if (errCode != 0) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog WeChat Pay not paid: $errCode")
                // The dialog may have been closed while WeChat was open.
                if (isShowing) load()
                return@pay
            }
            LebiStore.mHelper.verifyOrder(prepayId) { result, balance ->
                LoggerImpl.i("[HiveIAP] IAPWebViewDialog top-up $prepayId: $result, balance $balance")
                if (isShowing) load()
            }
        }
        // When WeChat Pay cannot start, the page stays as it is.
        if (!sent) LoggerImpl.w("[HiveIAP] IAPWebViewDialog WeChat Pay could not start for $prepayId")
    }

    private fun close() {
        if (closed) return
        closed = true
        LoggerImpl.i("[HiveIAP] IAPWebViewDialog $type close")
        // The dialog closes first, then the activity, then onClose runs.
        dismiss()
        activity.finish()
        onClose()
    }
}
