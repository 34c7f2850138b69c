/*
 * Exercises AuthV4's provider calls: sign-in, connect, conflict handling, disconnect, provider
 * checks, friends, Facebook permissions and the Helper's Play Games calls, against AuthV4Server
 * and the GoogleSignIn, Games and LINE classes reset before each test. Each test builds a plain
 * Activity, makes it the SDK's context and runs setup. Every call goes through await, which hands
 * the SDK a callback, can play the user on the provider's screen by passing the started activity's
 * result to HiveActivity.onActivityResult, and spins the main looper until the callback fires.
 * Conflicts come from guestConflictingWithGooglePlayer; later tests settle them in different ways.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Configuration.HiveConfigType
import com.galvivo.HiveTest
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesActivityResultCodes
import com.linecorp.linesdk.LineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import standin.AuthV4Server

class AuthV4ProviderTest : HiveTest() {
    private lateinit var controller: ActivityController<Activity>
    /**
     * A getter, so each use reads the controller's current activity.
     */
    private val activity get() = controller.get()

    @Before
    fun startGame() {
        GoogleSignIn.standInReset()
        Games.standInReset()
        LineStandIn.standInReset()
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        // The SDK starts its provider screens from this activity, so answerScreen finds them on
        // its shadow.
        Configuration.context = activity
        AuthV4.reset()
        var done = false
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI?, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>) {
                done = true
            }
        })
        // Only waits for setup; its result is not checked here.
        awaitMain { done }
    }

    /** The user on the IdP's (or Play Games') screen: answers it, as the game hands the result on to the SDK. */
    private fun answerScreen(ok: Boolean = true, resultCode: Int = Activity.RESULT_OK) {
        // peek leaves the request queued, so the next line takes the same one.
        awaitMain { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        // Returns the request code as a game forwards onActivityResult: with the chosen result
        // code and the started intent, or on cancel RESULT_CANCELED and no data.
        HiveActivity.onActivityResult(activity, started.requestCode, if (ok) resultCode else Activity.RESULT_CANCELED,
            if (ok) started.intent else null)
    }

    /**
     * Runs call with a callback that keeps its value, answers a screen if asked, then waits until
     * the value is in. A call that answers null never finishes and times out, so each call here
     * answers a pair or a result.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit, screen: Boolean = false): T {
        var done: T? = null
        call { done = it }
        if (screen) answerScreen()
        awaitMain { done != null }
        return done!!
    }

    /**
     * screen defaults to true because Google and LINE open a screen; guest sign-in passes false.
     */
    private fun signIn(type: ProviderType, screen: Boolean = true) = await<Pair<ResultAPI?, AuthV4.PlayerInfo?>>({ cb ->
        AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) = cb(result to playerInfo)
        })
    }, screen)

    private fun signOut() = await<ResultAPI?>({ cb ->
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI?) = cb(result) })
    })

    private fun connect(type: ProviderType, screen: Boolean = true) = await<Pair<ResultAPI?, AuthV4.PlayerInfo?>>({ cb ->
        AuthV4.connect(type, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI?, conflictPlayer: AuthV4.PlayerInfo?) = cb(result to conflictPlayer)
        })
    }, screen)

    private fun helper(screen: Boolean = false, call: (AuthV4.Helper.AuthV4HelperListener) -> Unit) =
        await<Pair<ResultAPI?, AuthV4.PlayerInfo?>>({ cb ->
            call(object : AuthV4.Helper.AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) = cb(result to playerInfo)
            })
        }, screen)

    /** A Google player signs out; a guest signs in and connects the same Google account: the Google player conflicts. */
    private fun guestConflictingWithGooglePlayer(): Pair<Long, Long> {
        val googlePlayer = signIn(ProviderType.GOOGLE).second!!.playerId
        signOut()
        // The same Google account is still on the server's Google player, so connecting it to the
        // new guest conflicts with that player.
        val guest = signIn(ProviderType.GUEST, screen = false).second!!.playerId
        val (result, conflictPlayer) = connect(ProviderType.GOOGLE)
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, result!!.code)
        assertEquals(googlePlayer, conflictPlayer!!.playerId)
        return guest to googlePlayer
    }

    /**
     * Waits for the latest AlertDialog to show, then clicks the button with the given
     * DialogInterface id.
     */
    private fun clickDialog(button: Int) {
        awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    }

    @Test
    fun `signIn with Google and LINE signs the IdP account in on the server`() {
        val (google, player) = signIn(ProviderType.GOOGLE)
        assertTrue(google.toString(), google!!.isSuccess)
        val googleId = player!!.providerInfoData[ProviderType.GOOGLE]!!.providerUserId
        assertEquals(mapOf("GOOGLE" to googleId), AuthV4Server.players[player.playerId]!!.links)
        assertEquals(player.playerId, AuthV4.playerInfo!!.playerId)
        assertEquals("g$googleId", Property.INSTANCE.getValue("playerId@$googleId"))

        signOut()
        val (line, linePlayer) = signIn(ProviderType.LINE)
        assertTrue(line.toString(), line!!.isSuccess)
        val lineId = linePlayer!!.providerInfoData[ProviderType.LINE]!!.providerUserId
        assertEquals(mapOf("LINE" to lineId), AuthV4Server.players[linePlayer.playerId]!!.links)
        // Signing in with LINE after sign-out makes a separate player with only a LINE link.
        assertNotEquals(player.playerId, linePlayer.playerId)
    }

    @Test
    fun `Google sign-in asks with the server client id the game set`() {
        // The runtime client id must reach Google's sign-in, as the id token's ending shows; the
        // finally block sets it back so later tests don't use it.
        Configuration.setConfigurations(HiveConfigType.googleServerClientId, "555-runtime.apps.example")
        try {
            assertTrue(signIn(ProviderType.GOOGLE).first!!.isSuccess)
            assertTrue(GoogleSignIn.getLastSignedInAccount(activity)!!.idToken!!.endsWith(".555-runtime.apps.example"))
        } finally {
            Configuration.setConfigurations(HiveConfigType.googleServerClientId, "")
        }
    }

    @Test
    fun `a user leaving the sign-in screen cancels, and a provider without its key fails`() {
        val (line, player) = await<Pair<ResultAPI?, AuthV4.PlayerInfo?>>({ cb ->
            AuthV4.signIn(ProviderType.LINE, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) = cb(result to playerInfo)
            })
            // The cancel is answered inside call, so await is not asked to answer the screen
            // again.
            answerScreen(ok = false)
        })
        assertEquals(ResultAPI.Code.AuthV4LineCancel, line!!.code)
        assertNull(player)

        val qq = ConfigurationImpl.getProviderFromHiveConfig("qq")
        // The test relies on getProviderFromHiveConfig handing out the object the SDK reads, so
        // removing @id makes QQ sign-in fail before any screen, and the put in finally restores
        // it.
        val appId = qq.remove("@id")
        try {
            assertEquals(ResultAPI.Code.AuthV4ProviderMissingKey, signIn(ProviderType.QQ, screen = false).first!!.code)
        } finally {
            qq.put("@id", appId)
        }
    }

    @Test
    fun `connect links an IdP, selectConflict moves a conflicting one over, and disconnect unlinks`() {
        signIn(ProviderType.GUEST, screen = false)
        // Connecting LINE to the signed-in guest adds it to the player's provider data.
        assertTrue(connect(ProviderType.LINE).first!!.isSuccess)
        assertTrue(AuthV4.playerInfo!!.providerInfoData.containsKey(ProviderType.LINE))
        signOut()

        val (guest, googlePlayer) = guestConflictingWithGooglePlayer()
        // Choosing the guest keeps it signed in and moves the Google link over, leaving the Google
        // player with no links.
        val (result, player) = await<Pair<ResultAPI?, AuthV4.PlayerInfo?>>({ cb ->
            AuthV4.selectConflict(guest, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) = cb(result to playerInfo)
            })
        })
        assertTrue(result.toString(), result!!.isSuccess)
        assertEquals(guest, player!!.playerId)
        assertTrue(player.providerInfoData.containsKey(ProviderType.GOOGLE))
        assertEquals(emptyMap<String, String>(), AuthV4Server.players[googlePlayer]!!.links)

        val disconnected = await<ResultAPI?>({ cb ->
            AuthV4.disconnect(ProviderType.GOOGLE, object : AuthV4.AuthV4DisconnectListener {
                override fun onAuthV4Disconnect(result: ResultAPI?) = cb(result)
            })
        })
        assertTrue(disconnected!!.isSuccess)
        // Disconnecting Google leaves only the guest link on the server.
        assertEquals(listOf("GUEST"), AuthV4Server.players[guest]!!.links.keys.toList())
    }

    @Test
    fun `showConflictSelection signs the picked player in, and resolveConflict keeps the current one`() {
        val (guest, googlePlayer) = guestConflictingWithGooglePlayer()
        var resolved: ResultAPI? = null
        // resolveConflict keeps the current guest and leaves Google unlinked, so connect below can
        // raise the same conflict again.
        AuthV4.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {
            override fun onAuthV4ResolveConflict(result: ResultAPI?) { resolved = result }
        })
        awaitMain { resolved != null }
        assertTrue(resolved!!.isSuccess)
        assertEquals(guest, AuthV4.playerInfo!!.playerId)
        assertEquals(listOf("GUEST"), AuthV4Server.players[guest]!!.links.keys.toList())

        connect(ProviderType.GOOGLE)
        val (result, player) = await<Pair<ResultAPI?, AuthV4.PlayerInfo?>>({ cb ->
            AuthV4.showConflictSelection(mapOf("level" to 3), mapOf("level" to 40), object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) = cb(result to playerInfo)
            })
            // Here the negative button signs in the conflicting Google player, while in the Helper
            // test below the same button keeps the guest.
            clickDialog(DialogInterface.BUTTON_NEGATIVE)
        })
        assertTrue(result.toString(), result!!.isSuccess)
        assertEquals(googlePlayer, player!!.playerId)
        assertEquals(googlePlayer, AuthV4.playerInfo!!.playerId)
        // The returned token must be the one the server holds for that player.
        assertEquals(AuthV4Server.players[googlePlayer]!!.token, player.playerToken)
    }

    @Test
    fun `checkProvider, the provider-changed listener, friends and the Facebook permissions`() {
        // checkProvider answers the LINE account on the device after its screen, without signing
        // anyone in.
        val (checked, info) = await<Pair<ResultAPI, AuthV4.ProviderInfo?>>({ cb ->
            AuthV4.checkProvider(ProviderType.LINE, object : AuthV4.AuthV4CheckProviderListener {
                override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?) = cb(result to providerInfo)
            })
        }, screen = true)
        assertTrue(checked.isSuccess)
        assertTrue(info!!.providerUserId.startsWith("U"))
        assertNull(AuthV4.playerInfo)

        val googleId = signIn(ProviderType.GOOGLE).second!!.providerInfoData[ProviderType.GOOGLE]!!.providerUserId
        var changed: AuthV4.ProviderInfo? = null
        AuthV4.setProviderChangedListener(object : AuthV4.AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?) { changed = providerInfo }
        })
        // A different device account and a stop and restart of the activity make the SDK call the
        // listener with the new Google id.
        GoogleSignIn.deviceAccount = "someone.else@example.com"
        controller.pause().stop()
        controller.restart()
        awaitMain { changed != null }
        assertEquals(ProviderType.GOOGLE, changed!!.providerType)
        assertNotEquals(googleId, changed!!.providerUserId)
        // Removed so later tests run with no provider-changed listener.
        AuthV4.setProviderChangedListener(null)

        val friends = await<ResultAPI>({ cb ->
            AuthV4.getProviderFriendsList(ProviderType.GOOGLE, object : AuthV4.AuthV4ProviderFriendsListener {
                override fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: MutableMap<String, Long>) = cb(result)
            })
        })
        // Friends lists are not supported for Google.
        assertEquals(ResultAPI.Code.AuthV4NotSupportedAPI, friends.code)

        AuthV4.setFacebookPermission(listOf("email", "user_friends"))
        assertEquals(listOf("email", "user_friends"), ConfigurationImpl.facebookPermissions)
    }

    @Test
    fun `Helper connect, showConflict in both forms, resolveConflict, syncAccount and disconnect`() {
        val (guest, googlePlayer) = guestConflictingWithGooglePlayer()
        val (kept, keptPlayer) = helper { listener ->
            AuthV4.Helper.showConflict(AuthV4.Helper.ConflictSingleViewInfo(googlePlayer).apply { setValue("level", 40) }, listener)
            clickDialog(DialogInterface.BUTTON_NEGATIVE)
        }
        assertTrue(kept!!.isSuccess)
        assertEquals(guest, keptPlayer!!.playerId)

        // Helper.connect raises the same conflict again, answering the Google screen on the way.
        val (conflict, conflictPlayer) = helper(screen = true) { AuthV4.Helper.connect(ProviderType.GOOGLE, it) }
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, conflict!!.code)
        assertEquals(googlePlayer, conflictPlayer!!.playerId)
        assertTrue(helper { AuthV4.Helper.resolveConflict(it) }.first!!.isSuccess)
        assertEquals(guest, AuthV4.playerInfo!!.playerId)

        // syncAccount answers the Google screen and then its dialog's positive button; the guest
        // stays signed in and gains the Google link.
        val (synced, syncedPlayer) = helper { listener ->
            AuthV4.Helper.syncAccount(ProviderType.GOOGLE, listener)
            answerScreen()
            clickDialog(DialogInterface.BUTTON_POSITIVE)
        }
        assertTrue(synced.toString(), synced!!.isSuccess)
        assertEquals(guest, syncedPlayer!!.playerId)
        assertTrue(syncedPlayer.providerInfoData.containsKey(ProviderType.GOOGLE))
        // Once the account is linked, a repeat sync succeeds with no screen or dialog.
        assertTrue(helper { AuthV4.Helper.syncAccount(ProviderType.GOOGLE, it) }.first!!.isSuccess)

        val (unlinked, unlinkedPlayer) = helper { AuthV4.Helper.disconnect(ProviderType.GOOGLE, it) }
        assertTrue(unlinked!!.isSuccess)
        assertTrue(!unlinkedPlayer!!.providerInfoData.containsKey(ProviderType.GOOGLE))
    }

    @Test
    fun `Helper's Play Games calls reach Play Games and answer the listener`() {
        // Before a Google sign-in, Play Games calls fail with AuthV4GoogleNeedSignIn.
        assertEquals(ResultAPI.Code.AuthV4GoogleNeedSignIn, helper { AuthV4.Helper.achievementsUnlock("first-win", it) }.first!!.code)

        val googleId = signIn(ProviderType.GOOGLE).second!!.providerInfoData[ProviderType.GOOGLE]!!.providerUserId
        // Sets ten-wins up as incremental (10), so incrementing it by 4 records 4 steps; first-win
        // is not set up that way and its increment fails with AuthV4ResponseFail below.
        Games.incrementalSteps["ten-wins"] = 10
        assertTrue(helper { AuthV4.Helper.achievementsReveal("first-win", it) }.first!!.isSuccess)
        assertTrue(helper { AuthV4.Helper.achievementsUnlock("first-win", it) }.first!!.isSuccess)
        assertTrue(helper { AuthV4.Helper.achievementsIncrement("ten-wins", 4, it) }.first!!.isSuccess)
        assertTrue(helper { AuthV4.Helper.leaderboardsSubmitScore("weekly", 1200L, it) }.first!!.isSuccess)
        val mine = Games.achievements["g$googleId"]!!
        assertTrue(mine["first-win"]!!.unlocked)
        assertEquals(4, mine["ten-wins"]!!.steps)
        assertEquals(1200L, Games.scores["g$googleId"]!!["weekly"])
        assertEquals(ResultAPI.Code.AuthV4ResponseFail, helper { AuthV4.Helper.achievementsIncrement("first-win", 1, it) }.first!!.code)

        assertTrue(helper(screen = true) { AuthV4.Helper.showAchievements(it) }.first!!.isSuccess)
        val (board, _) = await<Pair<ResultAPI?, AuthV4.PlayerInfo?>>({ cb ->
            AuthV4.Helper.showLeaderboard(object : AuthV4.Helper.AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) = cb(result to playerInfo)
            })
            // Play Games answering the leaderboard screen with RESULT_RECONNECT_REQUIRED makes the
            // Helper report AuthV4GoogleLogout; the screen is answered inside call so await does
            // not answer it with RESULT_OK.
            answerScreen(resultCode = GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
        })
        assertEquals(ResultAPI.Code.AuthV4GoogleLogout, board!!.code)
    }
}
