/*
 * Runs the promotion features behind the Promotion facade. Each public call first sends one
 * promotionv2 request tagged with the device and player. On failure it reports CLOSED with a
 * PromotionInvalidResponseData result; on success it opens a UI: NewsV2Activity, PromotionDialog,
 * or an exit or review popup. promotionDialog and exitDialog hold the popup currently open, and
 * playback routes video events through promotionDialog whenever one is set. A video asked for by a
 * page stores its pid and start time in Property before it plays, and onVideoResult reads and
 * clears them to report the seconds watched.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Scheme
import com.galvivo.ui.dialog.HiveDefaultPopupDialog
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewImageBanner
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.ui.promotion.news.NewsV2View
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.PromotionV2
import com.prilerex.hiveprotocol.promotionv2.PromotionV2Response
import com.prilerex.hiveprotocol.promotionv2.Review
import org.json.JSONObject
import unnamed.PromotionDialog

/**
 * The promotion's work behind the Promotion facade: the promotion pages the server lists (news in NewsV2Activity,
 * the others queued in PromotionDialog), the exit popup with its more-games offer, the review popup, and the video
 * promotion a page asks for. Results reach the game's PromotionViewListener on the main thread.
 */
object PromotionImpl {
    private const val TAG = "PromotionImpl"
    /**
     * Request code that onActivityResult matches, so only the video activity's result is handled.
     */
    private const val REQUEST_VIDEO = 0x5e1d

    /**
     * Set by showDialog just before the dialog is shown and cleared in needDialogClosed. While it
     * is set, playback sends video events through the dialog instead of to the listener.
     */
    private var promotionDialog: PromotionDialog? = null
    /**
     * Set when the exit host activity is created; cleared in its onDestroy so the finished
     * activity is not held.
     */
    private var exitDialog: PromotionExitDialog? = null

    /** A promotion-server request that only reports: [url] with the account and [fields]. */
    private class PromotionLog(private val url: () -> String, fields: JSONObject) : PromotionV2() {
        /**
         * Assigned in toResponse; because it is lateinit, reading it before the request has
         * answered throws.
         */
        lateinit var response: PromotionV2Response
            private set

        init {
            // Each field is copied into the body at construction, before withAccount adds did and
            // player id.
            fields.keys().forEach { jsonBody.put(it, fields.get(it)) }
        }

        override fun toCoreRequest(): Request {
            // The url is supplied as a function, so it is read only when the request is built for
            // sending.
            coreRequest.url = url()
            return super.toCoreRequest()
        }

        override fun toResponse(coreResponse: Response) {
            super.toResponse(coreResponse)
            // Wraps the raw response so the request callback can check isSuccess and
            // resultMessage.
            response = PromotionV2Response(coreResponse)
        }
    }

    /** Adds the device and the player, by which the server keeps its state. */
    private fun <T : ProtocolRequest> T.withAccount(): T = apply {
        // A missing did or vid is sent as an empty string, so both keys are always present.
        jsonBody.put("did", HiveLifecycle.account.did ?: "")
        jsonBody.put(HiveKeys.KEY_player_id, HiveLifecycle.account.vid ?: "")
    }

    private fun report(url: () -> String, fields: JSONObject) {
        // A failure here is only logged; nothing from a report reaches the game's listener.
        Protocol(PromotionLog(url, fields).withAccount()).request {
            if (!it.response.isSuccess()) LoggerImpl.w(TAG, "[${it.coreRequest.url}] failed: ${it.response.resultMessage}")
        }
    }

    private fun callback(listener: Promotion.PromotionViewListener?, result: ResultAPI, type: Promotion.PromotionViewResultType) {
        // Every result is logged, even when there is no listener to forward it to.
        LoggerImpl.apiCallbackLog(TAG, "onPromotionView", "$result, $type")
        listener?.onPromotionView(result, type)
    }

    private fun failure(message: String) = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, message)

    /** The page the server serves for each kind of promotion. */
    private fun urlOf(typeWebView: String): String = when (typeWebView) {
        // Any type not matched below maps to an empty url.
        Promotion.PromotionType.NEWS.value -> UrlManager.PromotionV2.news
        Promotion.PromotionType.NOTICE.value -> UrlManager.PromotionV2.newsNotice
        Promotion.PromotionType.SPOT.value -> UrlManager.PromotionV2.newsSpot
        Promotion.PromotionType.BANNER.value -> UrlManager.PromotionV2.newsBanner
        else -> ""
    }

    /** What a promotion page is posted: the page, whether the game asked for it, and the account. */
    private fun postData(info: PromotionView.WebViewInfo, forced: String): JSONObject = JSONObject()
        .put(HiveKeys.KEY_pid.value, info.pid)
        .put(HiveKeys.KEY_type.value, info.typeWebView)
        .put("forced", forced)
        .put("did", HiveLifecycle.account.did ?: "")
        .put(HiveKeys.KEY_player_id.value, HiveLifecycle.account.vid ?: "")

    /**
     * Fetches the promotion list (promotionv2.Init) and shows its pages of [type]: news in NewsV2Activity, the others
     * one after another in PromotionDialog. Unless [isForced], pages marked "don't show today" are left out.
     */
    fun showPromotion(type: Promotion.PromotionType, isForced: Boolean, listener: Promotion.PromotionViewListener?) {
        // Init answers with every listed page; this callback keeps only the pages of the requested
        // type.
        Protocol(Init().withAccount()).request { init ->
            val response = init.response
            if (!response.isSuccess()) {
                callback(listener, failure(response.resultMessage), Promotion.PromotionViewResultType.CLOSED)
                return@request
            }
            val infos = ArrayList<PromotionView.WebViewInfo>()
            val list = response.webViewInfoJsonArray
            // A null list counts as zero pages, so the !! below is reached only when the list
            // exists.
            for (i in 0 until (list?.length() ?: 0)) {
                val json = list!!.getJSONObject(i)
                if (json.optString("type") == type.value) infos.add(PromotionView.WebViewInfo(json, urlOf(type.value)))
            }
            LoggerImpl.i(TAG, "showPromotion $type: ${infos.size} of ${response.count}")
            // The Activity is read after the response arrives, so the pages open over whichever
            // game Activity is current then.
            val activity = HiveActivity.recentActivity
            // News shows only the first matching page, while other types pass the whole list to
            // PromotionDialog, even an empty one. For example, two NOTICE pages become two queued
            // dialog pages, but of two NEWS pages only the first is shown.
            if (type == Promotion.PromotionType.NEWS) showNews(activity, infos.firstOrNull(), isForced, listener)
            else showDialog(activity, infos, isForced, listener)
        }
    }

    private fun showDialog(activity: Activity, infos: ArrayList<PromotionView.WebViewInfo>, isForced: Boolean,
                           listener: Promotion.PromotionViewListener?) {
        val dialogListener = object : PromotionDialog.PromotionDialogListener {
            override fun onDialogShow() = callback(listener, ResultAPI(), Promotion.PromotionViewResultType.OPENED)
            override fun onPlaybackStart(result: ResultAPI) = callback(listener, result, Promotion.PromotionViewResultType.START_PLAYBACK)
            override fun onPlaybackFinish(result: ResultAPI) = callback(listener, result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
            // Closing through a link ends the same way as a plain close; the scheme is not used.
            override fun needDialogClosed(result: ResultAPI, scheme: String) = needDialogClosed(result)
            override fun needDialogClosed(result: ResultAPI) {
                // The dialog is dismissed and forgotten before CLOSED, so any later playback event
                // goes straight to the listener.
                promotionDialog?.dismissMercury()
                promotionDialog = null
                callback(listener, result, Promotion.PromotionViewResultType.CLOSED)
            }
        }
        // The dialog builds each page's post data through postData, with the forced string it
        // chooses itself.
        val dialog = PromotionDialog.Builder(activity, infos, dialogListener)
            .setForced(isForced)
            .setSchemeEventFunc { scheme -> schemeEvent(activity, scheme, listener) }
            .setGeneratePostDataFunc { info, forced -> postData(info, forced).toString() }
            .setImageBannerListener(object : PromotionViewImageBanner.PromotionViewImageBannerListener {
                // Banner opens and clicks are reported to the server with the page's pid; the game
                // listener is not told.
                override fun onImageBannerOpen(info: PromotionView.WebViewInfo) =
                    report({ UrlManager.PromotionV2.newsLogOpenBanner }, JSONObject().put(HiveKeys.KEY_pid.value, info.pid))
                override fun onImageBannerClick(info: PromotionView.WebViewInfo) =
                    report({ UrlManager.PromotionV2.newsLogClickBanner }, JSONObject().put(HiveKeys.KEY_pid.value, info.pid))
            })
            .build()
        // Stored before show so that playback events from the first page already find the dialog.
        promotionDialog = dialog
        dialog.show()
    }

    private fun showNews(activity: Activity, info: PromotionView.WebViewInfo?, isForced: Boolean, listener: Promotion.PromotionViewListener?) {
        // The news is skipped with a successful CLOSED when none is listed. Unless forced, it is
        // also skipped when the value stored for this type and pid equals today().
        if (info == null || (!isForced && PromotionDialog.today() == PromotionDialog.getOffAutoParams(info.typeWebView, info.pid))) {
            LoggerImpl.i(TAG, "no news to show (${info ?: "none listed"})")
            callback(listener, ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
            return
        }
        // Either the appearance type or the style can ask for full screen; any other value gives
        // the framed view.
        val fullScreen = info.appearance?.type == "fullscreen" || info.style == "fullscreen"
        // These listeners and the scheme handler are fields on NewsV2Activity, set before start so
        // the activity finds them. Each showNews call replaces those of the previous one.
        NewsV2Activity.forceListener = NewsV2Activity.ForceListener { type -> PromotionDialog.memorizeOffAutoParams(type, info.pid) }
        NewsV2Activity.dismissListener = NewsV2Activity.DismissListener {
            callback(listener, ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
        }
        NewsV2Activity.schemeEventFunc = { scheme -> schemeEvent(activity, scheme, listener) }
        // The page receives forced as "on" or "off" in its post data, not as a Boolean.
        val forced = if (isForced) "on" else "off"
        NewsV2Activity.start(activity, NewsV2Activity.NewsData(info.typeWebView, info.url, postData(info, forced),
            if (fullScreen) NewsV2View.ViewType.FullScreenView else NewsV2View.ViewType.FrameView, isForced, true))
        // OPENED is reported as soon as the activity is started, not when it appears.
        callback(listener, ResultAPI(), Promotion.PromotionViewResultType.OPENED)
    }

    /**
     * Links of a promotion page the SDK handles: `promotion://video?video_id=…` plays a video promotion, and a web
     * link away from the promotion server (a banner's target) opens in the browser. Anything else is left to the page.
     */
    private fun schemeEvent(activity: Activity, scheme: Scheme, listener: Promotion.PromotionViewListener?): Boolean {
        // The video case is checked first, so a promotion link is never treated as a web link.
        if (scheme.scheme == PromotionView.SCHEME && scheme.host == "video") {
            showVideo(activity, scheme.parameter, listener)
            return true
        }
        val web = scheme.scheme == "http" || scheme.scheme == "https"
        // A web link to the news page's own host stays inside the page; a link to any other host
        // leaves the game.
        if (web && scheme.host != Uri.parse(UrlManager.PromotionV2.news).host) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivityCatching(intent) { }
            return true
        }
        return false
    }

    /** Relays a playback event through the open PromotionDialog, or straight to the listener without one. */
    private fun playback(result: ResultAPI, start: Boolean, listener: Promotion.PromotionViewListener?) {
        // A dialog is checked before start, so with a dialog open START and FINISH go to its
        // matching method, and with none to the listener directly.
        val dialog = promotionDialog
        when {
            dialog != null && start -> dialog.onPlaybackStart(result)
            dialog != null -> dialog.onPlaybackFinish(result)
            else -> callback(listener, result,
                if (start) Promotion.PromotionViewResultType.START_PLAYBACK else Promotion.PromotionViewResultType.FINISH_PLAYBACK)
        }
    }

    /**
     * Plays the video a page asked for in PromotionWebVideoActivity, from a HiveUiActivity that receives its result;
     * the end (videoEnd) or the close (videoClose) is reported to the server with the seconds watched.
     */
    private fun showVideo(activity: Activity, parameter: Map<String, String>, listener: Promotion.PromotionViewListener?) {
        // A missing pid is stored and reported as an empty string.
        val pid = parameter["pid"] ?: ""
        val videoIntent = Intent()
            .putExtra("videoId", parameter["video_id"])
            .putExtra("showAfter", parameter["show_after"])
            .putExtra("hideAfter", parameter["hide_after"])
            .putExtra("queryParameter", parameter["query"])
            .putExtra("autoplay", parameter["autoplay"] ?: "1")
            .putExtra("enableUserInteraction", parameter["user_interaction"])
            .putExtra("loop", parameter["loop"])
            .putExtra("uiFlags", activity.window.decorView.systemUiVisibility)
        HiveUiActivity.launch(activity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                // When the host is re-created with saved state, this step is skipped, so a second
                // video is not started and the recorded start time is not overwritten.
                if (savedInstanceState != null) return
                // Pid and start time are written and persisted before the video starts;
                // onVideoResult reads them back and then removes them.
                Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_PID, pid)
                Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString())
                Property.INSTANCE.writeProperties()
                @Suppress("DEPRECATION")
                activity.startActivityForResult(videoIntent.setClass(activity, PromotionWebVideoActivity::class.java), REQUEST_VIDEO)
                // START_PLAYBACK is reported right after the video activity is asked to start.
                playback(ResultAPI(), true, listener)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Results for any other request code are ignored. After the video's result, the
                // host HiveUiActivity finishes itself.
                if (requestCode != REQUEST_VIDEO) return
                onVideoResult(data, listener)
                activity.finish()
            }
        })
    }

    private fun onVideoResult(data: Intent?, listener: Promotion.PromotionViewListener?) {
        // A missing intent or extra gives UNDEFINED_RESULT, which falls to the else branch below
        // and counts as a close.
        val result = data?.getIntExtra("result", PromotionWebVideoActivity.UNDEFINED_RESULT) ?: PromotionWebVideoActivity.UNDEFINED_RESULT
        val pid = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID) ?: ""
        // A missing or unparsable start time becomes null, and then watched_seconds is 0.
        val startAt = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_START_AT)?.toLongOrNull()
        // The stored values are cleared before anything is reported, so the next video starts
        // without stale ones.
        Property.INSTANCE.removeValue(PromotionKeys.VIDEO_PROMOTION_PID)
        Property.INSTANCE.removeValue(PromotionKeys.VIDEO_PROMOTION_START_AT)
        Property.INSTANCE.writeProperties()
        val fields = JSONObject().put(HiveKeys.KEY_pid.value, pid).put("video_id", data?.getStringExtra("videoId") ?: "")
            .put("watched_seconds", if (startAt == null) 0 else (System.currentTimeMillis() - startAt) / 1000)
        LoggerImpl.i(TAG, "video result $result, pid $pid")
        when (result) {
            // Only a finished video reports videoEnd, and it gives a successful FINISH_PLAYBACK.
            PromotionWebVideoActivity.VIDEO_PLAY_FINISHED -> {
                report({ UrlManager.PromotionV2.videoEnd }, fields)
                playback(ResultAPI(), false, listener)
            }
            // A video that cannot play reports nothing to the server, only a failed
            // FINISH_PLAYBACK carrying the activity's errorMessage.
            PromotionWebVideoActivity.UNABLE_TO_PLAY ->
                playback(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PromotionInvalidResponseData,
                    data?.getStringExtra("errorMessage")), false, listener)
            else -> {
                // Any other result, including UNDEFINED_RESULT, reports videoClose and a CANCELED
                // FINISH_PLAYBACK.
                report({ UrlManager.PromotionV2.videoClose }, fields)
                playback(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.CommonUnknown, "video closed"), false, listener)
            }
        }
    }

    /**
     * Fetches the more-games offer (promotionv2.MoreGames) and shows the exit popup in a HiveUiActivity, which the
     * popup finishes as it closes: "exit" reports EXIT, "cancel" (or back) reports CLOSED, and "more games" opens the
     * offer, reports the click to the server and then CLOSED.
     */
    fun showExit(listener: Promotion.PromotionViewListener?) {
        // When the request fails, no popup is shown and only CLOSED with the failure reaches the
        // listener.
        Protocol(MoreGames().withAccount()).request { moreGames ->
            val response = moreGames.response
            if (!response.isSuccess()) {
                callback(listener, failure(response.resultMessage), Promotion.PromotionViewResultType.CLOSED)
                return@request
            }
            // The popup lives in its own HiveUiActivity, opened over the current game Activity.
            HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    exitDialog = PromotionExitDialog(activity, response, object : PromotionExitDialog.PromotionExitDialogListener {
                        override fun onExit() = callback(listener, ResultAPI(), Promotion.PromotionViewResultType.EXIT)
                        override fun onMoreGames() {
                            // The click is reported with the offer's url, and CLOSED follows at
                            // once, without waiting for that report.
                            report({ UrlManager.PromotionV2.moreGamesClick }, JSONObject().put("url", response.url))
                            callback(listener, ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                        }
                        override fun onCancel() = callback(listener, ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                        override fun onDialogShow() = callback(listener, ResultAPI(), Promotion.PromotionViewResultType.OPENED)
                    })
                    exitDialog?.show()
                }

                override fun onDestroy(activity: Activity) {
                    exitDialog = null
                }
            })
        }
    }

    /**
     * Asks the server whether to ask for a review (promotionv2.Review); when it says so, shows its popup and reports
     * the player's choice ("ok" opens the store page, "no", or "next" for later) to the server before CLOSED.
     */
    fun showReview(listener: Promotion.PromotionViewListener?) {
        // When the request fails, no popup is shown and the listener gets CLOSED with the failure.
        Protocol(Review().withAccount()).request { review ->
            val response = review.response
            if (!response.isSuccess()) {
                callback(listener, failure(response.resultMessage), Promotion.PromotionViewResultType.CLOSED)
                return@request
            }
            // Only state 1 shows the popup. Any other value, for example 0, ends with a successful
            // CLOSED.
            if (response.state != 1) {
                LoggerImpl.i(TAG, "no review to ask for (state ${response.state})")
                callback(listener, ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                return@request
            }
            val activity = HiveActivity.recentActivity
            // chosen lets choose run once per popup. A button tap followed by the cancel, or two
            // taps, sends one choice and one CLOSED.
            var chosen = false
            fun choose(choice: String) {
                if (chosen) return
                chosen = true
                // CLOSED is sent once the reviewClick request has answered, whether or not it
                // succeeded.
                Protocol(PromotionLog({ UrlManager.PromotionV2.reviewClick }, JSONObject().put("choice", choice)).withAccount()).request {
                    if (!it.response.isSuccess()) LoggerImpl.w(TAG, "review choice not sent: ${it.response.resultMessage}")
                    callback(listener, ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                }
            }
            val dialog = HiveDefaultPopupDialog.Builder(activity).run {
                setTitle(response.labelTitle)
                setMessage(response.labelMsg)
                // The choice is sent first; the store page opens only when the response carries a
                // non-blank url.
                setMainButton(response.labelOk) {
                    choose(response.keyOk)
                    if (response.url.isNotBlank()) {
                        activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(response.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) { }
                    }
                }
                setSubButton(response.labelNo) { choose(response.keyNo) }
                setCloseButton(response.labelNext) { choose(response.keyNext) }
                create()
            }
            // Cancelling the dialog, for example with back, counts as choosing next.
            dialog.setOnCancelListener { choose(response.keyNext) }
            dialog.show()
            // OPENED is reported right after show, before any choice can be made.
            callback(listener, ResultAPI(), Promotion.PromotionViewResultType.OPENED)
        }
    }
}
