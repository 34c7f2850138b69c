package com.galvivo.social

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.repayment.Repayment
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.userengagement.UserEngagementEvent

import org.json.JSONException
import org.json.JSONObject

/**
 * Only the constructors that take a url or a type assign url. The show listener reads that
 * lateinit field, so a dialog made with the three-argument constructor needs url set before show()
 * reaches the listener.
 */
class SocialDialog : Dialog {

    /**
     * These animations run from onCloseButtonTouch. Their change and reverse halves follow the
     * press and release of the close area, which spans both the arrow and its text.
     */
    private lateinit var closeButtonAnimation: ColorAnimation
    private lateinit var closeButtonTextAnimation: ColorAnimation

    /**
     * These views are bound by resource name in onCreate. They are lateinit, so updateNativeTopBar
     * and the touch handlers must not run before onCreate.
     */
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView
    private lateinit var hiveLogo: ImageView
    private lateinit var topLayout: RelativeLayout

    /**
     * The spinner is made visible in onPageStarted and hidden in onPageFinished, so it tracks
     * every navigation, including javascript: callbacks loaded through loadUrl.
     */
    private lateinit var spinner: ProgressBar
    private lateinit var webView: HiveWebView
    /**
     * This page is posted to when the dialog first shows, and again after a repayment in
     * handleLoginScheme. The hive logo loads the profile page without changing this field.
     */
    private lateinit var url: String

    /**
     * This activity is used to start every outside intent, to read display metrics for the top
     * bar, to post toasts and to switch the requested orientation.
     */
    val activity: Activity
    /**
     * Holds the query parameters of the last login, logout, guest candidate or guest bind link.
     * When it is non-null at dismiss, its error_code chooses the result passed to closeHandler;
     * when it is null, dismiss reports a user cancel.
     */
    private var closeParam: JSONObject? = null
    /**
     * When true, the window becomes visible in internalShow right after super.show(). When false,
     * it stays hidden until the first onPageFinished, and a main-frame load error closes the
     * dialog instead of leaving it open.
     */
    private val shouldShow: Boolean
    /**
     * Receives exactly one result per dialog from dismiss; when null, dismiss only closes the
     * dialog.
     */
    private val closeHandler: SocialHive.ShowHiveDialogDataListener?
    private var isDismissing = false

    /**
     * Set only by the type constructor. MYINQUIRY adds an INQUIRIES anchor to the posted body in
     * loadUrlCI.
     */
    private var type: SocialHive.HiveDialogType? = null
    /**
     * Set only when the four-argument url constructor is given the inquiry url. A non-null value
     * makes loadUrlCI add a click_chatbot action to the posted body.
     */
    private var chatbotJsonString: String? = null

    /**
     * Captured in onCreate before any page loads. onPageStarted and internalDismiss use it to undo
     * the portrait lock that the chat page applies.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    /** Web view debugging is switched on only in a debuggable build of the game. */
    private val isDebuggable get() = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * The listener is registered before any constructor body runs, but it only fires when the
     * dialog is shown, and by then the url and type constructors have assigned url.
     */
    init {
        setOnShowListener {
            loadUrlCI(url)
        }
    }

    /**
     * Base constructor that every other constructor chains to. It fixes the theme and the callback
     * but leaves url unassigned.
     */
    constructor(activity: Activity, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) :
            super(activity, android.R.style.Theme_Black_NoTitleBar) {
        this.activity = activity
        this.shouldShow = shouldShow
        this.closeHandler = closeHandler
    }

    constructor(activity: Activity, url: String, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) :
            this(activity, shouldShow, closeHandler) {
        this.url = url
    }

    /**
     * additionalInfo is kept only when url equals the customer-center inquiry url. For any other
     * url it is ignored and no chatbot data is sent.
     */
    constructor(activity: Activity, url: String, additionalInfo: String, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) :
            this(activity, url, shouldShow, closeHandler) {
        when (url) {
            UrlManager.CustomerCenter.inquiry -> chatbotJsonString = additionalInfo
        }
    }

    /**
     * MYINQUIRY maps to the inquiry url; every other type gets an empty url, which loadUrlCI still
     * posts to when the dialog shows.
     */
    constructor(activity: Activity, type: SocialHive.HiveDialogType, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) :
            this(activity, shouldShow, closeHandler) {
        this.type = type

        url = when (type) {
            SocialHive.HiveDialogType.MYINQUIRY -> UrlManager.CustomerCenter.inquiry
            else -> ""
        }
    }

    /**
     * The order matters here: the layout must be set before findViewById, and updateNativeTopBar
     * needs the bound views. The decor view is hidden last, so the window stays invisible until
     * showWebView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(Resource.getLayoutId(context, "social_dialog"))

        topLayout = findViewById<RelativeLayout>(Resource.getViewId(context, "social_DialogTopBar"))
        spinner = findViewById<ProgressBar>(Resource.getViewId(context, "social_HiveSpinner"))
        webView = findViewById<HiveWebView>(Resource.getViewId(context, "social_HiveWebview"))
        hiveLogo = findViewById<ImageView>(Resource.getViewId(context, "social_HiveHome"))
        closeButton = findViewById<ImageView>(Resource.getViewId(context, "social_BackToGameArrow"))
        closeButtonText = findViewById<TextView>(Resource.getViewId(context, "social_BackToGame"))

        updateNativeTopBar()
        // DummyView has no visible role; it is added so the dialog's view tree gets
        // onConfigurationChanged and recomputes the top bar after a rotation or resize.
        addContentView(DummyView(context), RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The logo is made tappable only when auth is initialized, an account uid exists and
        // AuthImpl allows it. Otherwise tapping the logo does nothing.
        if (AuthImpl.isInitialize() && Auth.getAccount().getUid() != null && AuthImpl.shouldLoadUrlWithHiveLogo()) {
            hiveLogo.setTouchEffect {
                val url = UrlManager.SocialWeb.profile
                LoggerImpl.i("SOCIAL_URL_TEST", url)
                loadUrlCI(url)
            }
        }

        // Stored before any page can request portrait, so the value is the game's own orientation.
        this.originOrientation = activity.requestedOrientation

        val startColor: Int = Color.argb(117, 255, 255, 255)
        val endColor: Int = Color.argb(117, 0, 0, 0)
        // Both animations use 150, the same value onCloseButtonTouch receives. The dismiss it
        // posts on release therefore runs after the reverse animation has had that long to play.
        closeButtonTextAnimation = ColorAnimation(closeButtonText, -0x1, startColor, 150)
        closeButtonAnimation = ColorAnimation(closeButton, 0, endColor, 150)

        // The text view's events are already local to closeButtonText, which is where
        // onCloseButtonTouch expects its coordinates to start.
        closeButtonText.setOnTouchListener { _, event -> onCloseButtonTouch(event, 150L) }
        closeButton.setOnTouchListener { _, event ->
            event.setLocation(event.x + (closeButton.left - closeButtonText.left), event.y)
            // The shift moves x from closeButton's frame into closeButtonText's frame. For
            // example, with the text's left at 500, the arrow's left at 620 and a touch at x=10 on
            // the arrow, x becomes 130 and is checked as 630 inside the shared rect.
            onCloseButtonTouch(event, 150L)
        }

        // SocialWebViewClient handles every c2shub link and all page start, finish and error
        // events; the chrome client is an empty default.
        this.webView.setWebViewClient(SocialWebViewClient())
        this.webView.setWebChromeClient(object : WebChromeClient() {})
        this.webView.setVerticalScrollbarOverlay(true)

        // JavaScript must stay enabled, because every reply to the page is delivered by loading a
        // javascript: URL. LOAD_NO_CACHE makes each load go to the network.
        with(webView.settings) {
            this.javaScriptEnabled = true
            this.javaScriptCanOpenWindowsAutomatically = true
            this.domStorageEnabled = true
            this.defaultTextEncodingName = "UTF-8"
            this.saveFormData = false
            this.setAppCacheEnabled(true)
            this.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        if (window != null) {
            // The dialog opens with the platform's standard dialog window animation.
            window!!.attributes.windowAnimations = android.R.style.Animation_Dialog

            // 첫 화면 로딩 중에는 창이 보이지 않도록 visibility 처리.
            window!!.decorView.visibility = View.GONE

            // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so form fields in the
            // page stay reachable.
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * The rect runs from the text's left and top to the arrow's right and bottom, so it covers
     * both views. Adding rect.left and rect.top to the event's local position converts it into the
     * parent's coordinates. DOWN, UP and MOVE return true to keep receiving the gesture; any other
     * action returns false and leaves the animations as they are.
     */
    private fun onCloseButtonTouch(event: MotionEvent, animationTime: Long): Boolean {
        val rect = Rect(closeButtonText.left, closeButtonText.top, closeButton.right, closeButton.bottom)

        when (event.action) {
            MotionEvent.ACTION_UP -> {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()

                // 영역 안에서 MotionEvent.ACTION_UP 일 때만 클릭으로 인식
                if (rect.contains(rect.left + event.x.toInt(), rect.top + event.y.toInt())) {
                    // Closing is posted with a delay equal to animationTime, so the reverse
                    // animation started above can play before the window goes away.
                    Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, animationTime)
                }
            }
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_MOVE -> {
                // MotionEvent.ACTION_MOVE 중에도 범위 확인
                if (rect.contains(rect.left + event.x.toInt(), rect.top + event.y.toInt())) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Only logs focus changes; the call to super keeps the default dialog behaviour.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        LoggerImpl.i("onWindowFocusChanged " + hasFocus)
    }

    /**
     * Back first steps one entry back in the page history. Only when there is no earlier entry
     * does it close the dialog, and both cases consume the key. Other keys go to the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBackOrForward(-1)) {
                webView.goBackOrForward(-1)
                return true
            } else {
                dismiss()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Builds the JSON body that is posted with the page request: account vid and its type, the
     * default cookie data, the game language, an optional anchor, an optional chatbot entry and
     * the engagement parameters. It runs inside webView.post, so the body is built on the view's
     * thread after any pending view work.
     */
    private fun loadUrlCI(url: String) {

        LoggerImpl.i("loadUrl [$url]")
        webView.post {
            val data = JSONObject()
            put(data, HiveKeys.KEY_vid, HiveLifecycle.account.vid)
            put(data, HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
            put(data, HiveKeys.KEY_cookies, JSONObject(HiveGraph.defaultData))
            put(data, HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

            // 1:1 문의의 경우 별도 anchor 처리
            if (type != null) {
                if (type == SocialHive.HiveDialogType.MYINQUIRY) {
                    put(data, HiveKeys.KEY_anchor, "INQUIRIES")
                }
            }

            if (chatbotJsonString != null) {
                val chatbot = JSONObject()

                put(chatbot, HiveKeys.KEY_action, "click_chatbot")

                // An empty string is sent as the param unchanged. Any other text must be a JSON
                // object, because JSONObject(String) throws JSONException for anything else.
                chatbotJsonString?.let {
                    if (it.isEmpty()) {
                        put(chatbot, HiveKeys.KEY_param, chatbotJsonString)
                    } else {
                        put(chatbot, HiveKeys.KEY_param, JSONObject(chatbotJsonString))
                    }
                }

                // The chatbot entry is stored as serialized text, not as a nested object, so the
                // page receives a JSON string inside the body.
                put(data, HiveKeys.KEY_chatbot, chatbot.toString())
            }

            // Engagement parameters are merged into the same object before it is serialized, so
            // they travel in the POST body.
            UserEngagementEvent.appendQueryParameters(data)
            // Kotlin's toByteArray() encodes as UTF-8, which matches the page's default text
            // encoding set in onCreate.
            webView.postUrlCI(url, data.toString().toByteArray())
        }
    }

    /**
     * Plain load used for redirects and for every javascript: callback to the page. Unlike
     * loadUrlCI, it sends no body.
     */
    private fun loadUrl(url: String) {
        LoggerImpl.i("loadUrl [$url]")
        webView.post { webView.loadUrl(url) }
    }

    /**
     * Showing is deferred to the main looper, so show() can be called from any thread. The actual
     * show, onCreate and the OnShowListener run one message later.
     */
    override fun show() {
        Handler(Looper.getMainLooper()).post { internalShow() }
    }

    /**
     * On the first call, super.show() runs onCreate and then the OnShowListener, which posts the
     * first page through loadUrlCI.
     */
    private fun internalShow() {
        super.show()
        if (shouldShow) {
            showWebView()
        }
    }

    /**
     * Skipped once dismissal has begun, so a page that finishes while the dialog is closing does
     * not reveal the window again.
     */
    private fun showWebView() {
        if (isDismissing.not()) {
            window?.decorView?.visibility = View.VISIBLE
        }
    }

    /**
     * The isDismissing flag makes every later call return at once, so closeHandler is called at
     * most once. Back, the close area, handlers and load errors can all reach this method.
     */
    override fun dismiss() {
        if (isDismissing) return
        isDismissing = true
        webView.stopLoading()

        LoggerImpl.i("runCloseCallback")

        Handler(Looper.getMainLooper()).post {
            if (closeHandler != null) {
                if (closeParam != null) {

                    // optInt also coerces numeric strings, and query values are always strings. So
                    // "0" gives Success, "2300" gives RefundUser, and a missing or non-numeric
                    // code falls back to -1 and gives SocialResponseFailDismissDialog.
                    val errorCode = closeParam?.optInt("error_code", -1) ?: -1
                    when (errorCode) {
                        0 -> closeHandler.onShowHiveDialogWithData(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, ""), closeParam)
                        2300 -> closeHandler.onShowHiveDialogWithData(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.RefundUser, ""), closeParam)
                        else -> closeHandler.onShowHiveDialogWithData(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialResponseFailDismissDialog, ""), closeParam)
                    }
                } else {
                    closeHandler.onShowHiveDialogWithData(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelDismissDialog, "User Cancel"), null)
                }
            }
            // Runs after the callback in the same posted block, so closeHandler sees the dialog
            // before the window closes and before the orientation is restored.
            internalDismiss()
        }
    }

    private fun internalDismiss() {
        // Only a portrait request is undone, which is the one the chat page sets in onPageStarted;
        // any other orientation the activity has is left as it is.
        if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) activity.requestedOrientation = originOrientation
        super.dismiss()
    }

    /**
     * Picks a divisor from the screen width in dp. The landscape or portrait table applies
     * depending on whether width exceeds height. Portrait at 360dp: 68/1.7777778 = 38.25, floored
     * to 38dp, which is 114px at density 3. Landscape at 800dp: 68/1.25 = 54.4, floored to 54dp.
     * With isText the rounded value is returned without dp conversion; for example, 28 at 360dp
     * gives 15.75, which rounds to 16.
     */
    private fun scaledTopBarSize(size: Int, isText: Boolean): Int {
        val metrics = activity.resources.displayMetrics
        // In multi-window mode on API 24 and above, the size comes from Android.getDisplaySize,
        // not from the real display size used otherwise.
        val displaySize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode) {
            Android.getDisplaySize(activity)
        } else {
            // 사용 가능한 화면 영역(display cutout 영역만 제외)이 아닌 물리적 화면 영역(display cutout 영역까지 포함)을 가져와서 사용한다.
            Android.getRealDisplaySize(activity)
        }

        val deviceWidth = displaySize.x / metrics.density
        val deviceHeight = displaySize.y / metrics.density
        val scaledSize: Float

        // In case of landscape, multiple value's standard is 'deviceWidth'
        if (deviceWidth > deviceHeight) {
            if (deviceWidth >= 1024.0f) {
                scaledSize = size / 1.0f
            } else if (deviceWidth >= 768.0f) {
                scaledSize = size / 1.25f
            } else if (deviceWidth >= 736.0f) {
                scaledSize = size / 1.3043479f
            } else if (deviceWidth >= 640.0f) {
                scaledSize = size / 1.5f
            } else if (deviceWidth >= 568.0f) {
                scaledSize = size / 1.6901408f
            } else {
                scaledSize = size / 2.0f
            }
        } else {
            if (deviceWidth >= 640.0f) {
                scaledSize = size / 1.0f
            } else if (deviceWidth >= 600.0f) {
                scaledSize = size / 1.0666667f
            } else if (deviceWidth >= 480.0f) {
                scaledSize = size / 1.3333334f
            } else if (deviceWidth >= 414.0f) {
                scaledSize = size / 1.5458937f
            } else if (deviceWidth >= 360.0f) {
                scaledSize = size / 1.7777778f
            } else {
                scaledSize = size / 2.0f
            }
        }

        if (isText) {
            return Math.round(scaledSize)
        } else {
            return Math.round(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, Math.floor(scaledSize.toDouble()).toInt().toFloat(), metrics
                )
            )
        }
    }

    /**
     * Overwrites the existing layout params in place with scaled sizes, then invalidates the bar.
     * It runs from onCreate and again from DummyView on each configuration change, so every value
     * here must come only from the current display.
     */
    private fun updateNativeTopBar() {

        // Main Top Bar Height
        topLayout.layoutParams.height = scaledTopBarSize(68, false)

        // Hive Logo Section (= Go Home)
        val hive = hiveLogo.layoutParams as RelativeLayout.LayoutParams
        hive.height = scaledTopBarSize(44, false)
        hive.width = scaledTopBarSize(134, false)
        hive.leftMargin = scaledTopBarSize(16, false)

        // Close Arrow Section
        val closeButtonParam = closeButton.layoutParams as RelativeLayout.LayoutParams
        closeButtonParam.height = scaledTopBarSize(26, false)
        closeButtonParam.width = scaledTopBarSize(16, false)
        closeButtonParam.rightMargin = scaledTopBarSize(20, false)

        // Close Text Section
        val closeButtonTextParam = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        closeButtonTextParam.rightMargin = scaledTopBarSize(10, false)
        // setTextSize(float) reads the value as sp, which is why the text path of scaledTopBarSize
        // skips the dp-to-pixel conversion.
        closeButtonText.setTextSize(scaledTopBarSize(28, true).toFloat())

        topLayout.invalidate()
    }

    /**
     * c2shub://launchapp
     */
    private fun handleLaunchAppScheme(param: JSONObject) {
        LoggerImpl.i("handleLaunchAppScheme params=$param")

        val appid = param.optString("appid", null)
        if (appid != null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("$appid://"))
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // no App
                val downloadurl = param.optString("downloadurl", null)
                if (downloadurl != null) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(downloadurl))
                        activity.startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        showToast("Application does not exist.")
                    }
                }
            }
        }
    }

    /**
     * c2shub://sendsms
     * JS SAMPLE
     * location.href = "c2shub://sendsms?body=" + encodeURIComponent(msg);
     */
    private fun handleSendSMSScheme(param: JSONObject) {
        LoggerImpl.i("handleSendSMSScheme params=$param")

        val body = param.optString("body")
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.setData(Uri.parse("sms:"))
            intent.putExtra("sms_body", body)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showToast("Application does not exist.")
        }
    }

    /**
     * c2shub://login
     */
    private fun handleLoginScheme(param: JSONObject) {
        LoggerImpl.i("handleLoginScheme")
        closeParam = param

        checkServerToast(param)

        // setWebContentsDebuggingEnabled is static and applies to every WebView in the process,
        // not only this one; here it is turned on only when the app is debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val errorCode = param.optString("error_code", "0")
        val uid = param.optString("uid")
        val sessionToken = param.optString("sessionkey")
        val peppermint = param.optString("peppermint")

        Property.INSTANCE.setValue(SocialKeys.UID, uid)
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")

        AuthImpl.setPeppermintCurrentUid(uid)
        AuthImpl.setPeppermintCurrentSession(sessionToken)

        LoggerImpl.vL("SocialDialog handleLoginScheme, uid : $uid")
        // Secrets are logged only as empty or "***", never their actual values.
        LoggerImpl.vL("SocialDialog handleLoginScheme, sessionToken : ${if (sessionToken.isEmpty()) "" else "***"}")
        LoggerImpl.vL("SocialDialog handleLoginScheme, peppermint : ${if (peppermint.isEmpty()) "" else "***"}")

        // The stored device id is read from Property under AuthKeys.DID, not from the link. The
        // returned flag marks a repayment case.
        val isRepay = AuthImpl.onC2SModuleLogin(
            uid, Property.INSTANCE.getValue(AuthKeys.DID), sessionToken
        )

        // error_code is compared as text here, so only the exact string "2300" combined with the
        // repay flag shows Repayment. Closing Repayment reposts the dialog's original url through
        // loadUrlCI.
        if (isRepay && errorCode == "2300") {
            Repayment(HiveActivity.getRecentActivity()).show { loadUrlCI(this.url) }
        } else {
            val url = param.optString("redirect_uri", null)
            if (url != null) {
                // redirect_uri is relative to the social server; for example, "home" becomes
                // server + "/home" and is loaded without a body.
                val returnUrl = UrlManager.SocialWeb.server + "/" + url
                LoggerImpl.i("SOCIAL_URL_TEST", returnUrl)
                loadUrl(returnUrl)
            } else {
                // Cookies are synced before closing, so the login cookies are kept.
                CookieSyncManager.getInstance().sync()
                dismiss()
            }
        }
    }

    /**
     * c2shub://logout
     */
    private fun handleLogoutScheme(param: JSONObject) {
        LoggerImpl.i("handleLogoutScheme [$param]")
        closeParam = param

        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")

        SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)?.disconnect()
        SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)?.disconnect()
        SocialQQImpl.disconnect(object : SocialQQImpl.SocialQQListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
            }
        })

        dismiss()
    }

    /**
     * c2shub://close
     */
    private fun handleCloseScheme(param: JSONObject) {
        LoggerImpl.i("handleCloseScheme params=$param")
        dismiss()
    }

    /**
     * c2shub://openbrowser
     */
    private fun handleOpenBrowserScheme(params: JSONObject) {
        LoggerImpl.i("handleOpenBrowserScheme params=$params")
        val url = params.optString("url", null)

        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(url))
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showToast("Browser does not exist.")
        }
    }

    /**
     * c2shub://getpicture
     */
    private fun handleGetPictureScheme(param: JSONObject) {
        LoggerImpl.i("handleGetPictureScheme [$param]")

        //default
        val type = param.optString("type", "gallery")
        val maxLongSize = param.optInt("maxLongSize", 500)
        val outputFileType = param.optString("outputFileType", "JPEG")
        val quality = param.optInt("quality", 100)

        if (type == "camera") {
            HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                    val isData = base64encodeString.isNullOrBlank().not()
                    if (result.isSuccess() && isData) {
                        loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
                    } else {
                        LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result isData: $isData")
                    }
                }
            })
        } else if (type == "gallery") {
            HivePicture.getPictureFromGallery(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                    val isData = base64encodeString.isNullOrBlank().not()
                    if (result.isSuccess() && isData) {
                        loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
                    } else {
                        LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result isData: $isData")
                    }
                }
            })
        }
    }

    /**
     * http scheme 일 때, link download 된 케이스를 산추리거나 link download google play 를 체킹하기 위한 함수
     * @param schemeUrl 전달받은 전체 URL
     * @param path URL 에서의 path
     * @param param JSON parameter extracted from schemeUrl
     */
    private fun handleLinkDownload(schemeUrl: String, path: String, param: JSONObject?): Boolean {
        checkApplicationInstalled("")

        val index = schemeUrl.indexOf("link/download?url=")
        if (index != -1) {
            val downloadURL = schemeUrl.substring(index + "link/download?url=".length)

            // 위 링크의 경우 포함되면 안되는 부분 체크
            val isWithLink = downloadURL.contains("m.vendor.example/r?c=")
            val isInviteLink = downloadURL.contains("m.platform.example/link/s")
            val isSignupLink = downloadURL.contains("m.vendor.example/b?")
            if (!isWithLink && !isInviteLink && !isSignupLink) {
                LoggerImpl.i("handleLinkDownload shouldOverrideUrlLoading downloadURL=$downloadURL")

                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(downloadURL))
                    activity.startActivity(intent)
                    return true
                } catch (e: ActivityNotFoundException) {
                    showToast("URL does not exist.")
                }
            }
        }

        val indexForGooglePlay = schemeUrl.indexOf("play.google.com/store/apps")
        val indexForDotAPK = schemeUrl.indexOf(".apk")
        if (indexForGooglePlay != -1 || indexForDotAPK != -1) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(schemeUrl))
                activity.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                showToast("GooglePlay does not exist.")
                return false
            }
        }

        return false
    }

    /**
     * Opens this app's details page in the system settings. NEW_TASK is set as the flag, and
     * startActivityCatching is given an empty handler for a failed start.
     */
    private fun handleCallAppSetting() {
        val uri = Uri.parse("package:" + activity.packageName)

        val isImpossibleSettinsAppNotification = uri.toString().isBlank()

        val intent = when (isImpossibleSettinsAppNotification) {
            true -> Intent(android.provider.Settings.ACTION_SETTINGS)
            false -> Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        }

        // Acvitity 외의 Context 에서 activity 실행시 필요한 flag
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivityCatching(activity, intent) { }
    }

    /**
     * A branch answers only when the service name equals a provider's name and that provider has
     * an instance. is_authorized is 1 when connected and 0 otherwise. Any other service gets
     * HUB_E_SOCIAL_NOTSUP. The reply JSON is written straight into the eval(...) argument of the
     * javascript: URL.
     */
    private fun handleSocialIsAuthorizedScheme(param: JSONObject) {
        LoggerImpl.i("handleSocialIsAuthorizedScheme [$param]")

        if (param.optString("service") == SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.FACEBOOK) && SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.FACEBOOK) != null) {
            val ret = JSONObject()
            try {
                ret.put("service", SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.FACEBOOK))
                ret.put("type", "social/is_authorized")
                ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조

                ret.put("is_authorized", if (SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.isConnected) 1 else 0) // 허브서버 권한이 있으면 1, 없으면 0
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // 호출부분
            loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval($ret))")
        } else if (param.optString("service") == SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.GOOGLE) && SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.GOOGLE) != null) {
            val ret = JSONObject()
            try {
                ret.put("service", SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.GOOGLE))
                ret.put("type", "social/is_authorized")
                ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조

                ret.put("is_authorized", if (SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.isConnected) 1 else 0) // 허브서버 권한이 있으면 1, 없으면 0
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // 호출부분
            loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval($ret))")
        } else {
            val ret = JSONObject()
            try {
                ret.put("service", param.optString("service"))
                ret.put("type", "social/is_authorized")
                ret.put("error_code", HUB_E_SOCIAL_NOTSUP) // 	Social Function is not supported. / service is not supported.
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval($ret))")
        }
    }

    /**
     * For a known provider, result is 1 when it was connected and is now disconnected, and 0 when
     * it was already disconnected. The qq branch checks SocialQQImpl directly, with no instance
     * check. Unknown services get HUB_E_SOCIAL_NOTSUP.
     */
    private fun handleSocialLogoutScheme(param: JSONObject) {
        LoggerImpl.i("handleSocialRequestUserTokenScheme [$param]")

        if (param.optString("service") == SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.FACEBOOK) && SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.FACEBOOK) != null) {
            val ret = JSONObject()
            try {
                ret.put("service", SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.FACEBOOK))
                ret.put("type", "social/logout")
                ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조

                if (SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.FACEBOOK)!!.isConnected) {
                    SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.disconnect()
                    ret.put("result", 1) // 로그아웃 진행시 1, 기진행된 상태일시 0
                } else {
                    ret.put("result", 0) // 로그아웃 진행시 1, 기진행된 상태일시 0
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // 호출부분
            loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($ret))")
        } else if (param.optString("service") == SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.GOOGLE) && SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.GOOGLE) != null) {
            val ret = JSONObject()
            try {
                ret.put("service", SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.GOOGLE))
                ret.put("type", "social/logout")
                ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조

                if (SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.GOOGLE)!!.isConnected) {
                    SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.GOOGLE)!!.disconnect()
                    ret.put("result", 1) // 로그아웃 진행시 1, 기진행된 상태일시 0
                } else {
                    ret.put("result", 0) // 로그아웃 진행시 1, 기진행된 상태일시 0
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // 호출부분
            loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($ret))")
        } else if (param.optString("service") == "qq") {
            val ret = JSONObject()
            try {
                ret.put("service", "qq")
                ret.put("type", "social/logout")
                ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조
                if (SocialQQImpl.isConnected) {
                    SocialQQImpl.disconnect(object : SocialQQImpl.SocialQQListener {
                        override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                        }
                    })
                    ret.put("result", 1) // 로그아웃 진행시 1, 기진행된 상태일시 0
                } else {
                    ret.put("result", 0) // 로그아웃 진행시 1, 기진행된 상태일시 0
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // 호출부분
            loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($ret))")
        } else {
            val ret = JSONObject()
            try {
                ret.put("service", param.optString("service"))
                ret.put("type", "social/logout")
                ret.put("error_code", HUB_E_SOCIAL_NOTSUP) // 	Social Function is not supported. / service is not supported.
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($ret))")
        }
    }

    /**
     * Facebook first fetches the profile and then reads the access token and application id,
     * giving error_code -9 when the fetch fails. QQ connects and copies token and openId from the
     * response. Every other service, Google included, gets HUB_E_SOCIAL_NOTSUP. The provider
     * replies arrive asynchronously through loadUrl.
     */
    private fun handleSocialRequestUserTokenScheme(param: JSONObject) {
        LoggerImpl.i("handleSocialRequestUserTokenScheme [$param]")

        if (param.optString("service") == SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.FACEBOOK) && SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.FACEBOOK) != null) {
            LoggerImpl.i("SocialDialog handleSocialRequestUserTokenScheme, facebook")
            SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.FACEBOOK)!!.getMyFacebookProfile(object : SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
                override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
                    val ret = JSONObject()
                    try {
                        ret.put("service", SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.FACEBOOK))
                        ret.put("type", "social/request_user_token")
                        if (result.isSuccess()) {
                            ret.put("token", SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.accessToken)
                            ret.put("appid", SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.applicationId)
                            ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조
                        } else {
                            ret.put("error_code", -9) // 	Failed to get user token.
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                    LoggerImpl.i("SocialDialog handleSocialRequestUserTokenScheme, call javascript with json(facebook)")

                    // 호출부분
                    loadUrl("javascript:window['native'].putSocialUserToken(eval($ret))")
                }
            })
        } else if (param.optString("service") == "qq") {
            SocialQQImpl.connect(object : SocialQQImpl.SocialQQListener {
                override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                    val ret = JSONObject()
                    try {
                        ret.put("service", "qq")
                        ret.put("type", "social/request_user_token")
                        if (result.isSuccess()) {
                            responseJsonData?.let {
                                ret.put("token", it.optString("token"))
                                ret.put("openId", it.optString("openId"))
                            }
                            ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조
                        } else {
                            ret.put("error_code", -9) // 	Failed to get user token.
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                    // 호출부분
                    loadUrl("javascript:window['native'].putSocialUserToken(eval($ret))")
                }
            })
        } else {
            val ret = JSONObject()
            try {
                ret.put("service", param.optString("service"))
                ret.put("type", "social/request_user_token")
                ret.put("error_code", HUB_E_SOCIAL_NOTSUP) // 	Social Function is not supported. / service is not supported.
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // 호출부분
            loadUrl("javascript:window['native'].putSocialUserToken(eval($ret))")

        }
    }

    /**
     * Success requires exactly one profile. An empty list, a null list, more than one profile or a
     * failed call all answer HUB_E_SOCIAL_NOTSUP. Google replies also carry the username and
     * picture.
     */
    private fun handleSocialRequestUserProfileScheme(param: JSONObject) {
        LoggerImpl.i("handleSocialRequestUserProfileScheme [$param]")

        if (param.optString("service") == SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.FACEBOOK) && SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.FACEBOOK) != null) {
            SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.FACEBOOK)!!.getMyFacebookProfile(object : SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
                override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
                    val ret = JSONObject()
                    try {
                        ret.put("service", SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.FACEBOOK))
                        ret.put("type", "social/request_user_profile")
                        if (result.isSuccess()) {
                            if (profileList != null && profileList.isNotEmpty() && profileList.size == 1) {
                                ret.put("uid", profileList[0].uid)
                                ret.put("email", profileList[0].email)
                                ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조
                            } else {
                                ret.put("error_code", HUB_E_SOCIAL_NOTSUP) // 	Social Function is not supported. / service is not supported.
                            }
                        } else {
                            ret.put("error_code", HUB_E_SOCIAL_NOTSUP) // 		Social Function is not supported. / service is not supported.
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // 호출부분
                    val jsCallbackUrl = "javascript:window['native'].putSocialUserData(eval($ret))"
                    LoggerImpl.iL("handleSocialRequestUserProfileScheme response[$jsCallbackUrl]")
                    LoggerImpl.iR("handleSocialRequestUserProfileScheme")
                    loadUrl(jsCallbackUrl)
                }
            })
        } else if (param.optString("service") == SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.GOOGLE) && SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.GOOGLE) != null) {
            SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.GOOGLE)!!.getMyGoogleProfile(object : SocialV4ProviderAdapter.SocialV4GoogleProfileListener {
                override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4GoogleProfile>?) {
                    val ret = JSONObject()
                    try {
                        ret.put("service", SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.GOOGLE))
                        ret.put("type", "social/request_user_profile")
                        if (result.isSuccess()) {
                            if (profileList != null && profileList.isNotEmpty() && profileList.size == 1) {
                                ret.put("uid", profileList[0].userId)
                                ret.put("email", profileList[0].email)
                                ret.put("username", profileList[0].displayName)
                                ret.put("picture", profileList[0].profileImageUrl)
                                ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조
                            } else {
                                ret.put("error_code", HUB_E_SOCIAL_NOTSUP) // 	Social Function is not supported. / service is not supported.
                            }
                        } else {
                            ret.put("error_code", HUB_E_SOCIAL_NOTSUP) // 		Social Function is not supported. / service is not supported.
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // 호출부분
                    val jsCallbackUrl = "javascript:window['native'].putSocialUserData(eval($ret))"
                    LoggerImpl.i("handleSocialRequestUserProfileScheme response[$jsCallbackUrl]")
                    loadUrl(jsCallbackUrl)
                }
            })
        } else {
            val ret = JSONObject()
            try {
                ret.put("service", param.optString("service"))
                ret.put("type", "social/request_user_profile")
                ret.put("error_code", HUB_E_SOCIAL_NOTSUP) // 	Social Function is not supported. / service is not supported.
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // 호출부분
            loadUrl("javascript:window['native'].putSocialUserData(eval($ret))")
        }
    }

    /**
     * For a matching provider, the page gets service, type and a success code in a reply sent
     * right away. The unsupported reply omits the type field.
     */
    private fun handleSocialRequestFriendsScheme(param: JSONObject) {
        LoggerImpl.i("handleSocialRequestFriendsScheme [$param]")

        if (param.optString("service") == SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.FACEBOOK) && SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK) != null) {
            val ret = JSONObject()
            try {
                ret.put("service", SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.FACEBOOK))
                ret.put("type", "social/request_friends")
                ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조

                SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.getFacebookFriends(object : SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
                    }
                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // 호출부분
            loadUrl("javascript:window['native'].putSocialFriendList(eval($ret))")
        } else if (param.optString("service") == SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.GOOGLE) && SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.GOOGLE) != null) {
            val ret = JSONObject()
            try {
                ret.put("service", SocialV4ProviderAdapter.getServiceName(SocialV4.ProviderType.GOOGLE))
                ret.put("type", "social/request_friends")
                ret.put("error_code", HUB_E_SUCCESS) // error code 는 api 참조

                SocialV4ProviderAdapter.getInstance (SocialV4.ProviderType.GOOGLE)!!.getGoogleFriends(object : SocialV4ProviderAdapter.SocialV4GoogleProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4GoogleProfile>?) {
                    }
                })
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // 호출부분
            loadUrl("javascript:window['native'].putSocialFriendList(eval($ret))")
        } else {
            val ret = JSONObject()
            try {
                ret.put("service", param.optString("service"))
                ret.put("error_code", HUB_E_SOCIAL_NOTSUP) // 	Social Function is not supported. / service is not supported.
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // 호출부분
            loadUrl("javascript:window['native'].putSocialFriendList(eval($ret))")
        }
    }

    /**
     * c2shub://guest/candidate_uid
     */
    private fun handleGuestAcquireUidScheme(param: JSONObject) {
        LoggerImpl.i("handleGuestAcquireUidScheme [$param]")
        closeParam = param

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val redirectUri = param.optString("redirect_uri", null)
        if (redirectUri != null) {
            val returnUrl = UrlManager.SocialWeb.server + "/" + redirectUri
            LoggerImpl.i("SOCIAL_URL_TEST", returnUrl)
            loadUrl(returnUrl)
        } else {
            CookieSyncManager.getInstance().sync()
            dismiss()
        }
    }

    /**
     * c2shub://guest/bind
     */
    private fun handleGuestBindScheme(param: JSONObject) {
        LoggerImpl.i("handleGuestBindScheme")
        closeParam = param

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val errorCode = param.optString("error_code", "0")
        val uid = param.optString("uid")
        val did = param.optString("did")
        val sessionKey = param.optString("sessionkey")
        val peppermint = param.optString("peppermint")

        Property.INSTANCE.setValue(SocialKeys.UID, uid)
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionKey)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
        Property.INSTANCE.setValue(SocialKeys.DID, did)
        AuthImpl.setPeppermintCurrentUid(uid)
        AuthImpl.setPeppermintCurrentSession(sessionKey)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")

        val isRepay = AuthImpl.onC2SModuleLogin(
            uid, Property.INSTANCE.getValue(AuthKeys.DID), sessionKey
        )
        if (isRepay && errorCode == "2300") {
            Repayment(HiveActivity.getRecentActivity()).show {
                CookieSyncManager.getInstance().sync()
                dismiss()
            }
        } else {
            CookieSyncManager.getInstance().sync()
            dismiss()
        }
    }

    /**
     * Returns false when the package has no launch intent. Otherwise it reports whether any
     * default activity resolves that intent.
     */
    private fun checkApplicationInstalled(packageName: String): Boolean {
        val packageManager = activity.packageManager

        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return false
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.isNotEmpty()
    }

    /**
     * A missing servertoast parameter gives null, which showToast ignores.
     */
    private fun checkServerToast(param: JSONObject) {
        val toast = param.optString("servertoast", null)
        showToast(toast)
    }

    /**
     * Null or blank messages are dropped. The toast is run on the UI thread, so provider callbacks
     * on other threads can call this.
     */
    private fun showToast(msg: String?) {
        if (msg != null) {
            if (msg.isBlank()) return

            activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Inner class, so its callbacks reach the dialog's handlers, views, shouldShow and
     * originOrientation directly.
     */
    inner class SocialWebViewClient() : HiveWebViewClient() {

        /**
         * Returns true for every c2shub link and for any other scheme handed to the system. http
         * and https return handleLinkDownload's answer, and about: returns false. Any exception is
         * logged and returns true.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {

            try {
                LoggerImpl.i("SocialWebViewClient shouldOverrideUrlLoading url=" + getUrlWithoutParameters(scheme.url))
                val uri = Uri.parse(scheme.url)
                val uriScheme: String? = uri.scheme
                val query: String? = uri.encodedQuery
                LoggerImpl.i("HIVE_URI", "Scheme=$uriScheme")
                // Masks sessionkey and peppermint values before logging; for example,
                // "uid=5&sessionkey=abc" is logged as "uid=5&sessionkey=***".
                LoggerImpl.i("HIVE_URI", "Query=${query?.replace(Regex("(sessionkey|peppermint)=[^&]*"), "$1=***")}")

                // Splits the raw query on "&" and then on the first "=" only, and URL-decodes both
                // sides, so "body=hi%20there" becomes {"body":"hi there"}. Pairs without "=" are
                // dropped, a repeated key keeps its last value, and every value is a string.
                val param = JSONObject()
                if (query != null && query.isNotBlank()) {
                    for (pair in query.split("&")) {
                        val keyAndValue = pair.split("=", limit = 2)
                        if (keyAndValue.size == 2) {
                            param.put(Uri.decode(keyAndValue[0]), Uri.decode(keyAndValue[1]))
                        }
                    }
                }
                if (uriScheme != null) {
                    when (uriScheme) {
                        "c2shub" -> {
                            // c2shub
                            val uriHost: String? = uri.host
                            val uriPath: String = uri.path ?: ""
                            LoggerImpl.i("HIVE_URI", "host=$uriHost")
                            LoggerImpl.i("HIVE_URI", "Path=$uriPath")
                            // Unknown hosts and unknown guest or social paths match no branch, yet
                            // the link is still consumed by the return below.
                            if (uriHost != null) {
                                when (uriHost) {
                                    "openbrowser" -> handleOpenBrowserScheme(param)
                                    "getpicture" -> handleGetPictureScheme(param)
                                    "logout" -> handleLogoutScheme(param)
                                    "login" -> handleLoginScheme(param)
                                    "sendsms" -> handleSendSMSScheme(param)
                                    "launchapp" -> handleLaunchAppScheme(param)
                                    "close" -> handleCloseScheme(param)
                                    "callappsettings" -> handleCallAppSetting()
                                    "guest" -> when (uriPath) {
                                        "/candidate_uid" -> handleGuestAcquireUidScheme(param)
                                        "/bind" -> handleGuestBindScheme(param)
                                    }
                                    "social" -> {
                                        when (uriPath) {
                                            "/is_authorized" -> handleSocialIsAuthorizedScheme(param)
                                            "/request_user_profile" -> handleSocialRequestUserProfileScheme(param)
                                            "/request_user_token" -> handleSocialRequestUserTokenScheme(param)
                                            "/request_friends" -> handleSocialRequestFriendsScheme(param)
                                            "/logout" -> handleSocialLogoutScheme(param)
                                            else -> {
                                            }
                                        }
                                    }
                                }
                            }
                            return true
                        }
                        "http", "https" -> {
                            // http, https
                            val uriHost = uri.host
                            val uriPath = uri.path ?: ""
                            LoggerImpl.i("HIVE_URI", "host=$uriHost")
                            LoggerImpl.i("HIVE_URI", "Path=$uriPath")
                            // The parsed query is passed along, but the decision rests on the full
                            // URL text.
                            return handleLinkDownload(scheme.url, uriPath, param)
                        }
                        "about" -> return false
                    }
                }

                // 표준 scheme 에 대한 처리(sms, market, auto, skype 등)
                try {
                    // Any other scheme is handed to the system as a VIEW intent; when nothing
                    // handles it, a toast is shown.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(uri)
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
                return true
            } catch (e: java.lang.Exception) {
                LoggerImpl.w("SocialWebViewClient schemeEvent failed: $e")
                return true
            }
        }

        /**
         * The url is compared without its query and fragment, so the chat page locks the
         * orientation to portrait however it is parameterized. Leaving chat while portrait
         * restores originOrientation.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i("SocialWebviewClient onPageStarted url=$url")
            spinner.visibility = View.VISIBLE

            // url parameter 를 제외한 채 비교
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.requestedOrientation = originOrientation
            }
        }

        /**
         * With shouldShow false, the first finished page reveals the window. Later finishes call
         * showWebView again, which has no further effect while the window is visible.
         */
        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i("SocialWebviewClient onPageFinished url=$url")
            spinner.visibility = View.GONE

            if (shouldShow) {
                // do nothing
            } else {
                showWebView()
            }
        }

        /** deprecated in API Level 23 */
        @Deprecated("Deprecated in Java, changed to onReceivedError(WebView, WebResourceRequest, WebResourceError)")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)

            LoggerImpl.i("SocialWebviewClient onReceivedError error($errorCode):$description")
            showToast("Error : $description")
            if (shouldShow) {
                // do nothing
            } else {
                dismiss()
            }
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Only main-frame failures are forwarded, so a failing image or script on a page
            // neither toasts nor closes the dialog.
            if (request.isForMainFrame) onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
        }

        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            return Uri.Builder()
                .scheme(uri.scheme)
                .encodedAuthority(uri.encodedAuthority)
                .path(uri.path)
                .build().toString()
        }
    }

    /**
     * Exists only to receive onConfigurationChanged inside the dialog's view tree. It is inner so
     * it can call updateNativeTopBar.
     */
    inner class DummyView(context: Context) : View(context) {
        override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)

            LoggerImpl.i("DummyView onConfigurationChanged")
            updateNativeTopBar()
        }
    }

    companion object {
        /**
         * Sent to the page as error_code in the social replies. The unsupported code covers both
         * unknown services and failed profile lookups.
         */
        val HUB_E_SUCCESS = 0
        val HUB_E_SOCIAL_NOTSUP = -101

        private val REQUEST_PERMISSIONS = 583286

        private const val NATIVE_BAR = 0x10_EF_42
        private const val CLOSE_BUTTON = 0x10_EB_5D

        //----------------------------------------------------------------------------------------
        // Dialog 생성
        //----------------------------------------------------------------------------------------
        fun loginHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
            // shouldShow is false, so the login window stays hidden until its first page finishes
            // and closes on a main-frame load error.
            val url = UrlManager.SocialWeb.login
            LoggerImpl.i("SOCIAL_URL_TEST", url)

            return SocialDialog(activity, url, false, listener)
        }

        /**
         * Uses the same hidden-until-loaded behaviour as loginHive, posting to the logout url
         * instead.
         */
        fun logoutHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
            val url = UrlManager.SocialWeb.logout
            LoggerImpl.i("SOCIAL_URL_TEST", url)

            return SocialDialog(activity, url, false, listener)
        }

    }
}
