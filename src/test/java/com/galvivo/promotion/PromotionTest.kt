/*
 * Drives Promotion's news, banner, exit, review and video screens from the game's calls. Every
 * listener event is recorded in heard in arrival order. gameStarts must run first: it creates the
 * game Activity, passes it to Configuration.context and sets up AuthV4, and the other helpers read
 * game and gameController. The SDK's screens are reached as Android would show them: started
 * builds the next Activity another Activity started, shownPage reads the page in the latest
 * PromotionDialog, and tap sends a link through the page web view's client. Server effects are
 * checked in standin.Promotion's pages, reviewAnswers and logs, and pages is edited to change what
 * the next showPromotion receives.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.galvivo.Configuration
import com.galvivo.HiveTest
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType.CLOSED
import com.galvivo.Promotion.PromotionViewResultType.EXIT
import com.galvivo.Promotion.PromotionViewResultType.FINISH_PLAYBACK
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.Promotion.PromotionViewResultType.START_PLAYBACK
import com.galvivo.ResultAPI
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.ui.promotion.news.NewsV2FrameView
import com.galvivo.ui.promotion.news.NewsV2FullScreenView
import com.prilerex.androidyoutubeplayer.player.StandInYouTubePlayer
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.PromotionDialog

class PromotionTest : HiveTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by gameStarts, so reading game before gameStarts throws.
     */
    private lateinit var gameController: org.robolectric.android.controller.ActivityController<Activity>
    private val game: Activity get() = gameController.get()
    /**
     * heard keeps every event of a test until it is cleared. Each test clears it before the next
     * call, so the lists compared refer to that call alone.
     */
    private val heard = mutableListOf<Pair<ResultAPI, Promotion.PromotionViewResultType>>()
    private val listener = object : Promotion.PromotionViewListener {
        override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
            heard.add(result to promotionEventType)
        }
    }
    /**
     * Recomputed on every read, so awaitMain conditions on events see events as they arrive.
     */
    private val events get() = heard.map { it.second }

    /** The game's Activity starts, hands the SDK its context, and AuthV4 sets up. */
    private fun gameStarts() {
        gameController = Robolectric.buildActivity(Activity::class.java).setup()
        Configuration.context = game
        authSetup()
    }

    /** The next Activity the SDK started, created and shown as Android would. */
    private inline fun <reified T : Activity> started(from: Activity = game) =
        Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup()

    /** The SDK's screen has gone and the game's Activity is in front again. */
    private fun backToGame() {
        // pause().resume() takes the game Activity through onPause and onResume, as when another
        // screen has covered it and then gone.
        gameController.pause().resume()
    }

    private fun dialogView(dialog: android.app.Dialog, name: String): View = dialog.findViewById(Resource.getViewId(dialog.context, name))

    /** The page PromotionDialog shows now. */
    private fun shownPage(): PromotionView = (ShadowDialog.getLatestDialog() as PromotionDialog).mMainLayout.getChildAt(0) as PromotionView

    /** The player taps a link of [page]: its web view client decides where it goes. */
    private fun tap(page: PromotionView, url: String): Boolean {
        val web = page.webView!!
        @Suppress("DEPRECATION")
        return shadowOf(web as WebView).webViewClient.shouldOverrideUrlLoading(web, url)
    }

    /**
     * postedData!! requires the page to have posted. The bytes are read as text and parsed as a
     * JSON object.
     */
    private fun postOf(web: HiveWebView): Pair<String?, JSONObject> = web.postedUrl to JSONObject(String(web.postedData!!))

    @Test
    fun `the news shows framed or full screen, posts its page, and its close reaches the listener`() {
        gameStarts()
        Promotion.showPromotion(Promotion.PromotionType.NEWS, true, listener)
        awaitMain { OPENED in events }
        // With the default pages, news opens framed and posts pid 1 to the news URL.
        val framed = started<NewsV2Activity>()
        val frameView = framed.get().newsView as NewsV2FrameView
        val (url, post) = postOf(frameView.webView)
        assertEquals(UrlManager.PromotionV2.news, url)
        assertEquals(1, post.getInt("pid"))
        frameView.findViewById<View>(com.galvivo.ui.R.id.back_imageView).performClick() // back at the first page closes
        // CLOSED is checked only after the news Activity is destroyed and the game Activity is in
        // front again.
        framed.pause().stop().destroy()
        backToGame()
        assertEquals(heard.toString(), listOf(OPENED, CLOSED), events)

        // Replacing the first page with a fullscreen news page of pid 2 makes the same call show
        // NewsV2FullScreenView.
        standin.Promotion.pages[0] = standin.Promotion.Page("news", 2, "fullscreen", "Patch notes")
        heard.clear()
        Promotion.showPromotion(Promotion.PromotionType.NEWS, true, listener)
        awaitMain { OPENED in events }
        val full = started<NewsV2Activity>()
        val fullView = full.get().newsView as NewsV2FullScreenView
        assertEquals(2, postOf(fullView.webView).second.getInt("pid"))
        fullView.findViewById<View>(com.galvivo.ui.R.id.close_imageView).performClick()
        // The close button finishes the Activity itself, and CLOSED is then already heard without
        // backToGame.
        assertTrue(full.get().isFinishing)
        full.pause().stop().destroy()
        assertEquals(heard.toString(), listOf(OPENED, CLOSED), events)
    }

    @Test
    fun `the banners from the server show one after another and a banner tap opens its link`() {
        gameStarts()
        Promotion.showPromotion(Promotion.PromotionType.BANNER, false, listener)
        awaitMain { OPENED in events }
        val first = shownPage()
        assertEquals(UrlManager.PromotionV2.newsBanner, postOf(first.webView!!).first)
        // The first banner posts pid 11 with forced set to off.
        assertEquals(listOf(11, "off"), postOf(first.webView!!).second.let { listOf(it.getInt("pid"), it.getString("forced")) })
        // Closing a banner shows the next one in the same dialog, so shownPage is read again and
        // gives pid 12.
        first.findViewById<View>(Resource.getViewId(game, "promotion_view_close")).performClick()
        val second = shownPage()
        assertEquals(12, postOf(second.webView!!).second.getInt("pid"))

        // A web link is handled by the client and started from the application as an ACTION_VIEW
        // intent carrying the same URL.
        assertTrue(tap(second, "https://store.example.com/games/12"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://store.example.com/games/12", opened.dataString)

        assertTrue(tap(second, "promotion://force")) // "don't show today": closes, and the banner is left out next time
        assertEquals(listOf(OPENED, CLOSED), events)
        heard.clear()
        Promotion.showPromotion(Promotion.PromotionType.BANNER, false, listener)
        awaitMain { OPENED in events }
        // The next showing starts with pid 11, and closing it brings CLOSED at once because banner
        // 12 is left out.
        assertEquals(11, shownPage().info!!.pid)
        shownPage().findViewById<View>(Resource.getViewId(game, "promotion_view_close")).performClick()
        assertEquals(listOf(OPENED, CLOSED), events)

        // The inserted banner goes in at index 1. The whole call then answers
        // PromotionInvalidResponseData with CLOSED and no OPENED, which is why the wait is on
        // CLOSED.
        standin.Promotion.pages.add(1, standin.Promotion.Page("banner", 10, "", "No look")) // neither style nor appearance
        heard.clear()
        Promotion.showPromotion(Promotion.PromotionType.BANNER, false, listener)
        awaitMain { CLOSED in events }
        assertEquals(heard.toString(), listOf(ResultAPI.Code.PromotionInvalidResponseData to CLOSED), heard.map { it.first.code to it.second })
    }

    @Test
    fun `the exit popup shows the more-games offer and its buttons report exit or cancel`() {
        gameStarts()
        // The popup is shown twice: the sub button, labelled Quit, must report EXIT, and the close
        // button must report CLOSED.
        for ((button, expected) in listOf("hive_default_popup_dialog_sub_button" to EXIT, "hive_default_popup_dialog_close" to CLOSED)) {
            heard.clear()
            Promotion.showExit(listener)
            awaitMain { shadowOf(game).peekNextStartedActivity() != null }
            // The popup is hosted by a HiveUiActivity, which the test builds from the game's
            // started intent.
            val host = started<HiveUiActivity>()
            awaitMain { OPENED in events }
            val popup = ShadowDialog.getLatestDialog()
            assertEquals("Do you want to quit the game?", (dialogView(popup, "hive_default_popup_dialog_title") as TextView).text.toString())
            assertEquals("More games", (dialogView(popup, "hive_default_popup_dialog_main_button") as TextView).text.toString())
            assertEquals("Quit", (dialogView(popup, "hive_default_popup_dialog_sub_button") as TextView).text.toString())
            dialogView(popup, button).performClick()
            awaitMain { host.get().isFinishing }
            assertEquals(listOf(OPENED, expected), events)
            // Each round tears down the host and resumes the game, so the next round's wait sees
            // only the new start.
            host.pause().stop().destroy()
            backToGame()
        }
    }

    @Test
    fun `the review popup shows and reports the choice to the server, which then stops asking`() {
        gameStarts()
        // The review answer is stored under the signed-in player's id, in the form
        // player:<playerId>.
        val player = signInGuest()
        Promotion.showReview(listener)
        awaitMain { OPENED in events }
        val popup = ShadowDialog.getLatestDialog()
        assertEquals("Enjoying the game?", (dialogView(popup, "hive_default_popup_dialog_title") as TextView).text.toString())
        dialogView(popup, "hive_default_popup_dialog_main_button").performClick()
        awaitMain { CLOSED in events }
        assertEquals("ok", standin.Promotion.reviewAnswers["player:${player.playerId}"])
        // The main button also starts a market details link from the application.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("market://details?id="))

        heard.clear()
        Promotion.showReview(listener)
        // Any event ends the wait. The second call shows no popup and reports only CLOSED.
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf(CLOSED), events)
    }

    /** A page asks for the video; the player plays it in PromotionWebVideoActivity, whose result reaches the host. */
    private fun playVideo(page: PromotionView, end: (PromotionWebVideoActivity, StandInYouTubePlayer) -> Unit) {
        // The page's video link makes the game start a HiveUiActivity, which in turn starts
        // PromotionWebVideoActivity for a result.
        assertTrue(tap(page, "promotion://video?video_id=dQw4w9&pid=11&autoplay=1&show_after=2"))
        awaitMain { shadowOf(game).peekNextStartedActivity() != null }
        val host = started<HiveUiActivity>()
        val request = shadowOf(host.get()).nextStartedActivityForResult
        // The video Activity is built from the intent the host started for a result.
        val video = Robolectric.buildActivity(PromotionWebVideoActivity::class.java, request.intent).setup()
        val playerView = video.get().findViewById<YouTubePlayerView>(Resource.getViewId(game, "youtube_player_view"))
        val player = playerView.getYouTubePlayer() as StandInYouTubePlayer
        // The player receives its video id asynchronously, so the test waits for it before
        // checking it.
        awaitMain { player.videoId != null }
        assertEquals("dQw4w9", player.videoId)
        end(video.get(), player)
        awaitMain { video.get().isFinishing }
        // Passes the video Activity's result code and intent to the host through receiveResult, so
        // the host gets the result Android would deliver.
        shadowOf(host.get()).receiveResult(request.intent, shadowOf(video.get()).resultCode, shadowOf(video.get()).resultIntent)
        video.pause().stop().destroy()
    }

    @Test
    fun `a video promotion plays the given video and reports its end and its close to the server`() {
        gameStarts()
        Promotion.showPromotion(Promotion.PromotionType.BANNER, true, listener)
        awaitMain { OPENED in events }
        // Ending playback makes the listener hear START_PLAYBACK and then FINISH_PLAYBACK, after
        // OPENED.
        playVideo(shownPage()) { _, player -> player.finishPlayback() }
        awaitMain { FINISH_PLAYBACK in events }
        assertEquals(listOf(OPENED, START_PLAYBACK, FINISH_PLAYBACK), events)
        awaitMain { standin.Promotion.logs["/video/end"] != null }
        // The end log carries pid as the string 11.
        assertEquals("11", standin.Promotion.logs["/video/end"]!![0].getString("pid"))

        heard.clear()
        // The second playback on the same page is closed early: the close button is visible once
        // the main looper has idled two seconds.
        playVideo(shownPage()) { video, _ ->
            val close = video.findViewById<View>(Resource.getViewId(game, "promotion_video_close"))
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            assertEquals(View.VISIBLE, close.visibility)
            close.performClick()
        }
        awaitMain { standin.Promotion.logs["/video/close"] != null }
        assertEquals(FINISH_PLAYBACK, events.last())
        // Closing early still reports FINISH_PLAYBACK last, with a result whose errorCode is
        // CANCELED.
        assertEquals(ResultAPI.CANCELED, heard.last().first.errorCode)
    }
}
