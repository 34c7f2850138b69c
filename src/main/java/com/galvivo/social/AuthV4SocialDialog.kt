/*
 * Shows a full-screen dialog holding a web view that opens the customer center inquiry page by
 * posting a JSON body built from the current account and configuration, plus chatbot parameters
 * when they were given. Showing the dialog starts loadUrlCI, and onCreate must run before that
 * because it binds the views and sets up the web view that the posted request uses. The inner web
 * client routes links by scheme: http and https load in the web view, a c2shub getpicture link
 * starts a camera or gallery pick, and any other link is passed to the system as a view intent.
 * The activity is locked to portrait while the chatbot chat page is open, and the orientation
 * saved in onCreate is put back when another page starts or when the dialog closes, which also
 * reports a cancel result to the listener.
 */
package com.galvivo.social

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.service.R
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.userengagement.UserEngagementEvent

import java.util.Locale

import org.json.JSONObject

class AuthV4SocialDialog
    : Dialog
{
    private val TAG = AuthV4SocialDialog::class.java.simpleName

    // The first dismiss call sets this flag. Later calls from the close button, the back key or
    // the system then return early, so the listener is told at most once.
    private var isOnClose: Boolean = false

    interface DismissListener
    {
        fun onDismiss(result: ResultAPI)
    }

    // Every value opens the same inquiry URL. Only MYINQUIRY adds the anchor field, and CHATBOT is
    // the only type whose extra string the second constructor keeps.
    enum class DialogType(
        val value: String
    )
    {
        INQUIRY("inquiry"),
        MYINQUIRY("myinquiry"),
        CHATBOT("chatbot"),
    }

    private var activity: Activity
    // These lateinit views are assigned in onCreate and would throw if used earlier, which is why
    // dismiss checks webView before touching it.
    private lateinit var closeButton: HiveAnimationButton
    private var listener: DismissListener?
    private lateinit var webView: HiveWebView
    private lateinit var progressBar: ContentLoadingProgressBar

    // Only the second constructor sets this, and only for CHATBOT. Null leaves the chatbot field
    // out, an empty string is sent as a plain string, and any other value must parse as a JSON
    // object.
    private var chatbotJsonString: String? = null
    private var type: DialogType = DialogType.INQUIRY
    // Holds the orientation the activity requested before this dialog opened, read in onCreate and
    // restored whenever the portrait lock for the chatbot page is lifted.
    private var originOrientation : Int = ActivityInfo.SCREEN_ORIENTATION_SENSOR

    constructor(
        activity: Activity,
        type: DialogType,
        listener: DismissListener?
    ) : super(activity, android.R.style.Theme_Black_NoTitleBar)
    {
        this.activity = activity
        this.type = type
        this.listener = listener

        // The page load waits for the show event because the web view is only found in onCreate,
        // which runs before the dialog is shown.
        setOnShowListener {
            when(type)
            {
                DialogType.INQUIRY,
                DialogType.MYINQUIRY,
                DialogType.CHATBOT -> {
                    loadUrlCI(UrlManager.CustomerCenter.inquiry)
                }
            }
        }

        Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
    }

    // This delegates to the main constructor, so the show listener is already set; the chatbot
    // string is only read later, when the posted runnable runs, after this assignment.
    constructor(
        activity: Activity,
        type: DialogType,
        additionalInfo: String,
        listener: DismissListener?
    ) : this(activity, type, listener)
    {
        if (type == DialogType.CHATBOT)
        {
            this.chatbotJsonString = additionalInfo
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hive_authv4_social_dialog)

        // Captured before any page load can switch the activity to portrait, so a later restore
        // gives back the caller's own setting.
        originOrientation = this.activity.requestedOrientation

        onCreateView()
        onCreateWebView()
    }
    
    private fun onCreateView()
    {
        closeButton = findViewById(R.id.closeButton)
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick()
            {
                this@AuthV4SocialDialog.dismiss()
            }
        })

        progressBar = findViewById(R.id.progressBar)
        progressBar.hide()
    }

    private fun onCreateWebView()
    {
        webView = findViewById(R.id.webView)
        webView.webViewClient = AuthV4SocialWebViewClient()
        // Page console output goes to the log, and returning true marks each message as handled.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)
                LoggerImpl.i(TAG, "ConsoleMessage message = ${consoleMessage?.message()}, line = ${consoleMessage?.lineNumber()}")
                return true
            }
        }
        // Scripts, script-opened windows and DOM storage are enabled for the hosted pages, and the
        // cache is bypassed so each load fetches fresh content.
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    private fun loadUrlCI(url: String)
    {
        LoggerImpl.i(TAG, "loadUrlCI() url = $url")
        // The request is built inside a runnable posted to the web view, so it reads the account
        // and configuration values at load time, not at construction.
        webView.post(object : Runnable
        {
            override fun run()
            {
                val req = JSONObject()
                req.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                req.put(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                req.put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.defaultData))
                req.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                req.put(HiveKeys.KEY_hive_theme, ConfigurationImpl.hiveTheme.value.lowercase(Locale.US))

                if (type == DialogType.MYINQUIRY)
                {
                    req.put(HiveKeys.KEY_anchor, "INQUIRIES")
                }

                // For example, an extra string of {"a":1} gives chatbot = {action: click_chatbot,
                // param: {a:1}}, which is stored in the request as a string rather than a nested
                // object. A string that is neither empty nor valid JSON throws JSONException
                // inside this runnable.
                if (chatbotJsonString != null)
                {
                    val chatbot = JSONObject()
                    chatbot.put(HiveKeys.KEY_action, "click_chatbot")
                    if (chatbotJsonString?.isEmpty() == true)
                    {
                        chatbot.put(HiveKeys.KEY_param, chatbotJsonString)
                    }
                    else
                    {
                        chatbot.put(HiveKeys.KEY_param, JSONObject(chatbotJsonString!!))
                    }
                    req.put(HiveKeys.KEY_chatbot, chatbot.toString())
                }

                UserEngagementEvent.appendQueryParameters(req)

                // The body goes to postUrlCI as the UTF-8 bytes of the JSON text.
                webView.postUrlCI(url, req.toString().toByteArray())
            }
        })
    }

    internal fun loadUrl(url: String)
    {
        LoggerImpl.i(TAG, "loadUrl() url = $url")
        webView.post(object : Runnable
        {
            override fun run()
            {
                webView.loadUrl(url)
            }
        })
    }

    private fun showToast(message: String?)
    {
        // Null, empty and whitespace-only messages are dropped. The toast is posted to the
        // activity's UI thread so callers on any thread can use this.
        if (message.isNullOrBlank())
            return

        activity.runOnUiThread(object : Runnable
        {
            override fun run()
            {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    // Loading stops at once. The listener callback, the orientation restore and the real dismissal
    // are posted to the main looper, so they run after the current event has finished.
    override fun dismiss()
    {
        LoggerImpl.i(TAG, "dismiss()")
        if (isOnClose) return
        isOnClose = true

        if (::webView.isInitialized)
        {
            webView.stopLoading();
        }

        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run()
            {
                if (listener != null)
                {
                    listener?.onDismiss(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelDismissDialog, "User Cancel"))
                }
                // The orientation is restored only while it is still portrait, meaning the chatbot
                // lock is in effect; any other orientation set in the meantime is left alone.
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) activity.requestedOrientation = originOrientation
                super@AuthV4SocialDialog.dismiss()
            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
        when (keyCode)
        {
            KeyEvent.KEYCODE_BACK -> {
                // Back steps through the web view's history first and closes the dialog only from
                // the first page; the key event is consumed in both cases.
                if (webView.canGoBackOrForward(-1))
                    webView.goBackOrForward(-1)
                else
                    dismiss()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    inner class AuthV4SocialWebViewClient: HiveWebViewClient() {

        /**
         * Returns true when the link is handled here and false to let the web view load it itself.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean
        {
            try
            {
                LoggerImpl.i(TAG, "schemeEvent url = ${scheme.url}")

                val uri = Uri.parse(scheme.url)
                val uriScheme = uri.scheme
                val query = uri.query
                LoggerImpl.i("schemeEvent uriScheme = ${uriScheme}, query = ${query}")

                val jsonObject = JSONObject()
                if (!query.isNullOrBlank())
                {
                    // Each pair is split at its first equals sign, so a=b=c gives key a with value
                    // b=c. A bare key with no equals sign is dropped, and a later duplicate key
                    // overwrites an earlier one.
                    for (param in query.split("&".toRegex()).dropLastWhile { it.isEmpty() })
                    {
                        val keyAndValue = param.split("=".toRegex(), 2).toTypedArray()
                        if (keyAndValue.size == 2)
                        {
                            jsonObject.put(keyAndValue[0], keyAndValue[1])
                        }
                    }
                }

                when (uriScheme)
                {
                    "http", "https" -> {
                        return false
                    }
                    "c2shub" -> {
                        val host = uri.host
                        val path = uri.path ?: ""
                        LoggerImpl.i("schemeEvent host = $host, path = $path")
                        // A c2shub link with any other host falls through to the view intent
                        // below, the same as every other non-web scheme.
                        if ("getpicture" == host)
                        {
                            handleGetPictureScheme(jsonObject)
                            return true
                        }
                    }
                }

                // When no installed app can open the link, the exception is printed and a toast is
                // shown; the link still counts as handled.
                try
                {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    activity.startActivity(intent)
                }
                catch (e: ActivityNotFoundException)
                {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
                return true
            }
            catch (e: Exception)
            {
                LoggerImpl.w(TAG, "schemeEvent failed: $e")
            }
            // Reached only when an exception escapes the handling above; the URL is still consumed.
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.i(TAG, "AuthV4SocialWebViewClient onPageStarted url = $url")
            progressBar.show()

            // Parameters are stripped so that only scheme, host and path are compared, which means
            // a query string that mentions the chat path does not trigger the portrait lock.
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.requestedOrientation = originOrientation
            }
        }

        /**
         * Hides the progress bar that onPageStarted shows, so the spinner covers exactly one page
         * load.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.i(TAG, "AuthV4SocialWebViewClient onPageFinished url = $url")
            progressBar.hide()
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            onReceivedError(errorCode, description)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // The newer callback gives a nullable error, so the code may be null, and a missing
            // description turns into the text null.
            onReceivedError(error?.errorCode, error?.description.toString())
        }

        private fun onReceivedError(errorCode: Int?, description: String?) {
            LoggerImpl.i(
                TAG,
                "AuthV4SocialWebViewClient onReceivedError error($errorCode):$description}"
            )
            showToast("Error : $description")
        }

        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            return Uri.Builder().scheme(uri.scheme).encodedAuthority(uri.encodedAuthority).path(uri.path)
                .build().toString();
        }

        private fun handleGetPictureScheme(params: JSONObject)
        {
            LoggerImpl.i("handleGetPictureScheme [$params]")

            // Missing keys fall back to gallery, 500, JPEG and 100. optInt converts the numeric
            // strings taken from the query, and a type other than camera or gallery does nothing.
            val type = params.optString("type", "gallery")
            val maxLongSize = params.optInt("maxLongSize", 500)
            val outputFileType = params.optString("outputFileType", "JPEG")
            val quality = params.optInt("quality", 100)

            if ("camera" == type)
            {
                HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality, CameraPictureResultListener(this@AuthV4SocialDialog))
            }
            else if("gallery" == type)
            {
                HivePicture.getPictureFromGallery(maxLongSize, outputFileType, quality, GalleryPictureResultListener(this@AuthV4SocialDialog))
            }
        }
    }
}
