/*
 * Connects the game to Google Sign-In and Play Games services as one login provider, and passes
 * achievement and leaderboard calls through to Play Games. Login and the start-time re-check both
 * run signInSilently, which stores an InternalConnectedListener. Silent sign-in, or the sign-in
 * screen whose answer returns through onResult, leads to onConnected, which builds the Games
 * clients and fetches the current player id before that listener hears success or failure. A
 * failing step puts its ResultAPI in mFailureResult just before calling onFailure. The sign-in
 * client is built on demand by isInitialized, so merely checking isConnected can create it.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.prilerex.hivecore.startActivityForResultCatching
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesActivityResultCodes
import com.google.android.gms.games.GamesClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayersClient
import com.google.android.gms.games.leaderboard.ScoreSubmissionData
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import java.security.SecureRandom

/**
 * A single shared instance, so a second login started before the first ends replaces
 * mLoginListener and mInternalConnectedListener, and the first caller's outcome goes to the
 * second.
 */
internal object AuthV4ProviderGoogle :
    AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE) {

    /**
     * Property key prefixes; the account id follows, so account 123 stores under playerId@123 and
     * authCode@123.
     */
    private const val AUTH_CODE_PREFIX_KEY = "authCode@"
    /**
     * Names passed to getProvisionalKey to read the Play app id and the fallback server client id.
     */
    private const val KEY_googlePlayAppId = "@playAppId"
    private const val KEY_googleServerClientId = "@serverClientId"
    private const val PLAYER_ID_PREFIX_KEY = "playerId@"

    /**
     * Read once on first access and kept, unlike the server client id below, which is looked up
     * again on every read.
     */
    @Suppress("PrivatePropertyName")
    internal val GOOGLE_PLAY_APP_ID: String by lazy { googlePlayAppIdInitializer() }
    @Suppress("PrivatePropertyName")
    private val GOOGLE_SERVER_CLIENT_ID: String get() = googleServerClientIdInitializer()

    /**
     * Set by login and cleared by takeLoginListener before it is called, so each stored login
     * listener hears at most one result.
     */
    internal var mLoginListener: ProviderLoginListener? = null
    /**
     * Held while sign-out runs; both ways signOut can end call it and then set it to null.
     */
    internal var mLogoutListener: ProviderLogoutListener? = null
    /**
     * Account of the last completed connection; onStop clears it, so getUserToken returns null and
     * signInSilently skips its fast path until onConnected sets it again.
     */
    private var mGoogleSignInAccount: GoogleSignInAccount? = null
    /**
     * Both lateinit: isInitialized checks the client before reading the options, and initialize
     * assigns the options before the client, so a set client implies set options.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private lateinit var mGoogleSignInOptions: GoogleSignInOptions

    /**
     * Built from the signed-in account in onConnected; the achievement and leaderboard calls treat
     * a null client as not signed in.
     */
    private var mAchievementsClient: AchievementsClient? = null
    private var mLeaderboardsClient: LeaderboardsClient? = null
    private var mGamesClient: GamesClient? = null
    private var mPlayersClient: PlayersClient? = null

    /**
     * Kept for onResult, which hears the outcome of the achievements or leaderboards screen after
     * the call that opened it has returned.
     */
    private var googleAchievementsListener: ProviderGoogle.GoogleAchievementsListener? = null
    private var googleLeaderboardsListener: ProviderGoogle.GoogleLeaderboardsListener? = null
    /**
     * Start at distinct negative values, which generatorRequestCode never returns since it draws
     * from 0 to 65499; each launch of a screen replaces its code.
     */
    private var mRequestCodeSignIn = -1
    internal var mRequestCodeAchievement = -2
    internal var mRequestCodeLeaderboards = -3

    /**
     * Replaced by every signInSilently call and read by the task listeners when they finish, so a
     * later attempt takes over the outcome of an earlier unfinished one.
     */
    internal var mInternalConnectedListener: InternalConnectedListener? = null

    /**
     * Implemented here by loginConnectedListener for login and OnStartConnectedListener for the
     * start-time check; signInSilentlyListener tells them apart by type.
     */
    internal interface InternalConnectedListener {
        fun onSuccess(googleSignInAccount: GoogleSignInAccount)
        fun onFailure()
    }

    // region AuthToken Key
    private var userToken: String? = null

    override fun setUserToken(userToken: String?) {
        this.userToken = userToken
    }

    /**
     * An ID token to send to the server if the requestIdToken option was called.
     */
    override fun getUserToken(): String? {
        // Gives the ID token only while logged in and after a connection has set the account; the
        // token exists because initialize requests it for the server client id.
        return if (isLogIn && mGoogleSignInAccount != null) mGoogleSignInAccount?.idToken
        else null
    }
    // endregion

    //region Connection Google Api Client.
    val isConnected: Boolean
        get() {
            val signedInAccount = GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)
            // Needs a device account, a client built for the current server client id, and every
            // scope of the options granted; && stops at a null account, so only then is
            // isInitialized skipped.
            return signedInAccount != null && isInitialized && GoogleSignIn.hasPermissions(signedInAccount, *mGoogleSignInOptions.scopeArray)
        }

    private val isInitialized: Boolean
        get() {
            // The client is created lazily on first use. A failed creation is retried on every
            // later access, because nothing records the failure. Another server client id creates it anew.
            return if (::mGoogleSignInClient.isInitialized && mGoogleSignInOptions.serverClientId == GOOGLE_SERVER_CLIENT_ID) {
                true // return true when Google Api client already initialized
            } else initialize()
            // init google api client and check result
        }

    /**
     * Returns false without touching the fields when Play services are missing, so an earlier
     * client stays; returns true only after both options and client are assigned.
     */
    fun initialize(): Boolean {
        LoggerImpl.i("GoogleSignIn : Create the Google Api Client with access to Games")
        if (!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)) {
            return false
        }

        return try {
            // The games default sign-in plus email, id, profile, an ID token and a server auth
            // code, the last two for the server client id that isInitialized later compares
            // against.
            mGoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestEmail()
                    .requestId()
                    .requestProfile()
                    .requestIdToken(GOOGLE_SERVER_CLIENT_ID)
                    .requestServerAuthCode(GOOGLE_SERVER_CLIENT_ID)
                    .build()
            mGoogleSignInClient = GoogleSignIn.getClient(HiveActivity.recentActivity, mGoogleSignInOptions)
            true
        } catch (e: Exception) {
            // Any exception ends in false; the options may already be replaced while the client
            // keeps its earlier value.
            LoggerImpl.e("GoogleSignIn : Create the Google Api Client failed. - $e")
            false
        }
    }
    // endregion

    // region IDP Login Control.
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(TAG, "GoogleSignIn: Login()")
        // Checks run in order: Play services, then both keys, then the client, and each failure
        // answers the listener at once without storing it.
        if (!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, true)) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleNotSupported))
            return
        }
        if (!isProvisionalKey()) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }
        if (isInitialized) {
            // Stored before signInSilently because the result arrives later, through
            // loginConnectedListener.
            mLoginListener = listener
            signInSilently(loginConnectedListener())
        } else {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4GoogleNotSupported, "Create the Google Api Client failed."))
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(TAG, "GoogleSignIn: Logout()")
        // Stored before signOut, which answers it either at once or from signOutListener.
        mLogoutListener = listener
        signOut()
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        this.logout(listener) // not use 'bRemoveProviderAlso' on Google IDP
    }

    override fun onStart() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStart()")
        super.onStart()
        val playerInfo = AuthV4Impl.playerInfo
        val providerInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.GOOGLE)
        // True only when player info has a Google entry with a non-blank provider user id; a
        // missing map or entry counts as false.
        val hasProviderUserId = !((playerInfo?.providerInfoData == null || providerInfo == null) || providerInfo.providerUserId.isBlank())
        // isInitialized comes last, so the client is built only when isSetCheckProviderListener,
        // isLogIn and a linked Google id all hold.
        if (isSetCheckProviderListener && isLogIn && hasProviderUserId && isInitialized) {
            signInSilently(onStartListener())
        }
    }

    override fun onStop() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStop()")
        // Dropping the account makes the next signInSilently go through silent sign-in instead of
        // reusing it.
        mGoogleSignInAccount = null
        super.onStop()
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        super.onResult(requestCode, responseCode, intent)
        LoggerImpl.d(TAG, "GoogleSignIn : onResult responseCode= $responseCode, intent=$intent")

        // Kotlin takes the first matching branch, so if two stored codes happen to be equal,
        // sign-in wins over achievements and achievements over leaderboards.
        when (requestCode) {
            mRequestCodeSignIn -> {
                // Turns the sign-in screen's intent into an account task; onResultListener
                // continues the connection or reports failure to mInternalConnectedListener.
                GoogleSignIn.getSignedInAccountFromIntent(intent).addOnCompleteListener(onResultListener())
            }
            mRequestCodeAchievement -> {
                // RESULT_RECONNECT_REQUIRED maps to the AuthV4GoogleLogout code; every other
                // response code, cancel included, yields a default ResultAPI.
                val resultAPI = if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                    ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "")
                } else ResultAPI()
                // Uses the listener stored by showAchievements; nothing is delivered if none was
                // stored.
                googleAchievementsListener?.onAchievementsResult(resultAPI)
            }
            mRequestCodeLeaderboards -> {
                val resultAPI = if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                    ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "")
                } else ResultAPI()
                googleLeaderboardsListener?.onLeaderboardsResult(resultAPI)
            }
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")

        // Before a connection or after onStop the account is null, so the image is null and the
        // name empty.
        userProfileImage = mGoogleSignInAccount?.photoUrl?.toString()
        userName = mGoogleSignInAccount?.displayName ?: ""

        // Only a blank image fails the call; a blank name still gives a default ResultAPI.
        val resultAPI = if (userProfileImage.isNullOrBlank()) {
            val message = "[Provider $idpType] - getProfile : userProfileImage is null or blank."
            LoggerImpl.w(message)
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailUploadProfile, message)
        } else ResultAPI()
        // Posted to the main thread with the values getProfileRunnable captures at this moment.
        mainThreadHandler.post(getProfileRunnable(listener, resultAPI))
    }

    override fun isProvisionalKey(): Boolean {
        // The server client id may come from runtime configuration, while the Play app id comes
        // only from the provisional keys.
        return GOOGLE_PLAY_APP_ID.isNotBlank() && GOOGLE_SERVER_CLIENT_ID.isNotBlank()
    }
    // endregion

    // region Main Common feature of Google Game Service at Helper.
    private fun signInSilently(internalConnectedListener: InternalConnectedListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : call signInSilently()")
        // Stored first, since both paths below end by calling it, through onConnected or from a
        // task listener.
        mInternalConnectedListener = internalConnectedListener

        // to check if we are connected to Google Play {Games}
        if (isConnected && mGoogleSignInAccount != null) {
            // Fast path when a usable device account and an earlier connection exist; onConnected
            // still rebuilds the clients and fetches the player id again.
            LoggerImpl.i(TAG, "GoogleSignIn : signInSilently() - Already signed in")
            val signInAccount = GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)
            signInAccount?.let { onConnected(it) }
        } else {
            // Otherwise asks for the account without UI; signInSilentlyListener decides whether
            // the sign-in screen follows.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(signInSilentlyListener())
        }
    }

    internal fun signInInteractively() {
        LoggerImpl.i(TAG, "GoogleSignIn : call signInInteractively()")

        // A fresh code per launch lets onResult and isRequestCode match this screen's answer.
        mRequestCodeSignIn = generatorRequestCode()

        val signInIntent = mGoogleSignInClient.signInIntent
        // The answer returns through onResult with this code and continues in onResultListener.
        HiveActivity.recentActivity.startActivityForResultCatching(signInIntent, mRequestCodeSignIn)
    }

    internal fun onConnected(googleSignInAccount: GoogleSignInAccount) {
        LoggerImpl.i(TAG, "GoogleSignIn : call onConnected()")

        // Stored before the player id arrives, so getUserToken and the fast path see it even if
        // that later step fails.
        mGoogleSignInAccount = googleSignInAccount
        mAchievementsClient = Games.getAchievementsClient(Configuration.context, googleSignInAccount)
        mLeaderboardsClient = Games.getLeaderboardsClient(Configuration.context, googleSignInAccount)

        mGamesClient = Games.getGamesClient(Configuration.context, googleSignInAccount)
        // Play Games popups attach to the content view of the most recent activity.
        mGamesClient?.setViewForPopups(HiveActivity.recentActivity.findViewById(android.R.id.content))

        mPlayersClient = Games.getPlayersClient(Configuration.context, googleSignInAccount)
        // The connection ends in onConnectedListener, which stores the ids and only then tells
        // mInternalConnectedListener.
        mPlayersClient?.currentPlayerId?.addOnCompleteListener(onConnectedListener(googleSignInAccount))
    }

    private fun signOut() {
        LoggerImpl.i(TAG, "GoogleSignIn : Call signOut()")
        // Without a connection or a buildable client, logout reports a default ResultAPI at once
        // and onDisconnected does not run, so isLogIn keeps its value.
        if (!isConnected || !isInitialized) {
            LoggerImpl.i(TAG, "GoogleSignIn : Nothing to signOut()")
            mLogoutListener?.onProviderLogoutListener(ResultAPI())
            mLogoutListener = null
            return
        }
        // signOutListener runs onDisconnected whether or not the sign-out task succeeded.
        mGoogleSignInClient.signOut().addOnCompleteListener(signOutListener())
    }

    internal fun onDisconnected() {
        LoggerImpl.i(TAG, "GoogleSignIn : Call onDisconnected()")
        // Clears only the clients the achievement and leaderboard calls check; the games and
        // players clients stay until the next onConnected.
        mAchievementsClient = null
        mLeaderboardsClient = null

        // Blanks the provider user id and login flag that loginConnectedListener set.
        myProviderInfo.providerUserId = ""

        isLogIn = false
        mLogoutListener?.onProviderLogoutListener(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
        mLogoutListener = null
    }

    /**
     * Google Game Service Advanced Features
     */
    @JvmOverloads
    fun achievementsReveal(achievementId: String, listener: ProviderGoogle.GoogleAchievementsListener? = null) {
        // Param Check
        if (achievementId.isBlank()) {
            // A blank id returns before any other check, and a given listener is not called.
            LoggerImpl.e("[ProviderGoogle] achievementsReveal - achievementId is empty")
            return
        }
        if (isConnected) {
            try {
                // Without a listener the plain call gives no result; with one, the Immediate form
                // returns a task whose outcome reaches the listener on the main thread, where
                // Tasks run listeners added without an executor.
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call reveal()")
                    mAchievementsClient?.reveal(achievementId)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call revealImmediate()")
                    // A null client yields a CANCELED need-sign-in result posted to the main
                    // thread, the same as no connection.
                    mAchievementsClient?.revealImmediate(achievementId)
                            ?.addOnCompleteListener(achievementsRevealListener(listener))
                            ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                // An exception is printed and the listener gets no result.
                e.printStackTrace()
            }
        } else {
            // When not connected, only the listener form reports CANCELED with
            // AuthV4GoogleNeedSignIn.
            if (listener == null) {
                // TODO - need error handling.
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            } else {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            }
        }
    }

    @JvmOverloads
    fun achievementsUnlock(achievementId: String, listener: ProviderGoogle.GoogleAchievementsListener? = null) {
        // Param Check
        if (achievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsUnlock - achievementId is empty")
            return
        }
        if (isConnected) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call unlock()")
                    mAchievementsClient?.unlock(achievementId)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call unlockImmediate()")
                    mAchievementsClient?.unlockImmediate(achievementId)
                            ?.addOnCompleteListener(achievementsUnlockListener(listener))
                            ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (listener == null) {
                // TODO - need error handling.
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            } else {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            }
        }
    }

    /**
     * value is the number of steps Play Games adds; a blank id returns silently as in the other
     * calls.
     */
    @JvmOverloads
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: ProviderGoogle.GoogleAchievementsListener? = null) {
        // Param Check
        if (incrementalAchievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsIncrement - incrementalAchievementId is empty")
            return
        }
        if (isConnected) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call increment()")
                    mAchievementsClient?.increment(incrementalAchievementId, value)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call incrementImmediate()")
                    // The Immediate task carries whether this increment unlocked the achievement,
                    // which achievementsIncrementListener only logs.
                    mAchievementsClient?.incrementImmediate(incrementalAchievementId, value)
                            ?.addOnCompleteListener(achievementsIncrementListener(listener))
                            ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (listener == null) {
                // TODO - need error handling.
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            } else {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            }
        }
    }

    fun showAchievements(listener: ProviderGoogle.GoogleAchievementsListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : Call showAchievements()")
        // Stored before the connection check so onResult can report the screen's outcome later;
        // failures below reach the listener directly.
        googleAchievementsListener = listener
        if (isConnected) {
            try {
                // Drawn before requesting the intent, because showAchievementsListener reads
                // mRequestCodeAchievement when it launches the screen.
                mRequestCodeAchievement = generatorRequestCode()
                mAchievementsClient?.achievementsIntent?.addOnCompleteListener(showAchievementsListener(listener))
                        ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } catch (e: Exception) {
                e.printStackTrace()
                // An exception while requesting the intent becomes RESPONSE_FAIL carrying the
                // exception text.
                toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, e.toString()), listener)
            }
        } else {
            toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
        }
    }

    /**
     * Same paths as the achievement calls; with a listener, submitScoreImmediate's
     * ScoreSubmissionData is logged and the listener gets the result.
     */
    @JvmOverloads
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: ProviderGoogle.GoogleLeaderboardsListener? = null) {
        // Param Check
        if (leaderboardId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] leaderboardsSubmitScore - leaderboardId is empty")
            return
        }
        if (isConnected) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call submitScore()")
                    mLeaderboardsClient?.submitScore(leaderboardId, score)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call submitScoreImmediate()")
                    mLeaderboardsClient?.submitScoreImmediate(leaderboardId, score)
                            ?.addOnCompleteListener(leaderboardsSubmitScoreListener(listener))
                            ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (listener == null) {
                // TODO - need error handling.
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            } else {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            }
        }
    }

    fun showLeaderboards(listener: ProviderGoogle.GoogleLeaderboardsListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : Call showLeaderboards()")
        // Same order as showAchievements: listener kept for onResult, then a fresh code before the
        // intent request.
        googleLeaderboardsListener = listener
        if (isConnected) {
            try {
                mRequestCodeLeaderboards = generatorRequestCode()
                mLeaderboardsClient?.allLeaderboardsIntent?.addOnCompleteListener(showLeaderboardsListener(listener))
                        ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } catch (e: Exception) {
                e.printStackTrace()
                toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, e.toString()), listener)
            }
        } else {
            toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
        }
    }

    // Google is not supported functionality.
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Google is not supported provider.")
        // Answers NOT_SUPPORTED on the main thread with a null friend list, whatever the login
        // state.
        mainThreadHandler.post(getFriendsRunnable(listener, "[getFriends] Google is not supported provider."))
    }
    //endregion

    fun getGooglePlayerId(listener: ProviderGoogle.GooglePlayerIdListener) {
        var resultAPI = ResultAPI() // Initial ResultAPI
        val googleGamesPlayerId: String
        val authCode: String
        val playerInfo = AuthV4.playerInfo
        // No player info or no provider map gives an empty id and code.
        if (playerInfo == null || playerInfo.providerInfoData == null) {
            googleGamesPlayerId = ""
            authCode = ""
        } else {
            // The linked Google user id keys both lookups; if the Google entry is missing the key
            // ends in null, because Kotlin templates print a null that way.
            val playerId = playerInfo.providerInfoData?.get(AuthV4.ProviderType.GOOGLE)?.providerUserId
            googleGamesPlayerId = Property.INSTANCE.getValue(PLAYER_ID_PREFIX_KEY + playerId, "")
            authCode = Property.INSTANCE.getValue(AUTH_CODE_PREFIX_KEY + playerId, "")
        }
        // NOT_SUPPORTED only when no player id is stored and hasGoogleProvider is false; otherwise
        // the initial ResultAPI is kept.
        resultAPI = if (googleGamesPlayerId.isBlank() && !AuthV4Impl.hasGoogleProvider) {
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported)
        } else resultAPI

        // the auth code is a credential, so only its presence is logged
        LoggerImpl.iL(TAG, "GoogleSignIn : getGooglePlayerId - " +
                "\nGoogleGamesPlayerId : $googleGamesPlayerId" +
                "\nauthCode : ${if (authCode.isBlank()) "" else "<hidden>"}")
        // Answered on the calling thread, not posted like most results here.
        listener.onPlayerIdResult(resultAPI, googleGamesPlayerId, authCode)
    }

    val TAG: String = AuthV4ProviderGoogle::class.java.simpleName

    private fun getTaskErrorCode(task: Task<*>): Int {
        // A task without an exception gives -99, which failureOf maps to a plain RESPONSE_FAIL
        // since it matches no listed status.
        val apiException = (task.exception as ApiException?) ?: return -99
        return apiException.statusCode
    }

    internal fun logTaskError(task: Task<*>) {
        val errorMessage = CommonStatusCodes.getStatusCodeString(getTaskErrorCode(task))
        LoggerImpl.d(TAG, "TaskError: $errorMessage")
    }

    /**
     * Each overload fills one listener slot and passes null for the other, so a posted Runnable
     * calls one kind of listener.
     */
    private fun toMainThread(result: ResultAPI, listener: ProviderGoogle.GoogleAchievementsListener) {
        toMainThread(result, listener, null)
    }

    private fun toMainThread(result: ResultAPI, listener: ProviderGoogle.GoogleLeaderboardsListener) {
        toMainThread(result, null, listener)
    }

    private fun toMainThread(result: ResultAPI, achievementsListener: ProviderGoogle.GoogleAchievementsListener?,
                             leaderboardsListener: ProviderGoogle.GoogleLeaderboardsListener?) {
        mainThreadHandler.post(toMainThreadRunnable(achievementsListener, result, leaderboardsListener))
    }

    private fun generatorRequestCode(): Int {
        // nextInt(65500) returns 0 to 65499, inside the 16-bit range androidx activities accept
        // for request codes.
        val bound = 65500
        val requestCode = SecureRandom().nextInt(bound)
        return if (requestCode >= 0) {
            requestCode
        } else -requestCode
    }

    // region Initializers, listeners and runnables of the calls above.
    private fun googlePlayAppIdInitializer(): String = getProvisionalKey(KEY_googlePlayAppId) ?: ""

    /** The server client id the game set with Configuration.setConfigurations, else hive_config's. */
    private fun googleServerClientIdInitializer(): String =
        com.prilerex.hivecore.Configuration.keys["googleServerClientId"]?.takeIf { it.isNotBlank() } ?: getProvisionalKey(KEY_googleServerClientId) ?: ""

    /** What the last failed sign-in step reports to the login listener. */
    private var mFailureResult = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFail, "Google sign-in failed")

    /**
     * True for any of the three stored codes; before any launch these are -1, -2 and -3.
     */
    override fun isRequestCode(requestCode: Int): Boolean =
        requestCode == mRequestCodeSignIn || requestCode == mRequestCodeAchievement || requestCode == mRequestCodeLeaderboards

    /**
     * Cancel statuses become CANCELED, a network error NETWORK, anything else RESPONSE_FAIL;
     * status 7 with what "silent sign-in" gives the message "silent sign-in failed: NETWORK_ERROR
     * (7)".
     */
    private fun failureOf(task: Task<*>, what: String): ResultAPI {
        val status = getTaskErrorCode(task)
        val message = "$what failed: ${CommonStatusCodes.getStatusCodeString(status)} ($status)"
        return when (status) {
            GoogleSignInStatusCodes.SIGN_IN_CANCELLED, CommonStatusCodes.CANCELED -> ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4UserCanceled, message)
            CommonStatusCodes.NETWORK_ERROR -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, message)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFail, message)
        }
    }

    /** Ends a login: the account is this provider's, or the login listener hears why not. */
    private fun loginConnectedListener(): InternalConnectedListener = object : InternalConnectedListener {
        override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
            // Sets login state and ids before answering, so the listener already sees them.
            isLogIn = true
            myProviderInfo.providerUserId = googleSignInAccount.id ?: ""
            myProviderInfo.providerAppId = GOOGLE_PLAY_APP_ID
            LoggerImpl.i(TAG, "GoogleSignIn : login succeeded")
            // Success is a default ResultAPI; takeLoginListener clears the field first.
            takeLoginListener()?.onProviderLoginListener(ResultAPI())
        }

        override fun onFailure() {
            // mFailureResult was set by the failing step just before onFailure was called.
            isLogIn = false
            LoggerImpl.w(TAG, "GoogleSignIn : login failed - $mFailureResult")
            takeLoginListener()?.onProviderLoginListener(mFailureResult)
        }
    }

    /** The pending login's listener, cleared before it is told, so that a login it starts keeps its own. */
    private fun takeLoginListener(): ProviderLoginListener? = mLoginListener.also { mLoginListener = null }

    /** The silent re-check on start: tells the game's provider-changed listener when the device's account changed. */
    private class OnStartConnectedListener : InternalConnectedListener {
        override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
            // A null linked id never equals the device id, which is at least an empty string, so
            // that case is reported as a change.
            val linked = AuthV4Impl.playerInfo?.providerInfoData?.get(AuthV4.ProviderType.GOOGLE)?.providerUserId
            val deviceUserId = googleSignInAccount.id ?: ""
            // The device's id replaces the stored one even when unchanged.
            myProviderInfo.providerUserId = deviceUserId
            if (deviceUserId != linked) {
                LoggerImpl.i(TAG, "GoogleSignIn : the device's account changed")
                AuthV4Impl.providerChangedListener?.onDeviceProviderInfo(ResultAPI(),
                    AuthV4.ProviderInfo(AuthV4.ProviderType.GOOGLE, deviceUserId, GOOGLE_PLAY_APP_ID))
            }
        }

        override fun onFailure() {
            LoggerImpl.i(TAG, "GoogleSignIn : the device's account is signed out - $mFailureResult")
            // Logs the provider out locally and hands the failure to the listener with no provider
            // info.
            isLogIn = false
            myProviderInfo.providerUserId = ""
            AuthV4Impl.providerChangedListener?.onDeviceProviderInfo(mFailureResult, null)
        }
    }

    /**
     * A new instance per check; signInSilentlyListener recognizes it by class.
     */
    private fun onStartListener(): InternalConnectedListener = OnStartConnectedListener()

    /** The sign-in screen's answer. */
    private fun onResultListener() = OnCompleteListener<GoogleSignInAccount> { task ->
        if (task.isSuccessful) onConnected(task.result)
        else {
            // A sign-in screen failure, user cancel included, goes through failureOf to whichever
            // listener signInSilently stored.
            logTaskError(task)
            mFailureResult = failureOf(task, "sign-in")
            mInternalConnectedListener?.onFailure()
        }
    }

    /** A silent sign-in that needs the user goes on to the sign-in screen, except for the re-check on start. */
    private fun signInSilentlyListener() = OnCompleteListener<GoogleSignInAccount> { task ->
        if (task.isSuccessful) return@OnCompleteListener onConnected(task.result)
        logTaskError(task)
        // SIGN_IN_REQUIRED during login opens the sign-in screen; during the start-time check it
        // is reported as a failure, so no UI appears on start.
        if (getTaskErrorCode(task) == CommonStatusCodes.SIGN_IN_REQUIRED && mInternalConnectedListener !is OnStartConnectedListener) {
            signInInteractively()
        } else {
            mFailureResult = failureOf(task, "silent sign-in")
            mInternalConnectedListener?.onFailure()
        }
    }

    /** Keeps the Play Games player id and the server auth code under the account's id, then ends the connection. */
    private fun onConnectedListener(googleSignInAccount: GoogleSignInAccount) = OnCompleteListener<String> { task ->
        if (task.isSuccessful) {
            // Stored under the account id so getGooglePlayerId finds them from the linked provider
            // user id; a missing auth code is stored as empty.
            Property.INSTANCE.setValue(PLAYER_ID_PREFIX_KEY + googleSignInAccount.id, task.result)
            Property.INSTANCE.setValue(AUTH_CODE_PREFIX_KEY + googleSignInAccount.id, googleSignInAccount.serverAuthCode ?: "")
            // Written before the listener is told of success.
            Property.INSTANCE.writeProperties()
            mInternalConnectedListener?.onSuccess(googleSignInAccount)
        } else {
            logTaskError(task)
            // A failed player-id fetch fails the whole connection, though mGoogleSignInAccount and
            // the clients stay set.
            mFailureResult = failureOf(task, "current player id")
            mInternalConnectedListener?.onFailure()
        }
    }

    private fun signOutListener() = OnCompleteListener<Void?> { task ->
        if (!task.isSuccessful) logTaskError(task)
        onDisconnected()
    }

    /**
     * These task listeners turn success into a default ResultAPI and failure into failureOf's
     * mapping.
     */
    private fun achievementsRevealListener(listener: ProviderGoogle.GoogleAchievementsListener) = OnCompleteListener<Void?> { task ->
        listener.onAchievementsResult(if (task.isSuccessful) ResultAPI() else failureOf(task, "achievements reveal"))
    }

    private fun achievementsUnlockListener(listener: ProviderGoogle.GoogleAchievementsListener) = OnCompleteListener<Void?> { task ->
        listener.onAchievementsResult(if (task.isSuccessful) ResultAPI() else failureOf(task, "achievements unlock"))
    }

    private fun achievementsIncrementListener(listener: ProviderGoogle.GoogleAchievementsListener) = OnCompleteListener<Boolean> { task ->
        if (task.isSuccessful) LoggerImpl.i(TAG, "GoogleSignIn : increment - unlocked=${task.result}")
        // Success does not depend on whether the achievement unlocked.
        listener.onAchievementsResult(if (task.isSuccessful) ResultAPI() else failureOf(task, "achievements increment"))
    }

    /** Opens the achievements screen; its result reaches the listener through onResult. */
    private fun showAchievementsListener(listener: ProviderGoogle.GoogleAchievementsListener) = OnCompleteListener<Intent> { task ->
        if (task.isSuccessful) HiveActivity.recentActivity.startActivityForResultCatching(task.result, mRequestCodeAchievement)
        else {
            // An intent failure reaches the listener here; onResult is not involved because no
            // screen opened.
            logTaskError(task)
            listener.onAchievementsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements,
                "achievements intent: ${task.exception}"))
        }
    }

    private fun leaderboardsSubmitScoreListener(listener: ProviderGoogle.GoogleLeaderboardsListener) = OnCompleteListener<ScoreSubmissionData> { task ->
        if (task.isSuccessful) LoggerImpl.i(TAG, "GoogleSignIn : submitScore - ${task.result}")
        listener.onLeaderboardsResult(if (task.isSuccessful) ResultAPI() else failureOf(task, "leaderboards submit score"))
    }

    /** Opens the leaderboards screen; its result reaches the listener through onResult. */
    private fun showLeaderboardsListener(listener: ProviderGoogle.GoogleLeaderboardsListener) = OnCompleteListener<Intent> { task ->
        if (task.isSuccessful) HiveActivity.recentActivity.startActivityForResultCatching(task.result, mRequestCodeLeaderboards)
        else {
            logTaskError(task)
            listener.onLeaderboardsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards,
                "leaderboards intent: ${task.exception}"))
        }
    }

    private fun getProfileRunnable(listener: ProviderGetProfileListener?, resultAPI: ResultAPI): Runnable {
        // Copied now, so a later getProfile or connection change does not alter what the posted
        // callback delivers.
        val name = userName
        val image = userProfileImage
        return Runnable { listener?.onProviderGetProfileListener(resultAPI, name, image) }
    }

    private fun getFriendsRunnable(listener: ProviderFriendsListener, message: String) = Runnable {
        listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedAPI, message), null)
    }

    private fun toMainThreadRunnable(achievementsListener: ProviderGoogle.GoogleAchievementsListener?, resultAPI: ResultAPI,
                                     leaderboardsListener: ProviderGoogle.GoogleLeaderboardsListener?) = Runnable {
        // Only one of the two listeners is non-null per call, as the toMainThread overloads pass
        // null for the other.
        achievementsListener?.onAchievementsResult(resultAPI)
        leaderboardsListener?.onLeaderboardsResult(resultAPI)
    }
    // endregion
}
