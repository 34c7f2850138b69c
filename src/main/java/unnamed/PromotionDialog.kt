/*
 * Shows a queue of promotion views one at a time inside a translucent dialog that cannot be
 * cancelled. The Builder creates the dialog and sets its forced flag and optional callbacks.
 * show() then takes the first usable entry from webViewInfoList, and each close takes the next
 * one. Entries already marked for today are skipped, using marks stored through Property and keyed
 * by type and pid. When no entry is left, the listener is told to close the dialog. The
 * closedOnError flag stops a second close notice after an invalid entry has already been reported.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.PromotionCustomViewBanner
import com.galvivo.ui.promotion.PromotionCustomViewFullscreen
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewBanner
import com.galvivo.ui.promotion.PromotionViewFullscreen
import com.galvivo.ui.promotion.PromotionViewImageBanner
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale

// 전체 식
// PromotionDialog
//     Dialog
//         PromotionView
//             WebView
class PromotionDialog private constructor(val activity: Activity,
                                          val webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
                                          val listener: PromotionDialogListener)
    : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
    /**
     * Callbacks from the dialog to its owner. Both needDialogClosed overloads ask the owner to
     * close the dialog; the two-argument one also carries a non-empty scheme from closeView.
     */
    interface PromotionDialogListener {
        fun onDialogShow()
        fun onPlaybackStart(result: ResultAPI)
        fun onPlaybackFinish(result: ResultAPI)
        fun needDialogClosed(result: ResultAPI, scheme: String)
        fun needDialogClosed(result: ResultAPI)
    }

    companion object {
        val TAG: String = PromotionDialog::class.java.simpleName
        /**
         * Writes today's mark for an entry so it is skipped later. For "news" the key always uses
         * pid 0, so all news entries share one mark. For "banner" with pid 7 the key is
         * "offautobanner7". Other types write no key but still log and save the properties.
         */
        fun memorizeOffAutoParams(typeWebView: String, pid: Int) {
            val today = today()
            var loggedPid = pid
            when (typeWebView) {
                "news" -> {
                    loggedPid = 0
                    Property.INSTANCE.setValue("offauto" + typeWebView + "0", today)
                }
                "spot", "banner" -> Property.INSTANCE.setValue("offauto" + typeWebView + pid, today)
            }
            // For "news" the log shows pid 0, because that is the pid the key uses.
            LoggerImpl.i(TAG, "memorizeOffAutoParams. typeWebView : " + typeWebView + ", pid : " + loggedPid + ", today : " + today)
            Property.INSTANCE.writeProperties()
        }

        /**
         * Today as an off-auto mark. Calendar.MONTH is zero-based; month and day are padded to two
         * digits, so month index 0, day 12 of 2024 gives "20240012".
         */
        fun today(): String = Calendar.getInstance().let {
            // Locale.ROOT keeps the digits ASCII, so the string matches the stored marks on every
            // device.
            String.format(Locale.ROOT, "%d%02d%02d", it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DATE))
        }

        /**
         * Reads marks with the same keys that memorizeOffAutoParams writes. It returns "" when no
         * mark exists or the type is unknown, so such entries never match today().
         */
        fun getOffAutoParams(typeWebView: String, pid: Int): String {
            when (typeWebView) {
                "spot", "banner" -> return Property.INSTANCE.getValue("offauto" + typeWebView + pid) ?: ""
                "news" -> return Property.INSTANCE.getValue("offauto" + typeWebView + 0) ?: ""
                else -> return ""
            }
        }
    }

    /**
     * Holds the promotion views currently shown; the back button and closes work on its children.
     */
    var mMainLayout: FrameLayout
    /** Set once createPromotionView has told the listener to close with an error. */
    private var closedOnError = false
    /**
     * Passed to views and post data as "on" or "off". When true, entries marked for today are
     * shown again, except "spot" entries.
     */
    var isForced: Boolean = false
    /**
     * Optional: both lateinit callbacks are checked with isInitialized before use, so leaving them
     * unset is allowed.
     */
    lateinit var schemeEventFunc: (s: Scheme) -> Boolean
    lateinit var generatePostDataFunc: (window: PromotionView.WebViewInfo, forced: String) -> String
    var promotionViewImageBannerListener: PromotionViewImageBanner.PromotionViewImageBannerListener? = null
    var queuePromotionView: LinkedList<PromotionView>? = LinkedList()
    /**
     * Creates the dialog at once, and each setter changes that same instance. build() hands it
     * back, so calling build() twice gives the same dialog.
     */
    class Builder(activity: Activity, webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
                  listener: PromotionDialogListener) {
        var promotionDialog: PromotionDialog =
                PromotionDialog(activity, webViewInfoList, listener)

        fun setForced(isForced: Boolean): Builder {
            promotionDialog.isForced = isForced
            return this
        }

        fun setSchemeEventFunc(f: (s: Scheme)->Boolean): Builder {
            promotionDialog.schemeEventFunc = f
            return this
        }

        fun setGeneratePostDataFunc(f: (window: PromotionView.WebViewInfo, forced: String) -> String): Builder {
            promotionDialog.generatePostDataFunc = f
            return this
        }

        fun setImageBannerListener(listener: PromotionViewImageBanner.PromotionViewImageBannerListener): Builder {
            promotionDialog.promotionViewImageBannerListener = listener
            return this
        }

        fun build(): PromotionDialog { return promotionDialog }
    }

    /**
     * With cancelable false, Dialog.onBackPressed does not dismiss the dialog, so the back key
     * only does what the override below does.
     */
    init {
        setCancelable(false)
        setContentView(Resource.getLayoutId(context, "promotion_dialog"))

        // Must come after setContentView, or the lookup finds no view.
        mMainLayout = findViewById<FrameLayout>(Resource.getViewId(activity, "promotion_dialog"))

        // 네비게이션바 숨기기 콜백 확인
        this.window?.let {
            it.decorView?.let { Util.setOnSystemUiVisibilityChangeListener(it) }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Registers again on each focus gain, since the decor view's system UI state can
            // change while focus is away.
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    /**
     * Works on the top child, which is cast to PromotionView. It goes back in the web view's
     * history if it can. Otherwise, or when there is no web view, the child is removed. Once none
     * are left, closeView loads the next entry or notifies the listener.
     */
    override fun onBackPressed() {
        if (mMainLayout.childCount > 0) {
            mMainLayout.getChildAt(mMainLayout.childCount - 1)?.let {
                (it as PromotionView).webView?.let {
                    if (it.canGoBack()) {
                        LoggerImpl.d(TAG, "webview can go back")
                        it.goBack()
                    } else {
                        LoggerImpl.d(TAG, "webview can not go back")
                        mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                    }
                }
                        ?: mMainLayout.removeViewAt(mMainLayout.childCount - 1)
            }
            if (mMainLayout.childCount == 0) {
                closeView()
            }
        }
        // Has no dismissing effect here because the dialog is not cancelable.
        super.onBackPressed()
    }

    /**
     * This does not override the Activity callback, so the owner must call it; each child rebuilds
     * itself.
     */
    fun onConfigurationChanged() {
        LoggerImpl.i(TAG, "Call onConfigurationChanged()")
        for (i in 0 until mMainLayout.childCount) {
            (mMainLayout.getChildAt(i) as PromotionView).reCreate()
        }
    }

    /**
     * Makes the dialog visible only after a view has been built. If no entry gives a view, the
     * listener gets a close notice, unless createPromotionView already sent an error close.
     */
    override fun show() {
        LoggerImpl.i(TAG, "Call show()")
        val pv: PromotionView? = createPromotionView()
        if (pv === null) {
            if (!closedOnError) listener.needDialogClosed(ResultAPI())
            return
        }
        if (pv is PromotionViewImageBanner) {
            pv.addViewSelf(mMainLayout)
            mMainLayout.visibility = FrameLayout.GONE // invisible한 이미지 배너를 붙이기 위해 부모 레이아웃을 가리도록 함
        }
        pv.show()
        mMainLayout.addView(pv)
        if (mMainLayout.childCount == 0) {
            listener.needDialogClosed(ResultAPI())
            return
        }

        // 다이얼로그를 보여줌
        super.show()
        listener.onDialogShow()
    }

    /**
     * Removes entries from the front until one gives a view or the list is empty. Skipped entries
     * are removed for good, so later closeView calls never see them again.
     */
    private fun createPromotionView(): PromotionView? {
        LoggerImpl.i(TAG, "Call createPromotionView()")
        val functionName: String = LoggerImpl.getCallMethodName(2)
        var pv: PromotionView? = null

        // 오늘 웹뷰 보여줬다면 다시 보여주기 않기 위해서
        val today = today()
        while (webViewInfoList.isNotEmpty() && pv == null) {
            val wvInfo: PromotionView.WebViewInfo = webViewInfoList[0]
            webViewInfoList.removeAt(0)
            val type = wvInfo.appearance?.type
            // An entry is invalid if its url is blank, or if both its style and its appearance
            // type are blank. It stops the whole chain: the error is reported once and null is
            // returned, and the remaining entries stay in the list.
            if (wvInfo.url.isBlank() || (wvInfo.style.isBlank() && (type === null || type.isBlank()))) {
                LoggerImpl.w(TAG, "[Mercury::show] responseInit error : " + wvInfo)
                val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, wvInfo.toString())
                LoggerImpl.apiCallbackLog(TAG, functionName, result.toString())
                closedOnError = true
                listener.needDialogClosed(result)
                return null
            }
            // Example: a "news" entry marked today is still shown when isForced is true, but a
            // "spot" entry marked today is always skipped.
            if (today == getOffAutoParams(wvInfo.typeWebView, wvInfo.pid)) {
                LoggerImpl.i(TAG, "getOffAutoParams says you have already seen this webview.")
                if (!isForced || wvInfo.typeWebView == "spot") {
                    continue
                }
            }
            // Appearance wins over style. A null or unknown appearance type skips the entry, and
            // so does a style other than "fullscreen" or "banner".
            if (wvInfo.appearance != null) {
                when (type) {
                    "classic" -> pv = PromotionViewFullscreen(activity, wvInfo, if (isForced) "on" else "off")
                    "fullscreen" -> pv = PromotionCustomViewFullscreen(activity, wvInfo, if (isForced) "on" else "off")
                    "frame" -> pv = PromotionCustomViewBanner(activity, wvInfo, if (isForced) "on" else "off")
                    else -> continue
                }
            } else if (wvInfo.style == "fullscreen") {
                pv = PromotionViewFullscreen(activity, wvInfo, if (isForced) "on" else "off")
            } else if (wvInfo.style == "banner") {
                // use == 1 selects the web view banner. Otherwise an image banner is built, but
                // only when bannerDetail is present.
                val useImageBanner: Boolean = wvInfo.webBanner?.use?.let { it == 1 } ?: false
                if (!useImageBanner && wvInfo.bannerDetail != null) {
                    //  새로운 이미지 배너 생성
                    pv = PromotionViewImageBanner(activity, wvInfo, if (isForced) "on" else "off")
                    pv.setOnPromotionViewImageBannerListener(promotionViewImageBannerListener)
                } else {
                    // 기존 배너 webview 생성
                    pv = PromotionViewBanner(activity, wvInfo, if (isForced) "on" else "off")
                }
            } else {
                continue
            }
            if (this::schemeEventFunc.isInitialized) {
                pv.setSchemeEventFunc(schemeEventFunc)
            }
            // Post data is built for each entry, with the same "on" or "off" forced value the view
            // got.
            if (this::generatePostDataFunc.isInitialized) pv.setMPostdata(generatePostDataFunc.invoke(wvInfo, if (isForced) "on" else "off"))
            // Closing moves to the next entry. onForce stores today's mark, so this entry is
            // skipped on later days' checks for today.
            pv.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                override fun onClose() { closeView() }
                override fun onForce(type: String, pid: Int) {
                    // 오늘 날짜를 기억시키기 위해서 저장
                    PromotionDialog.memorizeOffAutoParams(type, pid)
                }
            })
        }
        return pv
    }

    /**
     * Both dismiss methods close the dialog directly and send no listener notice.
     */
    fun dismissMercury() {
        super.dismiss()
    }

    fun dismissOfferwall() {
        super.dismiss()
    }

    /**
     * Replaces the current content with the next entry's view. If none is left, the listener gets
     * the scheme when it is non-empty. No notice is sent once closedOnError is set, and that flag
     * is never reset.
     */
    fun closeView(scheme: String?) {
        mMainLayout.removeAllViews()
        val pv: PromotionView? = createPromotionView()
        if (pv === null) {
            if (closedOnError) return
            if (scheme.isNullOrEmpty()) listener.needDialogClosed(ResultAPI())
            else listener.needDialogClosed(ResultAPI(), scheme)
        } else {
            pv.show()
            mMainLayout.addView(pv)
        }
    }

    /**
     * "" counts as empty, so this uses the one-argument close notice.
     */
    fun closeView() {
        closeView("")
    }

    /**
     * Sends the close notice at once without using up webViewInfoList; any remaining entries are
     * left as they are.
     */
    fun closeViewAll() {
        mMainLayout.removeAllViews()
        listener.needDialogClosed(ResultAPI())
    }

    /**
     * Shows a fullscreen view for a bare url, with no post data and no forced value. Its close
     * goes through closeView, so the next queued entry follows. onForce does nothing, so no mark
     * is stored.
     */
    fun showNewFullScreenView(url: String) {
        mMainLayout.removeAllViews()
        val pv = PromotionViewFullscreen(activity, url, false)
        pv.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
            override fun onClose() { closeView() }
            override fun onForce(type: String, pid: Int) {}
        })
        if (this::schemeEventFunc.isInitialized) {
            pv.setSchemeEventFunc(schemeEventFunc)
        }
        pv.show()
        mMainLayout.addView(pv)
    }

    /**
     * Playback events from the views are passed straight on to the listener.
     */
    fun onPlaybackStart(resultAPI: ResultAPI) {
        listener.onPlaybackStart(resultAPI)
    }
    fun onPlaybackFinish(resultAPI: ResultAPI) {
        listener.onPlaybackFinish(resultAPI)
    }
}
