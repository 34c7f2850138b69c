/*
 * Drives the AuthV4 entry points through their listener callbacks and checks both the answers and
 * the state they leave in AuthV4, HiveLifecycle.account, Property and AuthV4Server. Each private
 * helper turns one asynchronous call into a blocking one: it passes a listener that stores its
 * arguments in a captured local, waits with awaitMain until that local is set, and returns it.
 * AuthV4.reset runs before every test, so a test calls setup first unless it is checking what
 * happens without it. AuthV4Impl.memoryReset drops the in-memory session while what was kept
 * survives, so a later setup reports isAutoSignIn.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveTest
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import standin.AuthV4Server

class AuthV4Test : HiveTest() {
    /**
     * Holds the four arguments of onAuthV4Setup so setup() can return them as one value; idps
     * keeps the list in the order the SDK reported it.
     */
    private class Setup(val result: ResultAPI?, val isAutoSignIn: Boolean, val did: String?, val idps: List<ProviderType>)

    @Before
    fun resetAuth() = AuthV4.reset()

    /**
     * The listener writes done from its callback and awaitMain polls it; the !! relies on
     * awaitMain having seen done set.
     */
    private fun setup(): Setup {
        var done: Setup? = null
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI?, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>) {
                done = Setup(result, isAutoSignIn, did, providerTypeList)
            }
        })
        awaitMain { done != null }
        return done!!
    }

    /**
     * The Pair is built inside the callback, so done turns non-null even when both result and
     * playerInfo are null, which the failure tests rely on.
     */
    private fun signIn(type: ProviderType): Pair<ResultAPI?, AuthV4.PlayerInfo?> {
        var done: Pair<ResultAPI?, AuthV4.PlayerInfo?>? = null
        AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) { done = result to playerInfo }
        })
        awaitMain { done != null }
        return done!!
    }

    /**
     * Unlike the other helpers, done is the ResultAPI itself, so a null result would never end the
     * wait.
     */
    private fun signOut(): ResultAPI? {
        var done: ResultAPI? = null
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI?) { done = result }
        })
        awaitMain { done != null }
        return done
    }

    /**
     * Generic form for AuthV4.Helper calls: call receives the listener and starts whichever Helper
     * method the test names, as in helper { AuthV4.Helper.signIn(it) }.
     */
    private fun helper(call: (AuthV4.Helper.AuthV4HelperListener) -> Unit): Pair<ResultAPI?, AuthV4.PlayerInfo?> {
        var done: Pair<ResultAPI?, AuthV4.PlayerInfo?>? = null
        call(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) { done = result to playerInfo }
        })
        awaitMain { done != null }
        return done!!
    }

    @Test
    fun `setup provisions the device, lists the IdPs and keeps one DID under both keys`() {
        val first = setup()
        assertTrue(first.result.toString(), first.result!!.isSuccess)
        assertFalse(first.isAutoSignIn)
        assertTrue(first.did!!.isNotBlank())
        // The setup answer lists these IdPs in this order, and AuthV4.idpList must hold the same
        // list.
        assertEquals(listOf(ProviderType.GUEST, ProviderType.GOOGLE, ProviderType.LINE), first.idps)
        assertEquals(first.idps, AuthV4.idpList)
        assertFalse(AuthV4.isAutoSignIn)
        assertTrue(HiveLifecycle.isSetup)
        assertEquals(first.did, HiveLifecycle.account.did)
        // The DID is stored under AuthKeys.DID in Property; a second setup must return that same
        // DID rather than provision a new one.
        assertEquals(first.did, Property.INSTANCE.getValue(AuthKeys.DID))
        assertEquals(first.did, setup().did)
    }

    @Test
    fun `a guest player is created on the server and signed in again automatically after a restart`() {
        val did = setup().did
        val (result, player) = signIn(ProviderType.GUEST)
        assertTrue(result!!.isSuccess)
        // The player id must be a key of AuthV4Server.players, and the token held there must be
        // the one handed to the game.
        val issued = AuthV4Server.players[player!!.playerId]!!
        assertEquals(issued.token, player.playerToken)
        assertEquals(did, player.did)
        assertEquals(player.playerId, AuthV4.playerInfo!!.playerId)
        // The signed-in player id becomes the account's vid as a string.
        assertEquals(player.playerId.toString(), HiveLifecycle.account.vid)

        // After memoryReset the next setup reports isAutoSignIn, and signing in with AUTO restores
        // the same player id.
        AuthV4Impl.memoryReset()
        assertTrue(setup().isAutoSignIn)
        val (again, same) = signIn(ProviderType.AUTO)
        assertTrue(again!!.isSuccess)
        assertEquals(player.playerId, same!!.playerId)
        assertEquals(player.playerId, AuthV4.playerInfo!!.playerId)
    }

    @Test
    fun `a kept player the server no longer knows cannot sign in automatically`() {
        setup()
        signIn(ProviderType.GUEST)
        AuthV4Impl.memoryReset()
        // Clearing the server's players leaves a kept player the server no longer knows; AUTO then
        // answers AuthV4InvalidSession with no player and isAutoSignIn turns false.
        AuthV4Server.players.clear()
        setup()
        val (result, player) = signIn(ProviderType.AUTO)
        assertEquals(ResultAPI.Code.AuthV4InvalidSession, result!!.code)
        assertNull(player)
        assertFalse(AuthV4.isAutoSignIn)
    }

    @Test
    fun `signOut and reset end the session, and a sign-in before setup fails`() {
        setup()
        signIn(ProviderType.GUEST)
        assertTrue(signOut()!!.isSuccess)
        assertNull(AuthV4.playerInfo)
        assertFalse(AuthV4.isAutoSignIn)
        // Signing out also clears the account's vid.
        assertNull(HiveLifecycle.account.vid)

        signIn(ProviderType.GUEST)
        // reset drops setup as well, so the next signIn answers NEED_INITIALIZE with code
        // AuthV4NotInitialized.
        AuthV4.reset()
        assertNull(AuthV4.playerInfo)
        assertFalse(AuthV4.isAutoSignIn)
        val (result, player) = signIn(ProviderType.GUEST)
        assertEquals(ResultAPI.NEED_INITIALIZE, result!!.errorCode)
        assertEquals(ResultAPI.Code.AuthV4NotInitialized, result.code)
        assertNull(player)
    }

    @Test
    fun `getProfile returns the profiles the server holds, and refuses an empty list`() {
        setup()
        val first = signIn(ProviderType.GUEST).second!!.playerId
        // Signing out between two guest sign-ins gives a second, distinct guest player.
        signOut()
        val second = signIn(ProviderType.GUEST).second!!.playerId
        var profiles: ArrayList<AuthV4.ProfileInfo>? = null
        // 1L is not a player the server holds, so the answer lists only first and second, in the
        // order asked.
        AuthV4.getProfile(arrayListOf(first, second, 1L), object : AuthV4.AuthV4GetProfileListener {
            override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>) {
                assertTrue(result.isSuccess)
                profiles = profileInfoList
            }
        })
        awaitMain { profiles != null }
        assertEquals(listOf(first, second), profiles!!.map { it.playerId })
        assertEquals(AuthV4Server.players[first]!!.nickname, profiles!![0].playerName)

        var refused: ResultAPI? = null
        // An empty id list is answered with AuthV4InvalidParam.
        AuthV4.getProfile(arrayListOf(), object : AuthV4.AuthV4GetProfileListener {
            override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>) { refused = result }
        })
        awaitMain { refused != null }
        assertEquals(ResultAPI.Code.AuthV4InvalidParam, refused!!.code)
    }

    @Test
    fun `the conflict view's JSON carries the game data as an object`() {
        val info = AuthV4.Helper.ConflictSingleViewInfo(1001L)
        info.setValue("level", 12)
        // ToJSONObject nests the data under conflictSingleViewInfo and game_data; the int 12 set
        // here reads back through getString as the string 12.
        info.getPlayerData()
        val gameData = info.ToJSONObject().getJSONObject("conflictSingleViewInfo").getJSONObject("game_data")
        assertEquals("12", gameData.getString("level"))
    }

    @Test
    fun `Helper signs in, switches to another account and signs out`() {
        setup()
        assertEquals(AuthV4.idpList, AuthV4.Helper.idpList)
        val (result, player) = helper { AuthV4.Helper.signIn(it) }
        assertTrue(result!!.isSuccess)
        // switchAccount must land on a player id other than the first sign-in's and make it
        // current; Helper.signOut then answers with no player.
        val (switched, other) = helper { AuthV4.Helper.switchAccount(it) }
        assertTrue(switched!!.isSuccess)
        assertNotEquals(player!!.playerId, other!!.playerId)
        assertEquals(other.playerId, AuthV4.playerInfo!!.playerId)
        val (out, none) = helper { AuthV4.Helper.signOut(it) }
        assertTrue(out!!.isSuccess)
        assertNull(none)
        assertNull(AuthV4.playerInfo)
    }
}
