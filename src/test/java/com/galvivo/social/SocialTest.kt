package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.FacebookStandIn
import com.galvivo.HiveTest
import com.galvivo.PostingWebView
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.base.Property
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderAdapter.SharePhotoListener
import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4FacebookMessage
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.prilerex.hivecore.Logger
import com.prilerex.hiveprotocol.UrlManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@Config(shadows = [PostingWebView::class])
class SocialTest : HiveTest() {
    /**
     * Kept as a controller rather than the Activity, so tests can pause, resume or destroy the
     * game.
     */
    private lateinit var gameController: ActivityController<Activity>
    private val game: Activity get() = gameController.get()

    @Before
    fun startGame() {
        FacebookStandIn.standInReset()
        PostingWebView.posted = null
        // debugging records whether a web view turned remote debugging on; one test checks that it
        // stays false.
        PostingWebView.debugging = false
        // A hub login an earlier test stored would name a session the fresh server never gave.
        Property.INSTANCE.setValue("social.uid", "")
        Property.INSTANCE.setValue("peppermint", "")
        gameController = Robolectric.buildActivity(Activity::class.java).setup()
        authSetup()
    }

    /**
     * Keeps the result the dialog reported when it closed; null means it is still open.
     */
    private class Closed : SocialHive.ShowHiveDialogDataListener {
        var result: ResultAPI? = null
        override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) {
            this.result = result
        }
    }

    /** Shows [dialog] and answers its web view once the dialog has posted its page. */
    private fun shown(dialog: SocialDialog): WebView {
        dialog.show()
        awaitMain { PostingWebView.posted != null }
        // The web view is looked up in the latest shown dialog by the id Resource resolves for
        // social_HiveWebview.
        return ShadowDialog.getLatestDialog().findViewById(Resource.getViewId(game, "social_HiveWebview"))
    }

    /** The page navigates to [url]: the web view hands it to its client. */
    private fun navigate(webView: WebView, url: String) {
        // Robolectric loads no page, so calling shouldOverrideUrlLoading directly is how the SDK's
        // client sees a c2shub link.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    /** The page navigates to [url] (after [screen], the user's part, if any); answers the JavaScript call back. */
    private fun ask(webView: WebView, url: String, callback: String, screen: () -> Unit = {}): JSONObject {
        // Remembers the last loaded URL before navigating, so the wait below ignores an earlier
        // callback with the same name.
        val before = shadowOf(webView).lastLoadedUrl
        navigate(webView, url)
        screen()
        // The SDK answers by loading JavaScript that names callback; the wait ends on a new URL
        // that does.
        awaitMain { shadowOf(webView).lastLoadedUrl.let { it != before && it?.contains(callback) == true } }
        // Everything after the first eval( up to one trailing ) is parsed as the JSON answer.
        return JSONObject(shadowOf(webView).lastLoadedUrl.substringAfter("eval(").removeSuffix(")"))
    }

    /** The HiveUiActivity a screen of the SDK opened over [from]. */
    private fun screenOver(from: Activity): ActivityController<HiveUiActivity> {
        // peek waits without consuming; nextStartedActivity then consumes the intent so it isn't
        // picked up twice.
        awaitMain { shadowOf(from).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(from).nextStartedActivity).setup()
    }

    /**
     * The user answers the outside screen (login, share, gallery) that [screen] opened; once the screen has closed,
     * the activity under it ([under]) is back on top.
     */
    private fun answer(screen: ActivityController<HiveUiActivity>, data: Intent? = null, under: ActivityController<*>? = gameController) {
        val activity = screen.get()
        // The HiveUiActivity starts the outside screen for a result; the test answers RESULT_OK
        // with data, or with the started intent when no data is given.
        awaitMain { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data ?: started.intent)
        awaitMain { activity.isFinishing }
        // Once the screen has finished it is torn down, and pausing then resuming the Activity
        // underneath puts it back on top; under = null skips that.
        screen.pause().stop().destroy()
        under?.pause()?.resume()
    }

    /** A picture in the gallery: a 1000 x 400 PNG file. */
    private fun galleryPicture(): Intent {
        val file = File.createTempFile("picture", ".png")
        // 1000 x 400 makes the width the longer side, which the getpicture test scales down to
        // 500.
        file.outputStream().use { Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Intent().setData(Uri.fromFile(file))
    }

    private fun post(url: String, body: String): String {
        val http = URL(url).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.outputStream.use { it.write(body.toByteArray()) }
        return http.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** The game's hub login: the page the server answers for the dialog's post links the login scheme; the user follows it. */
    private fun hubLogin(closed: Closed = Closed()): String {
        // The server's reply to the posted page holds the login link; its uid query parameter is
        // returned so tests can compare it with the stored player.
        val webView = shown(SocialDialog.loginHive(game, closed))
        val (url, body) = PostingWebView.posted!!
        val link = Regex("c2shub://login[^\"]*").find(post(url, body))!!.value
        navigate(webView, link)
        // Following the link closes the dialog, so a result means the login has finished.
        awaitMain { closed.result != null }
        return Uri.parse(link).getQueryParameter("uid")!!
    }

    /**
     * request is handed a listener lambda that stores result and data; call blocks until it fires.
     */
    private fun call(request: (SocialHive.SocialHiveListener) -> Unit): Pair<ResultAPI, JSONObject?> {
        var answer: Pair<ResultAPI, JSONObject?>? = null
        request { result, data -> answer = result to data }
        awaitMain { answer != null }
        return answer!!
    }

    @Test
    fun `loginHive posts the hub login page, its c2shub login stores the player, logoutHive clears it`() {
        val player = signInGuest()
        val closed = Closed()
        val uid = hubLogin(closed)
        val (url, body) = PostingWebView.posted!!
        assertEquals(UrlManager.SocialWeb.login, url)
        // The posted body carries the guest player's id as vid.
        assertEquals(player.playerId.toString(), JSONObject(body).optString("vid"))
        assertEquals(ResultAPI.Code.Success, closed.result!!.code)
        assertEquals(uid, Property.INSTANCE.getValue("social.uid"))
        // The uid from the link is stored under social.uid and reported by Auth's account.
        assertEquals(uid, com.galvivo.Auth.getAccount().getUid())

        PostingWebView.posted = null
        val loggedOut = Closed()
        val logoutView = shown(SocialDialog.logoutHive(game, loggedOut))
        assertEquals(UrlManager.SocialWeb.logout, PostingWebView.posted!!.first)
        // The test supplies the logout link itself; error_code=0 ends in success and clears
        // social.uid.
        navigate(logoutView, "c2shub://logout?error_code=0")
        awaitMain { loggedOut.result != null }
        assertTrue(loggedOut.result!!.isSuccess)
        assertEquals("", Property.INSTANCE.getValue("social.uid"))
    }

    @Test
    fun `a hub login logs no session and leaves the web views closed to remote debugging`() {
        val lines = mutableListOf<String>()
        val listener = object : Logger.OnLoggerListener {
            override fun onLogEvent(type: Logger.LogType, tag: String, message: String) {
                // The core's own debug channel (printed only when switched on) is not the SDK's log.
                if (tag != "HIVE_CORE") synchronized(lines) { lines.add(message) }
            }
        }
        Logger.addListener(listener)
        try {
            hubLogin()
            val session = Property.INSTANCE.getValue("social.session_token")!!
            assertTrue(session.isNotBlank())
            // Neither the session token nor its first 8 characters may appear in any SDK log line.
            assertFalse(synchronized(lines) { lines.any { it.contains(session) || it.contains(session.take(8)) } })
        } finally {
            Logger.removeListener(listener)
        }
        assertFalse(PostingWebView.debugging)
    }

    @Test
    fun `a hub link's encoded value keeps its ampersand and equals sign`() {
        val webView = shown(SocialDialog.loginHive(game, Closed()))
        // %26 and %3D must be decoded only after the query is split, so the SMS body keeps its &
        // and =.
        navigate(webView, "c2shub://sendsms?body=Tom%20%26%20Jerry%3D1")
        assertEquals("Tom & Jerry=1", shadowOf(game).nextStartedActivity.getStringExtra("sms_body"))
    }

    @Test
    fun `a failed picture keeps the hub dialog, and closing it on the chat page gives the game back its orientation`() {
        game.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        val closed = Closed()
        val webView = shown(SocialDialog.loginHive(game, closed))
        val client = shadowOf(webView).webViewClient
        // A failing subresource request, not the main frame, must not close the dialog.
        val picture = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(UrlManager.SocialWeb.server + "/picture.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        client.onReceivedError(webView, picture, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        // Idling runs any close the error might have posted before checking that no result came.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(closed.result)

        // Starting the chat page forces portrait; dismissing the dialog then gives back the game's
        // landscape.
        client.onPageStarted(webView, UrlManager.Chatbot.chat, null)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.requestedOrientation)
        ShadowDialog.getLatestDialog().dismiss()
        awaitMain { closed.result != null }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.requestedOrientation)
    }

    @Test
    fun `a hub dialog left by the user cancels`() {
        val closed = Closed()
        shown(SocialDialog.loginHive(game, closed))
        ShadowDialog.getLatestDialog().dismiss()
        awaitMain { closed.result != null }
        // A dialog the user dismisses reports SocialCancelDismissDialog.
        assertEquals(ResultAPI.Code.SocialCancelDismissDialog, closed.result!!.code)
    }

    @Test
    fun `the hub's social schemes answer through the Facebook and Google providers`() {
        val webView = shown(SocialDialog.loginHive(game, Closed()))
        // Facebook isn't signed in yet, so is_authorized is 0.
        assertEquals(0, ask(webView, "c2shub://social/is_authorized?service=facebook", "socialIsAuthorizedResult").getInt("is_authorized"))

        // request_user_token opens a login screen over the game; once answered, the page gets the
        // provider's access token and app id.
        val token = ask(webView, "c2shub://social/request_user_token?service=facebook", "putSocialUserToken") { answer(screenOver(game)) }
        assertEquals(0, token.getInt("error_code"))
        assertEquals(SocialFacebookImpl.getInstance().accessToken, token.getString("token"))
        assertEquals("100000000000001", token.getString("appid"))

        assertEquals("fb-player@facebook.standin", ask(webView, "c2shub://social/request_user_profile?service=facebook", "putSocialUserData").getString("email"))
        assertEquals(0, ask(webView, "c2shub://social/request_friends?service=facebook", "putSocialFriendList").getInt("error_code"))
        // Logout answers result 1 and signs the Facebook provider out.
        assertEquals(1, ask(webView, "c2shub://social/logout?service=facebook", "socialLogoutResultCallback").getInt("result"))
        assertFalse(SocialFacebookImpl.isLogin())

        // Google is not signed in here: not authorized, and no profile to give; an unknown service is not supported.
        assertEquals(0, ask(webView, "c2shub://social/is_authorized?service=googleplus", "socialIsAuthorizedResult").getInt("is_authorized"))
        // HUB_E_SOCIAL_NOTSUP answers both a provider with no profile to give and an unknown
        // service.
        assertEquals(SocialDialog.HUB_E_SOCIAL_NOTSUP, ask(webView, "c2shub://social/request_user_profile?service=googleplus", "putSocialUserData").getInt("error_code"))
        assertEquals(SocialDialog.HUB_E_SOCIAL_NOTSUP, ask(webView, "c2shub://social/request_user_token?service=other", "putSocialUserToken").getInt("error_code"))
    }

    @Test
    fun `the hub's QQ token and logout go through SocialQQImpl`() {
        val webView = shown(SocialDialog.loginHive(game, Closed()))
        // As with Facebook, the QQ token needs the login screen answered; the page gets a
        // non-blank openId.
        val token = ask(webView, "c2shub://social/request_user_token?service=qq", "putSocialUserToken") { answer(screenOver(game)) }
        assertEquals(0, token.getInt("error_code"))
        assertTrue(token.getString("openId").isNotBlank())
        assertTrue(SocialQQImpl.isConnected)

        assertEquals(1, ask(webView, "c2shub://social/logout?service=qq", "socialLogoutResultCallback").getInt("result"))
        // QQ disconnects after the logout answer has gone out, so the test waits for it.
        awaitMain { !SocialQQImpl.isConnected }

        // With the game gone there is no screen to connect from: the asker still gets its answer.
        gameController.pause().stop().destroy()
        var connected: ResultAPI? = null
        // With the game destroyed, connect still answers, with SocialResponseFailConnect, before
        // it returns.
        SocialQQImpl.connect(object : SocialQQImpl.SocialQQListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) { connected = result }
        })
        assertEquals(ResultAPI.Code.SocialResponseFailConnect, connected?.code)
    }

    @Test
    fun `the hub's getpicture answers the gallery picture, scaled, to the page`() {
        val webView = shown(SocialDialog.loginHive(game, Closed()))
        navigate(webView, "c2shub://getpicture?type=gallery&maxLongSize=500")
        // The gallery screen gets galleryPicture's file; maxLongSize=500 scales the 1000 x 400
        // picture until its longer side is 500.
        answer(screenOver(game), galleryPicture())
        awaitMain { shadowOf(webView).lastLoadedUrl?.contains("getPictureCallback") == true }
        // The picture comes back as base64 between (' and ') in the callback JavaScript.
        val base64 = shadowOf(webView).lastLoadedUrl.substringAfter("('").substringBefore("')")
        val bytes = Base64.decode(base64, Base64.NO_WRAP)
        val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(500, maxOf(picture.width, picture.height))
    }

    @Test
    fun `Facebook gives the profile and friends, shares the gallery photo and sends invitations`() {
        FacebookStandIn.friends.addAll(listOf("ann", "bob"))
        val facebook = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!
        var profiles: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>? = null
        facebook.getMyFacebookProfile(object : SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
            override fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
                profiles = profileList
            }
        })
        // The profile request first needs the Facebook login screen answered.
        answer(screenOver(game))
        awaitMain { profiles != null }
        assertEquals("fb-player", profiles!!.single().username)

        var friends: List<String>? = null
        facebook.getFacebookFriends(object : SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
            override fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
                friends = profileList!!.map { it.username }
            }
        })
        awaitMain { friends != null }
        assertEquals(listOf("ann", "bob"), friends)

        var shared: ResultAPI? = null
        facebook.sharePhoto(object : SharePhotoListener {
            override fun onShare(result: ResultAPI) { shared = result }
        })
        // Sharing opens a share screen, which opens the gallery over itself; the gallery is
        // answered first with the share screen underneath, then the share screen.
        val shareScreen = screenOver(game)
        answer(screenOver(shareScreen.get()), galleryPicture(), under = shareScreen)
        answer(shareScreen)
        awaitMain { shared != null }
        assertTrue(shared!!.isSuccess)
        assertEquals("photo", FacebookStandIn.posts.single().getString("type"))

        var invited: List<String>? = null
        facebook.showInvitationDialog(SocialV4FacebookMessage(null, "Join", "Play with me", "d"), object : SocialV4ProviderAdapter.ShowInvitationDialogListener {
            override fun onShowInvitationDialog(resultAPI: ResultAPI, invitedUserList: List<String>) { invited = invitedUserList }
        })
        answer(screenOver(game))
        awaitMain { invited != null }
        // Two users are invited, matching the two friends added at the start.
        assertEquals(2, invited!!.size)
    }

    @Test
    fun `save data round-trips through the server, an image uploads and the user information answers`() {
        signInGuest()
        // Upload, download and delete in turn; a download after the delete fails with
        // SocialResponseFail and no data.
        assertTrue(call { SocialHive.saveDataUpload("level=7", it) }.first.isSuccess)
        assertEquals("level=7", call { SocialHive.saveDataDownload(it) }.second!!.getString("data"))
        assertTrue(call { SocialHive.saveDataDelete(it) }.first.isSuccess)
        val gone = call { SocialHive.saveDataDownload(it) }
        assertEquals(ResultAPI.Code.SocialResponseFail, gone.first.code)
        assertNull(gone.second)

        // The uploaded image's URL ends with the picture path getUserInfo reports for the current
        // user, asked for with a null uid.
        val image = call { SocialHive.uploadImage("iVBORw0KGgo=", it) }.second!!.getString("url")
        val user = call { SocialHive.getUserInfo(null, it) }.second!!
        assertTrue(image.endsWith(user.getString("picture")))
        assertNotNull(user.optString("uid").takeIf { it.isNotBlank() })
    }

    @Test
    fun `after a hub login, getUserInfo answers another known user's information and an error for an unknown uid`() {
        signInGuest()
        // Posting the login page with vid 777 gives the server a second user, whose uid is read
        // from the reply.
        val other = Regex("uid=(\\d+)").find(post(UrlManager.SocialWeb.login, JSONObject().put("vid", "777").toString()))!!.groupValues[1]
        hubLogin()
        val user = call { SocialHive.getUserInfo(other, it) }.second!!
        assertEquals(other to "777", user.getString("uid") to user.getString("id"))
        // A uid the server doesn't know answers SocialResponseFail.
        assertEquals(ResultAPI.Code.SocialResponseFail, call { SocialHive.getUserInfo("424242", it) }.first.code)
    }
}
