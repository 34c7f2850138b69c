/*
 * Drives AuthV4's maintenance and blacklist checks and the v1 login center from a GameActivity,
 * with AuthV4Server supplying notices and blacklist entries and LoginCenter handing out vids. Each
 * test starts the game, waits for its setup answer, turns exit events off, clears the record of
 * killed processes and runs authSetup. Tests then read the listener's answer directly, or with
 * isShow find the AuthMaintenancePopupDialog through ShadowDialog, read its views by resource name
 * and click them. ConfigurationImpl.exitEventEnabled decides whether EXIT and OPEN_URL end the
 * game or only report back, so each case sets it and the After step turns it off again.
 */
package com.galvivo.auth

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.HiveTest
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.example.GameActivity
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import standin.AuthV4Server
import standin.LoginCenter
import java.time.Duration

/** Maintenance and blacklist checks with their dialog, and the v1 login center, from the game's calls. */
class MaintenanceTest : HiveTest() {
    private lateinit var game: GameActivity

    @Before
    fun startGame() {
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // The game runs its own setup when created; waiting for its answer keeps that from
        // overlapping the test's own authSetup below.
        awaitMain { game.answers.any { it.startsWith("setup") } }
        ConfigurationImpl.exitEventEnabled = false
        // Cleared so wasKilled later sees only a kill caused by this test.
        ShadowProcess.clearKilledProcesses()
        authSetup()
    }

    @After
    fun exitEventsOff() {
        // ConfigurationImpl outlives the test, so a test that turned exit events on must not leave
        // them on for the next one.
        ConfigurationImpl.exitEventEnabled = false
    }

    /** What a check's listener heard, once it has. */
    private class Heard {
        /**
         * Stays null while a popup is open; it is set only once the SDK answers the listener.
         */
        var answer: Pair<ResultAPI, ArrayList<AuthV4.AuthV4MaintenanceInfo>>? = null
    }

    /**
     * Starts the check and returns at once with an empty Heard, so the caller can work the popup
     * before awaiting the answer; blacklist picks checkBlacklist over checkMaintenance, which
     * share one listener type.
     */
    private fun check(blacklist: Boolean, isShow: Boolean): Heard {
        val heard = Heard()
        val listener = object : AuthV4.AuthV4MaintenanceListener {
            override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>) {
                heard.answer = result to maintenanceInfo
            }
        }
        if (blacklist) AuthV4.checkBlacklist(isShow, listener) else AuthV4.checkMaintenance(isShow, listener)
        return heard
    }

    /**
     * Spins the main looper until the listener has answered, then returns the pair; a check that
     * never answers fails on awaitMain's time limit.
     */
    private fun answered(heard: Heard) = heard.also { awaitMain { it.answer != null } }.answer!!

    /** The maintenance popup once it shows. */
    private fun shownPopup(): AuthMaintenancePopupDialog {
        // An earlier popup that was dismissed does not count; the latest dialog must be a
        // maintenance popup that is showing.
        awaitMain { (ShadowDialog.getLatestDialog() as? AuthMaintenancePopupDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AuthMaintenancePopupDialog
    }

    /**
     * Views are found by resource name through Resource.getViewId, so these tests follow the SDK's
     * layout names.
     */
    private fun Dialog.view(name: String): View = findViewById(Resource.getViewId(context, name))
    private fun Dialog.text(name: String) = (view(name) as TextView).text.toString()

    /**
     * Adds one notice to AuthV4Server that ends the given seconds from now; with 600 the end is
     * 600,000 ms ahead and the client reports remainingTime 600. The triples are passed on as the
     * notice's extra buttons.
     */
    private fun maintenanceOn(seconds: Int, vararg exButtons: Triple<Int, String, String>) = AuthV4Server.maintenances.add(
        AuthV4Server.Maintenance("Server maintenance", "Back soon", "OK", AuthV4MaintenanceActionType.EXIT.value,
            "https://example.invalid/notice", System.currentTimeMillis() + seconds * 1000L, exButtons.toList()))

    @Test
    fun `checkMaintenance reports the server's notices, none while the game is open, and needs setup`() {
        // With no notice queued the check succeeds with an empty list.
        val open = answered(check(blacklist = false, isShow = false))
        assertTrue(open.first.isSuccess)
        assertTrue(open.second.isEmpty())

        maintenanceOn(600)
        val (result, notices) = answered(check(blacklist = false, isShow = false))
        assertTrue(result.toString(), result.isSuccess)
        val notice = notices.single()
        assertEquals("Server maintenance", notice.title)
        assertEquals(AuthV4MaintenanceActionType.EXIT, notice.action)
        assertEquals(600, notice.remainingTime)
        assertTrue(notice.startDate.isNotBlank() && notice.endDate.isNotBlank())

        // After reset the check must fail with AuthV4NotInitialized instead of asking the server.
        AuthV4.reset()
        assertEquals(ResultAPI.Code.AuthV4NotInitialized, answered(check(blacklist = false, isShow = false)).first.code)
    }

    @Test
    fun `checkMaintenance with isShow shows the notice, its buttons and timer, and each button does its action`() {
        maintenanceOn(600, Triple(3, "", "Close"), Triple(1, "https://example.invalid/notice", "Notice"), Triple(2, "", "Quit"))

        // Close (DONE): the dialog closes and the game hears.
        var heard = check(blacklist = false, isShow = true)
        var popup = shownPopup()
        assertEquals("Server maintenance", popup.text("hive_maintenance_popup_dialog_title"))
        // The message is a start and end date joined by a dash, a blank line, then the notice's
        // text.
        assertTrue(popup.text("hive_maintenance_popup_dialog_message").matches(Regex(".+ - .+\n\nBack soon")))
        assertEquals("Notice", popup.text("hive_maintenance_popup_dialog_sub_button"))
        assertEquals("Quit", popup.text("hive_maintenance_popup_dialog_main_button"))
        assertEquals(View.VISIBLE, popup.view("hive_maintenance_popup_dialog_close").visibility)
        // 600 seconds shows as 0:10:00, hours then minutes and seconds.
        assertEquals("Time left: 0:10:00", popup.text("hive_maintenance_popup_dialog_timer"))
        // The timer follows the main looper's clock, so one second of looper time moves it to
        // 0:09:59 with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Time left: 0:09:59", popup.text("hive_maintenance_popup_dialog_timer"))
        // No answer while the popup is open; the listener is called only once a button closes it.
        assertNull(heard.answer)
        popup.view("hive_maintenance_popup_dialog_close").performClick()
        assertEquals("Server maintenance", answered(heard).second.single().title)
        assertFalse(game.isFinishing)

        // Quit (EXIT) with exit events on: the sign-in state is reset and the game hears instead of ending.
        ConfigurationImpl.exitEventEnabled = true
        heard = check(blacklist = false, isShow = true)
        shownPopup().view("hive_maintenance_popup_dialog_main_button").performClick()
        assertTrue(answered(heard).first.isSuccess)
        // The EXIT click reset setup, which is why the next part runs authSetup again.
        assertFalse(HiveLifecycle.isSetup)
        assertFalse(game.isFinishing)

        // Notice (OPEN_URL) with exit events off: the page opens and the game ends.
        ConfigurationImpl.exitEventEnabled = false
        authSetup()
        check(blacklist = false, isShow = true)
        shownPopup().view("hive_maintenance_popup_dialog_sub_button").performClick()
        // With exit events off the notice url opens from the game as an ACTION_VIEW intent, then
        // the game finishes and the process is killed; ShadowProcess records the kill without
        // ending the JVM.
        awaitMain { game.isFinishing }
        val opened = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.invalid/notice", opened.dataString)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun `a maintenance timer that runs out closes the notice as TIMEOVER`() {
        ConfigurationImpl.exitEventEnabled = true
        maintenanceOn(2)
        val heard = check(blacklist = false, isShow = true)
        shownPopup()
        // Three seconds of looper time take a 2-second timer past zero, so the popup closes
        // without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // With exit events on, the timeout answers success and clears setup as EXIT does, while
        // the game keeps running.
        assertTrue(answered(heard).first.isSuccess)
        assertFalse(shownPopupStillShowing())
        assertFalse(HiveLifecycle.isSetup)
        assertFalse(game.isFinishing)
    }

    /**
     * Used after the popup closed, when it is still the latest dialog.
     */
    private fun shownPopupStillShowing() = (ShadowDialog.getLatestDialog() as AuthMaintenancePopupDialog).isShowing

    @Test
    fun `checkBlacklist shows a blocked player the blacklist dialog and reports its notice`() {
        // Blacklist entries are keyed by player id, so a signed-in player is needed; before any
        // entry the check answers an empty list.
        val player = signInGuest()
        assertTrue(answered(check(blacklist = true, isShow = false)).second.isEmpty())

        ConfigurationImpl.exitEventEnabled = true
        AuthV4Server.blacklist[player.playerId] = "cheating"
        val heard = check(blacklist = true, isShow = true)
        val popup = shownPopup()
        val message = (popup.view("hive_maintenance_popup_dialog_message") as TextView).text
        assertEquals("Player ${player.playerId} is restricted: cheating", message.toString())
        // The message must carry at least one StyleSpan, so part of it is styled rather than set
        // as plain text.
        assertTrue((message as Spanned).getSpans(0, message.length, StyleSpan::class.java).isNotEmpty())
        assertEquals("Exit", popup.text("hive_maintenance_popup_dialog_main_button"))
        popup.view("hive_maintenance_popup_dialog_main_button").performClick()
        val (result, notices) = answered(heard)
        assertTrue(result.isSuccess)
        assertEquals("Account restricted", notices.single().title)
    }

    @Test
    fun `a game shows MaintenanceDialog itself and gets the dismiss callback`() {
        // Built by hand with no server call; with this info the timer view is GONE, as checked
        // below.
        val info = AuthV4.AuthV4MaintenanceInfo("Notice", "Patch at noon", "OK", AuthV4MaintenanceActionType.DONE, "", 0, "", "")
        val heard = mutableListOf<String>()
        MaintenanceDialog(game, info, object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) { heard.add("dismiss") }
            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
                heard.add("action $buttonAction")
            }
        }).show()
        val popup = shownPopup()
        assertEquals("Patch at noon", popup.text("hive_maintenance_popup_dialog_message"))
        assertEquals(View.GONE, popup.view("hive_maintenance_popup_dialog_timer").visibility)
        // The close view gives only onDismiss; onDismissWithButtonAction is not called.
        popup.view("hive_maintenance_popup_dialog_close").performClick()
        awaitMain { heard.isNotEmpty() }
        assertEquals(listOf("dismiss"), heard)
    }

    @Test
    fun `the game's login center call loads its page and reports the vid the page returns through its scheme`() {
        // The did comes from the account authSetup made; LoginCenter keeps the vid it hands out
        // under this did.
        val did = HiveLifecycle.account.did!!
        for ((scheme, host) in listOf(null to null, "mygame" to "login")) {
            var selected: String? = "none"
            val listener = object : LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener {
                override fun onWebViewFinish(select: String?) { selected = select }
            }
            if (scheme == null || host == null) Auth.showLoginCenter(listener) else Auth.showLoginCenter(scheme, host, listener)
            awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog()
            val webView = dialog.findViewById<android.webkit.WebView>(Resource.getViewId(game, "social_HiveWebview"))

            // Robolectric's WebView loads no page: the test plays the browser, posting what the dialog posts.
            val link = Regex("href=\"([^\"]+)\"").find(postLoginPage(did, scheme, host))!!.groupValues[1]
            @Suppress("DEPRECATION")
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
            awaitMain { selected != "none" }
            val vid = LoginCenter.vids[did]!!
            assertEquals(if (scheme == null) vid else "mygame://login?vid=$vid", selected)
            // The dialog closes itself once it has reported.
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun `the login center dialog reports itself showing once shown, and not once dismissed`() {
        // Built directly with no listener; isShowing tracks show and dismiss, and dismiss takes
        // effect at once.
        val dialog = LoginCenterSelectDialog(game, com.prilerex.hiveprotocol.UrlManager.LoginCenter.login, "", null)
        assertFalse(dialog.isShowing)
        dialog.show()
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        assertFalse(dialog.isShowing)
    }

    /**
     * Posts did, appid and, when given, return_scheme and return_host as JSON to the login url,
     * and returns the whole reply read as UTF-8.
     */
    private fun postLoginPage(did: String, scheme: String?, host: String?): String {
        val body = org.json.JSONObject().put("did", did).put("appid", ConfigurationImpl.appId)
        if (scheme != null) body.put("return_scheme", scheme).put("return_host", host)
        val connection = java.net.URL(com.prilerex.hiveprotocol.UrlManager.LoginCenter.login).openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
