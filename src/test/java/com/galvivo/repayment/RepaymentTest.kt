/*
 * Tests the repayment screen a player with refunded purchases meets: the server marks what the
 * signed-in player owes, a hub login through SocialDialog answers a link with an error code, and
 * the SDK opens HiveUiActivity listing each refunded item. signIn clears billing and posted-page
 * state and signs a guest in; loginOwing plays the login from the dialog's posted request through
 * the server's reply and returns the screen it starts; rows lays the list out so its item views
 * exist. The tests then click rows and buttons and check labels, the progress counter and what the
 * server and billing record.
 */
package com.galvivo.repayment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.StandInBilling
import com.galvivo.AuthV4
import com.galvivo.HiveTest
import com.galvivo.PostingWebView
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Property
import com.galvivo.social.SocialDialog
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.prilerex.hiveprotocol.UrlManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.IapV4
import standin.Repayment as RepaymentServer

/** The repayment screen a refunded player meets at the hub's login, against the Play Billing stand-in and the stand-in server. */
@Config(shadows = [PostingWebView::class])
class RepaymentTest : HiveTest() {
    private lateinit var game: Activity
    private lateinit var player: AuthV4.PlayerInfo
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun signIn() {
        // Purchases and the last posted page carry over between tests, so both are cleared; an
        // empty social.uid keeps an earlier test's hub login out of this one.
        StandInBilling.reset()
        PostingWebView.posted = null
        Property.INSTANCE.setValue("social.uid", "")
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        authSetup()
        player = signInGuest()
        // Drains Activities started during setup and sign-in, so the next one caught in loginOwing
        // is the repayment screen.
        while (app.nextStartedActivity != null) Unit
    }

    /** The server marks the player as owing [refunds] (market id, pid); the player logs in on the hub; answers the screen that opens. */
    private fun loginOwing(vararg refunds: Pair<Int, String>): Activity {
        // Each pair is (market id, pid), recorded as owed by this player.
        refunds.forEach { (market, pid) -> RepaymentServer.owe(player.playerId, market, pid) }
        SocialDialog.loginHive(game, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) = Unit
        }).show()
        awaitMain { PostingWebView.posted != null }
        val (url, body) = PostingWebView.posted!!
        PostingWebView.posted = null
        // The web view loads no pages here, so the dialog's posted request is replayed over
        // HttpURLConnection and the reply searched for the c2shub login link.
        val http = URL(url).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.outputStream.use { it.write(body.toByteArray()) }
        val link = Regex("c2shub://login[^\"]*").find(http.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })!!.value
        // The link must carry error_code=2300, the code this flow expects; the link itself is the
        // failure message.
        assertTrue(link, link.contains("error_code=2300"))
        val webView = ShadowDialog.getLatestDialog().findViewById<WebView>(Resource.getViewId(game, "social_HiveWebview"))
        // Passing the link to the dialog's web view client is what starts the repayment Activity.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
        var intent: Intent? = null
        awaitMain { app.nextStartedActivity?.also { intent = it } != null }
        // Robolectric only records the started intent, so a HiveUiActivity is built from it here.
        return Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The list's rows, laid out: (title, row button). */
    private fun Activity.rows(): List<Pair<String, TextView>> {
        val list = findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view)
        // RecyclerView creates no row views until measured and laid out; a fixed 1000 x 2000 frame
        // leaves room for the two rows these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.hive_repayment_rectangle_2_item_title).text.toString() to
                it.findViewById(R.id.hive_repayment_rectangle_2_item_button)
        }
    }

    @Test
    fun `an owing player repays each refunded item in the store, then starts the game and the hub goes on`() {
        val screen = loginOwing(2 to "gem_100", 2 to "gem_500")
        val repay = screen.getString(R.string.hive_repayment_repayment)
        val repaid = screen.getString(R.string.hive_repayment_repayment_complete)
        assertEquals(listOf("Gems x100", "Gems x500"), screen.rows().map { it.first })
        assertTrue(screen.rows().all { it.second.isEnabled && it.second.text.endsWith(repay) })
        // The title counts repaid items out of owed ones, (0/2 ...) to begin with.
        assertTrue(screen.text(R.id.hive_repayment_rectangle_2_title).contains("(0/2 "))

        // StandInBilling.payNext precedes each row click, so the purchase the click starts
        // completes.
        StandInBilling.payNext()
        screen.rows()[0].second.performClick()
        awaitMain { screen.rows()[0].second.text == repaid }
        // A repaid row's button turns off and reads as complete, and the counter moves to 1/2.
        assertFalse(screen.rows()[0].second.isEnabled)
        assertTrue(screen.text(R.id.hive_repayment_rectangle_2_title).contains("(1/2 "))
        // Not all repaid: the start button does nothing.
        screen.findViewById<View>(R.id.hive_repayment_rectangle_2_start_game_button).performClick()
        assertFalse(screen.isFinishing)

        StandInBilling.payNext()
        screen.rows()[1].second.performClick()
        awaitMain { screen.rows()[1].second.text == repaid }
        // Only once both items are paid does the server stop listing the player as owing.
        assertFalse(RepaymentServer.owes(player.playerId.toString()))
        // The repayments were finished in the store, so the game never grants them.
        assertTrue(StandInBilling.ownedSkus().isEmpty())
        assertEquals(2, IapV4.finished.size)

        val start = screen.findViewById<View>(R.id.hive_repayment_rectangle_2_start_game_button)
        assertTrue(start.isEnabled)
        start.performClick()
        // With everything repaid, the start button finishes the screen.
        assertTrue(screen.isFinishing)
        // show's callback: the hub reloads its page.
        awaitMain { PostingWebView.posted != null }
        assertEquals(UrlManager.SocialWeb.login, PostingWebView.posted!!.first)
    }

    @Test
    fun `the inquiry button opens the inquiry page, and another store's refunds wait for that store`() {
        // Market 4's item can't be repaid in this store: its row is disabled and shows the store
        // name with a case count.
        val screen = loginOwing(2 to "gem_100", 4 to "amzn_gem_100")
        val other = screen.rows()[1].second
        assertFalse(other.isEnabled)
        assertEquals("Amazon Appstore (1 ${screen.getString(R.string.hive_repayment_cases)})", other.text.toString())
        // The CS code line ends in " : " and the code the server holds for this player.
        assertTrue(screen.text(R.id.hive_repayment_rectangle_2_cs_code).endsWith(" : " + RepaymentServer.csCodes[player.playerId.toString()]))

        screen.findViewById<View>(R.id.hive_repayment_rectangle_2_inquire_button).performClick()
        // The inquiry button opens the inquiry URL with ACTION_VIEW.
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(UrlManager.CustomerCenter.inquiry, opened.dataString)
    }
}
