/*
 * Opens the AuthV4 web dialogs, checks the URL and JSON body each page was posted with, and drives
 * them by closing the dialog or handing a link to its client. shown waits for the latest dialog of
 * the asked type to show and for its web view to have a post, then returns both; tests read
 * postedUrl and body from that post. @Before builds an activity and runs authSetup, and a test
 * calls signInGuest itself when it needs a player. Answers arrive through listeners that add to a
 * list or set a var, which awaitMain polls.
 */
package com.galvivo.authv4.pages

import android.app.Activity
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.HiveTest
import com.galvivo.PostingWebView
import com.galvivo.ResultAPI
import com.galvivo.service.R
import com.galvivo.social.AuthV4SocialDialog
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/**
 * The AuthV4 web pages from the game's calls. Robolectric's WebView runs no page: a test reads the POST the web view
 * was asked to load, and taps a link by handing the web view client the URL the page would open.
 */
@Config(shadows = [PostingWebView::class])
class PagesTest : HiveTest() {
    /** The url a page was last posted, and the body. */
    private val PostingWebView.postedUrl get() = posts.lastOrNull()?.first
    /**
     * Parses the last post's body as JSON; last() throws if nothing was posted, so it is read only
     * after shown.
     */
    private val PostingWebView.body get() = JSONObject(posts.last().second)

    @Before
    fun startGame() {
        Robolectric.buildActivity(Activity::class.java).setup()
        authSetup()
    }

    /** The dialog the last call showed, once its page is asked for. */
    private fun <T : Dialog> shown(type: Class<T>): Pair<T, PostingWebView> {
        // Type and isShowing are checked together, so the wait does not end on a latest dialog of
        // another type.
        awaitMain { ShadowDialog.getLatestDialog()?.let { type.isInstance(it) && it.isShowing } == true }
        val dialog = type.cast(ShadowDialog.getLatestDialog())!!
        // Shadow.extract gives the PostingWebView shadow behind the dialog's webView, whose posts
        // the test reads.
        val page = Shadow.extract<PostingWebView>(dialog.findViewById<WebView>(R.id.webView))
        // A dialog can show before its page is posted, so this also waits for the first post.
        awaitMain { page.postedUrl != null }
        return dialog to page
    }

    private fun tap(dialog: Dialog, url: String) {
        val webView = dialog.findViewById<WebView>(R.id.webView)
        @Suppress("DEPRECATION")
        assertTrue(Shadow.extract<PostingWebView>(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
    }

    private fun close(dialog: Dialog) = dialog.findViewById<View>(R.id.closeButton).performClick()

    @Test
    fun `the inquiry pages load for the signed-in player and closing them reaches the game`() {
        val player = signInGuest()
        val results = mutableListOf<ResultAPI?>()
        // The three inquiry calls share one check: each must post to the inquiry URL with the
        // player id as vid and answer SocialCancelDismissDialog when closed.
        val opens = listOf<() -> Unit>(
            { AuthV4.showInquiry(object : AuthV4.AuthV4ShowInquiryListener {
                override fun onAuthV4ShowInquiry(result: ResultAPI?) { results.add(result) } }) },
            { AuthV4.showMyInquiry(object : AuthV4.AuthV4ShowMyInquiryListener {
                override fun onAuthV4ShowMyInquiry(result: ResultAPI?) { results.add(result) } }) },
            { AuthV4.showChatbotInquiry("{\"topic\":\"payment\"}", object : AuthV4.AuthV4ShowChatbotInquiryListener {
                override fun onAuthV4ShowChatbotInquiry(result: ResultAPI?) { results.add(result) } }) })
        val bodies = opens.mapIndexed { i, open ->
            open()
            val (dialog, page) = shown(AuthV4SocialDialog::class.java)
            assertEquals(UrlManager.CustomerCenter.inquiry, page.postedUrl)
            assertEquals(player.playerId.toString(), page.body.getString("vid"))
            close(dialog)
            // results grows by one per closed dialog, so entry i belongs to the i-th call.
            awaitMain { results.size == i + 1 }
            assertEquals(ResultAPI.Code.SocialCancelDismissDialog, results[i]!!.code)
            page.body
        }
        // Only the bodies tell the calls apart: no anchor, anchor INQUIRIES, or a chatbot string
        // whose param carries the topic passed in.
        assertFalse(bodies[0].has("anchor"))
        assertEquals("INQUIRIES", bodies[1].getString("anchor"))
        assertEquals("payment", JSONObject(bodies[2].getString("chatbot")).getJSONObject("param").getString("topic"))
    }

    @Test
    fun `closing the chatbot inquiry on its chat page gives the game back its orientation`() {
        val game = HiveActivity.recentActivity
        // The game asks for landscape; reaching the chat page switches it to portrait, and closing
        // restores landscape.
        game.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        var closed: ResultAPI? = null
        AuthV4.showChatbotInquiry("", object : AuthV4.AuthV4ShowChatbotInquiryListener {
            override fun onAuthV4ShowChatbotInquiry(result: ResultAPI?) { closed = result }
        })
        val (dialog, page) = shown(AuthV4SocialDialog::class.java)
        // onPageStarted with the chat URL is called on the client directly, as the page would when
        // it navigates there.
        page.webViewClient.onPageStarted(dialog.findViewById(R.id.webView), UrlManager.Chatbot.chat, null)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.requestedOrientation)
        close(dialog)
        awaitMain { closed != null }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.requestedOrientation)
    }

    @Test
    fun `the terms and profile pages load and closing them reports success`() {
        val player = signInGuest()
        var terms: ResultAPI? = null
        AuthV4.showTerms(object : AuthV4.AuthV4ShowTermsListener {
            override fun onAuthV4ShowTerms(result: ResultAPI?) { terms = result }
        })
        // Dialog::class.java matches any dialog, subclasses included.
        val (termsDialog, termsPage) = shown(Dialog::class.java)
        assertEquals(UrlManager.Terms.server, termsPage.postedUrl)
        close(termsDialog)
        awaitMain { terms != null }
        assertTrue(terms!!.isSuccess)

        var profile: ResultAPI? = null
        AuthV4.showProfile(player.playerId, object : AuthV4.AuthV4ShowProfileListener {
            override fun onAuthV4ShowProfile(result: ResultAPI?) { profile = result }
        })
        val (profileDialog, profilePage) = shown(Dialog::class.java)
        assertEquals(UrlManager.ProfileWeb.view, profilePage.postedUrl)
        assertEquals(player.playerId, profilePage.body.getLong("player_id"))
        close(profileDialog)
        awaitMain { profile != null }
        assertTrue(profile!!.isSuccess)
    }

    @Test
    fun `the adult-confirm page's answer reaches the game, and it needs a signed-in player`() {
        val answers = mutableListOf<ResultAPI?>()
        val listener = object : AuthV4.AuthV4AdultConfirmListener {
            override fun onAuthV4AdultConfirm(result: ResultAPI?) { answers.add(result) }
        }
        AuthV4.showAdultConfirm(listener)
        awaitMain { answers.size == 1 }
        // Before sign-in, showAdultConfirm answers INVALID_SESSION with no dialog to wait for.
        assertEquals(ResultAPI.INVALID_SESSION, answers[0]!!.errorCode)

        val player = signInGuest()
        // The link with code=0 answers success and the one with code=1 and a message answers
        // RESPONSE_FAIL; each closes the dialog.
        for (link in listOf("c2s://adultconfirm?code=0", "c2s://adultconfirm?code=1&message=not%20an%20adult")) {
            AuthV4.showAdultConfirm(listener)
            val (dialog, page) = shown(Dialog::class.java)
            assertEquals(UrlManager.AdultConfirm.adultConfirm, page.postedUrl)
            assertEquals(player.playerId, page.body.getLong("player_id"))
            tap(dialog, link)
            // The expected count is 2 after the first link and 3 after the second.
            awaitMain { !dialog.isShowing && answers.size == (if (link.endsWith("0")) 2 else 3) }
        }
        assertTrue(answers[1]!!.isSuccess)
        assertEquals(ResultAPI.RESPONSE_FAIL, answers[2]!!.errorCode)
    }

    @Test
    fun `choosing GUEST on the sign-in page signs in as signIn(GUEST) does, and closing it cancels`() {
        val answers = mutableListOf<Pair<ResultAPI?, AuthV4.PlayerInfo?>>()
        val listener = object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) { answers.add(result to playerInfo) }
        }
        AuthV4.showSignIn(listener)
        val (closed, page) = shown(Dialog::class.java)
        assertEquals(UrlManager.AuthV4.viewIdp, page.postedUrl)
        // The sign-in page is posted this device's did.
        assertEquals(HiveLifecycle.account.did, page.body.getString("did"))
        close(closed)
        awaitMain { answers.size == 1 }
        assertEquals(ResultAPI.Code.AuthV4UserCanceled, answers[0].first!!.code)

        AuthV4.showSignIn(listener)
        val (dialog, _) = shown(Dialog::class.java)
        // The signin link with idp=GUEST signs in; the new player becomes current and the
        // account's vid.
        tap(dialog, "c2s://signin?idp=GUEST")
        awaitMain { answers.size == 2 }
        val (result, player) = answers[1]
        assertTrue(result.toString(), result!!.isSuccess)
        assertEquals(player!!.playerId, AuthV4.playerInfo!!.playerId)
        assertEquals(player.playerId.toString(), HiveLifecycle.account.vid)
    }
}
