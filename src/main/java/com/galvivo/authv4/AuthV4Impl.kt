package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.devicemanagement.DeviceManagementImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.PermissionImpl
import com.galvivo.social.AuthV4SocialDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Scheme
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * The sign-in module: setup, sign-in and the account state. Results reach the game's listeners on the main
 * thread; each change of the account is told to HiveLifecycle, which hands it on to the other modules.
 */
object AuthV4Impl {
    private val TAG = AuthV4.TAG

    /** A maintenance notice as a dialog shows it: the notice, its HTML message and the kind of dialog. */
    class AuthV4MaintenanceInfoInternal(
        info: AuthV4.AuthV4MaintenanceInfo,
        var htmlMessage: String?,
        var dialogType: AuthV4MaintenanceDialogType,
    ) : AuthV4.AuthV4MaintenanceInfo(info.title, info.message, info.button, info.action, info.url, info.remainingTime,
        info.startDate, info.endDate) {
        init {
            customerButton = info.customerButton
            customerLink = info.customerLink
            exButtons = info.exButtons
        }

        enum class AuthV4MaintenanceDialogType { MAINTENANCE, BLACKLIST }
    }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private var isSetupInProgress = false
    private var isSignInInProgress = false
    private var did: String = ""
    private val idpList = arrayListOf<AuthV4.ProviderType>()
    private var currentPlayer: AuthV4.PlayerInfo? = null

    /** The maintenance notices the provision server gave at setup (agreement, blocked country, integration). */
    val maintenanceInfoList = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()

    /** The game's listener for provider changes (AuthV4.setProviderChangedListener). */
    var providerChangedListener: AuthV4.AuthV4CheckProviderListener? = null
        private set

    /** Whether setup has finished (HiveLifecycle records it). */
    fun isSetup(): Boolean = HiveLifecycle.isSetup

    @get:JvmName("isSetupProperty")
    val isSetup: Boolean get() = HiveLifecycle.isSetup

    /** The signed-in player, or null. */
    @get:JvmName("playerInfoProperty")
    val playerInfo: AuthV4.PlayerInfo? get() = currentPlayer

    fun getPlayerInfo(): AuthV4.PlayerInfo? = currentPlayer

    /** Whether the signed-in player has a Google account linked. */
    val hasGoogleProvider: Boolean
        get() = currentPlayer?.providerInfoData?.containsKey(AuthV4.ProviderType.GOOGLE) == true

    /** Whether a player from an earlier session is kept, so that signIn(AUTO) can sign it in again. */
    fun isAutoSignIn(): Boolean = storedPlayer() != null

    /** The IdPs the game offers, as the server listed them at setup. */
    fun getIdpList(): List<AuthV4.ProviderType> = ArrayList(idpList)

    /**
     * Provisions the device (agreement, blocked country, integration, which gives the DID) and lists the IdPs;
     * then tells HiveLifecycle, with the kept player's account, and reports whether an automatic sign-in is possible.
     */
    fun setup(listener: AuthV4.AuthV4SetupListener?) {
        if (isSetupInProgress) {
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "setup is in progress")
            toMain { listener?.onAuthV4Setup(result, false, did, arrayListOf()) }
            return
        }
        isSetupInProgress = true
        // The first read of ConfigurationImpl loads hive_config, which gives the requests their app id and zone.
        LoggerImpl.i(TAG, "[AuthV4Impl] setup: appId=${ConfigurationImpl.appId}, zone=${ConfigurationImpl.zone}")
        val notices = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()
        val fail: (ResultAPI) -> Unit = { result ->
            LoggerImpl.w(TAG, "[AuthV4Impl] setup failed: $result")
            isSetupInProgress = false
            listener?.onAuthV4Setup(result, false, did, arrayListOf())
        }
        AuthV4Network.Provision.getAgreement { agreement, agreementNotices ->
            if (!agreement.isSuccess) return@getAgreement fail(agreement)
            notices.addAll(agreementNotices)
            AuthV4Network.Provision.getBlockedCountry { blocked, blockedNotices ->
                if (!blocked.isSuccess) return@getBlockedCountry fail(blocked)
                notices.addAll(blockedNotices)
                AuthV4Network.Provision.integration(storedDid()) { integration, serverDid, integrationNotices ->
                    if (!integration.isSuccess) return@integration fail(integration)
                    notices.addAll(integrationNotices)
                    val deviceId = serverDid ?: storedDid()
                    if (deviceId.isBlank()) {
                        return@integration fail(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "no did"))
                    }
                    did = deviceId
                    Property.INSTANCE.setValue(AuthV4Keys.DID, deviceId)
                    Property.INSTANCE.writeProperties()
                    AuthV4Network.idp { idp, providers ->
                        if (!idp.isSuccess) return@idp fail(idp)
                        idpList.clear()
                        idpList.addAll(providers)
                        maintenanceInfoList.clear()
                        maintenanceInfoList.addAll(notices)
                        val kept = storedPlayer()
                        HiveLifecycle.onSetupFinished(configProviders(providers), kept?.let { accountOf(it) }, did)
                        isSetupInProgress = false
                        LoggerImpl.i(TAG, "[AuthV4Impl] setup: did=$did, idp=$idpList, autoSignIn=${kept != null}")
                        listener?.onAuthV4Setup(ResultAPI(), kept != null, did, ArrayList(idpList))
                        AuthV4Network.Provision.verifyRemoteLogging(deviceId, kept?.playerId)
                    }
                }
            }
        }
    }

    /**
     * Signs a player in: AUTO signs the kept player in again with its token, GUEST creates a guest player on the
     * server, an IdP signs its account in and then the player it belongs to.
     */
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        val refused = when {
            !isSetup() -> notSetup()
            isSignInInProgress -> ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "sign-in is in progress")
            currentPlayer != null -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidParam, "a player is already signed in")
            else -> null
        }
        if (refused != null) {
            toMain { listener?.onAuthV4SignIn(refused, null) }
            return
        }
        isSignInInProgress = true
        val fail: (ResultAPI) -> Unit = { result ->
            LoggerImpl.w(TAG, "[AuthV4Impl] signIn($providerType) failed: $result")
            isSignInInProgress = false
            listener?.onAuthV4SignIn(result, null)
        }
        if (providerType == AuthV4.ProviderType.AUTO) {
            val kept = storedPlayer()
                ?: return toMain { fail(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidParam, "no player to sign in automatically")) }
            AuthV4Network.signInPlayer(kept) { result, player ->
                if (result.isSuccess) finishSignIn(player, listener)
                else {
                    // A token the server no longer accepts cannot sign in again: the game signs in anew.
                    if (result.code == ResultAPI.Code.AuthV4InvalidSession) removeStoredPlayer()
                    fail(result)
                }
            }
            return
        }
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
            ?: return toMain { fail(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, "no provider for $providerType")) }
        provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onProviderLoginListener(result: ResultAPI) {
                if (!result.isSuccess) return fail(result)
                if (providerType == AuthV4.ProviderType.GUEST) {
                    AuthV4Network.signInGuest(did) { signIn, player ->
                        if (signIn.isSuccess && player != null) finishSignIn(player, listener) else fail(signIn)
                    }
                } else {
                    AuthV4Network.signInIdp(did, provider.myProviderInfo, provider.getUserToken()) { signIn, player ->
                        if (!signIn.isSuccess || player == null) return@signInIdp fail(signIn)
                        AuthV4Network.signInPlayer(player) { refreshed, signedIn ->
                            if (refreshed.isSuccess) finishSignIn(signedIn, listener) else fail(refreshed)
                        }
                    }
                }
            }
        })
    }

    /** Logs the IdPs out, forgets the player (also the kept one) and tells HiveLifecycle. */
    fun signOut(listener: AuthV4.AuthV4SignOutListener?) {
        if (!isSetup()) {
            val result = notSetup()
            toMain { listener?.onAuthV4SignOut(result) }
            return
        }
        logoutProviders {
            currentPlayer = null
            conflict = null
            removeStoredPlayer()
            HiveLifecycle.onSignOut()
            LoggerImpl.i(TAG, "[AuthV4Impl] signed out")
            listener?.onAuthV4SignOut(ResultAPI())
        }
    }

    /** Links the IdP [providerType]'s account to the signed-in player; on a conflict reports the other player. */
    fun connect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4ConnectListener?) {
        val player = currentPlayer
        val provider = providerType?.takeIf { it != AuthV4.ProviderType.GUEST && it != AuthV4.ProviderType.AUTO }
            ?.let { AuthV4ProviderAdapter.getInstance(it) }
        val refused = when {
            !isSetup() -> notSetup()
            player == null -> notSignedIn()
            provider == null -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, "no provider for $providerType")
            else -> null
        }
        if (refused != null || player == null || provider == null) {
            toMain { listener?.onAuthV4Connect(refused, null) }
            return
        }
        provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onProviderLoginListener(result: ResultAPI) {
                if (!result.isSuccess) return listener?.onAuthV4Connect(result, null) ?: Unit
                val account = AuthV4.ProviderInfo(provider.idpType, provider.myProviderInfo.providerUserId, provider.myProviderInfo.providerAppId)
                AuthV4Network.connect(player, account, provider.getUserToken()) { connected, conflictPlayer ->
                    if (connected.isSuccess) {
                        player.providerInfoData[provider.idpType] = account
                        storePlayer(player)
                    }
                    conflict = if (connected.code == ResultAPI.Code.AuthV4ConflictPlayer && conflictPlayer != null) {
                        Conflict(player.playerId, conflictPlayer, account)
                    } else null
                    listener?.onAuthV4Connect(connected, conflictPlayer)
                }
            }
        })
    }

    /** Unlinks the IdP [providerType] from the signed-in player and logs the IdP out. */
    fun disconnect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4DisconnectListener?) {
        val player = currentPlayer
        val refused = when {
            !isSetup() -> notSetup()
            player == null -> notSignedIn()
            providerType == null || player.providerInfoData[providerType] == null ->
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, "$providerType is not linked")
            else -> null
        }
        if (refused != null || player == null || providerType == null) {
            toMain { listener?.onAuthV4Disconnect(refused) }
            return
        }
        AuthV4Network.disconnect(player, providerType) { result ->
            if (!result.isSuccess) return@disconnect listener?.onAuthV4Disconnect(result) ?: Unit
            player.providerInfoData.remove(providerType)
            storePlayer(player)
            val provider = AuthV4ProviderAdapter.getInstance(providerType)
            if (provider != null && provider.isLogIn) {
                provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                    override fun onProviderLogoutListener(result: ResultAPI) {
                        listener?.onAuthV4Disconnect(ResultAPI())
                    }
                })
            } else listener?.onAuthV4Disconnect(result)
        }
    }

    /** The profiles the server holds for [playerIdList]. */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4.AuthV4GetProfileListener?) {
        val refused = when {
            !isSetup() -> notSetup()
            playerIdList.isNullOrEmpty() -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidParam, "no player ids")
            else -> null
        }
        if (refused != null || playerIdList == null) {
            toMain { listener?.onAuthV4GetProfile(refused ?: notSetup(), arrayListOf()) }
            return
        }
        AuthV4Network.getProfile(playerIdList) { result, profiles -> listener?.onAuthV4GetProfile(result, profiles) }
    }

    /** Logs in with the IdP on the device without signing the player in, and reports its account. */
    fun checkProvider(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4CheckProviderListener?) {
        val provider = providerType?.let { AuthV4ProviderAdapter.getInstance(it) }
        if (!isSetup() || provider == null) {
            val result = if (!isSetup()) notSetup()
            else ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, "no provider for $providerType")
            toMain { listener?.onDeviceProviderInfo(result, null) }
            return
        }
        provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onProviderLoginListener(result: ResultAPI) {
                listener?.onDeviceProviderInfo(result, if (result.isSuccess) provider.myProviderInfo else null)
            }
        })
    }

    /** The IdP's friends, as their IdP user id mapped to their player id. */
    fun getProviderFriendsList(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4ProviderFriendsListener?) {
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, "no provider for $providerType")
            toMain { listener?.onGetProviderFriendsList(result, providerType, mutableMapOf()) }
            return
        }
        provider.getFriends(object : AuthV4ProviderAdapter.ProviderFriendsListener {
            override fun onProviderFriendsListener(result: ResultAPI, friends: MutableMap<String, Long>?) {
                listener?.onGetProviderFriendsList(result, providerType, friends ?: mutableMapOf())
            }
        })
    }

    fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?) {
        providerChangedListener = listener
    }

    /** The permissions a Facebook sign-in asks for, kept in the configuration. */
    fun setFacebookPermission(permission: List<String>) {
        ConfigurationImpl.facebookPermissions = permission
    }

    /** The permission notice's data in the game's language. */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) = PermissionImpl.requestPermissionViewData(listener)

    /** Logs every IdP out, forgets the player (also the kept one) and the setup, and tells HiveLifecycle. */
    fun reset() {
        logoutProviders { LoggerImpl.i(TAG, "[AuthV4Impl] providers logged out on reset") }
        removeStoredPlayer()
        memoryReset()
        HiveLifecycle.onReset()
    }

    /** Forgets what this run holds (player, IdP list, setup), so the game starts again from setup. */
    fun memoryReset() {
        currentPlayer = null
        conflict = null
        idpList.clear()
        maintenanceInfoList.clear()
        did = ""
        isSetupInProgress = false
        isSignInInProgress = false
        HiveLifecycle.isSetup = false
    }

    /** A connect that found the IdP [account] linked to [otherPlayer], while [playerId] was signed in. */
    private class Conflict(val playerId: Long, val otherPlayer: AuthV4.PlayerInfo, val account: AuthV4.ProviderInfo)

    private var conflict: Conflict? = null

    /** The other player of the last connect's conflict, while it is not settled. */
    val conflictPlayer: AuthV4.PlayerInfo? get() = pendingConflict()?.otherPlayer

    /** The conflict of the last connect, when the player it happened to is still the one signed in. */
    private fun pendingConflict(): Conflict? = conflict?.takeIf { it.playerId == currentPlayer?.playerId }

    /** Why a conflict cannot be settled now, or null. */
    private fun conflictRefusal(): ResultAPI? = when {
        !isSetup() -> notSetup()
        currentPlayer == null -> notSignedIn()
        pendingConflict() == null -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidParam, "there is no conflict to settle")
        else -> null
    }

    /**
     * Settles the last connect's conflict with the player picked: the signed-in one takes the IdP account over, or
     * the one the account belongs to is signed in instead.
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        val pending = pendingConflict()
        val player = currentPlayer
        val refused = conflictRefusal() ?: if (selectedPlayerId != player?.playerId && selectedPlayerId != pending?.otherPlayer?.playerId) {
            ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidParam, "player $selectedPlayerId is not in the conflict")
        } else null
        if (refused != null || pending == null || player == null) {
            toMain { listener?.onAuthV4SignIn(refused, null) }
            return
        }
        AuthV4Network.selectIdp(player, pending.account, selectedPlayerId) { result, selected ->
            if (!result.isSuccess || selected == null) return@selectIdp listener?.onAuthV4SignIn(result, null) ?: Unit
            AuthV4Network.signInPlayer(selected) { refreshed, signedIn ->
                if (!refreshed.isSuccess) return@signInPlayer listener?.onAuthV4SignIn(refreshed, null) ?: Unit
                conflict = null
                finishSignIn(signedIn, listener)
            }
        }
    }

    /** Leaves the last connect's conflict: the signed-in player stays as it is and the IdP is logged out. */
    fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        val refused = conflictRefusal()
        val pending = pendingConflict()
        if (refused != null || pending == null) {
            toMain { listener?.onAuthV4ResolveConflict(refused) }
            return
        }
        conflict = null
        val provider = AuthV4ProviderAdapter.getInstance(pending.account.providerType)
        if (provider == null || !provider.isLogIn) {
            toMain { listener?.onAuthV4ResolveConflict(ResultAPI()) }
            return
        }
        provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
            override fun onProviderLogoutListener(result: ResultAPI) {
                LoggerImpl.i(TAG, "[AuthV4Impl] conflict resolved, ${provider.idpType} logged out: $result")
                listener?.onAuthV4ResolveConflict(ResultAPI())
            }
        })
    }

    /**
     * Shows the two players of the last connect's conflict, each with the data the game gives, and settles the
     * conflict with the one the user picks (selectConflict); closing the dialog cancels.
     */
    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, listener: AuthV4.AuthV4SignInListener?) {
        val refused = conflictRefusal()
        val pending = pendingConflict()
        val player = currentPlayer
        if (refused != null || pending == null || player == null) {
            toMain { listener?.onAuthV4SignIn(refused, null) }
            return
        }
        toMain {
            ConflictDialog.showSelection(player.playerId, currentPlayerData, pending.otherPlayer.playerId, conflictPlayerData,
                onSelect = { selectConflict(it, listener) },
                onCancel = { listener?.onAuthV4SignIn(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4UserCanceled, "conflict selection canceled"), null) })
        }
    }


    /**
     * Shows the sign-in page, which lists the game's IdPs; the one the user picks there (the page answers
     * `c2s://signin?idp=<IdP>`) signs in as [signIn] does. Closing the page cancels.
     */
    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        val refused = when {
            !isSetup() -> notSetup()
            currentPlayer != null -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidParam, "a player is already signed in")
            else -> null
        }
        if (refused != null) return toMain { listener?.onAuthV4SignIn(refused, null) }
        val request = JSONObject().put("did", did)
        showPage(UrlManager.AuthV4.viewIdp, request, "signin") { answer ->
            val idp = answer?.parameter?.get("idp")
            val providerType = AuthV4.ProviderType.values().firstOrNull { it.value.equals(idp, ignoreCase = true) }
            when {
                answer == null -> listener?.onAuthV4SignIn(userCanceled(), null)
                providerType == null -> listener?.onAuthV4SignIn(
                    ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, "no provider for $idp"), null)
                else -> signIn(providerType, listener)
            }
        }
    }
    /** Shows the profile page of the player [playerId] to the signed-in player; closing it reports success. */
    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        val player = currentPlayer ?: return toMain { listener?.onAuthV4ShowProfile(if (!isSetup()) notSetup() else notSignedIn()) }
        val request = JSONObject().put(HiveKeys.KEY_player_id.value, playerId).put(HiveKeys.KEY_vid.value, player.playerId)
        showPage(UrlManager.ProfileWeb.view, request, null) { listener?.onAuthV4ShowProfile(ResultAPI()) }
    }

    /** Shows the customer-service inquiry page for the player; its dismiss result reaches [listener]. */
    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) =
        showSocialDialog(AuthV4SocialDialog.DialogType.INQUIRY, null) { listener?.onAuthV4ShowInquiry(it) }

    /** Shows the player's own inquiries (the inquiry page at its INQUIRIES anchor). */
    fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?) =
        showSocialDialog(AuthV4SocialDialog.DialogType.MYINQUIRY, null) { listener?.onAuthV4ShowMyInquiry(it) }

    /** Shows the chatbot inquiry with the game's [additionalInfo] (JSON object text, or empty). */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener?) =
        showSocialDialog(AuthV4SocialDialog.DialogType.CHATBOT, additionalInfo) { listener?.onAuthV4ShowChatbotInquiry(it) }

    /** Shows the terms page of the game; closing it reports success. */
    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) {
        if (!isSetup()) return toMain { listener?.onAuthV4ShowTerms(notSetup()) }
        showPage(UrlManager.Terms.server, JSONObject(), null) { listener?.onAuthV4ShowTerms(ResultAPI()) }
    }

    /**
     * Shows the adult-confirmation page to the signed-in player. The page answers `c2s://adultconfirm?code=<n>`:
     * 0 is confirmed (success), any other code a refusal; closing the page cancels.
     */
    fun showAdultConfirm(listener: AuthV4.AuthV4AdultConfirmListener?) {
        val player = currentPlayer ?: return toMain { listener?.onAuthV4AdultConfirm(if (!isSetup()) notSetup() else notSignedIn()) }
        val request = JSONObject().put(HiveKeys.KEY_player_id.value, player.playerId).put("did", player.did)
        showPage(UrlManager.AdultConfirm.adultConfirm, request, "adultconfirm") { answer ->
            val code = answer?.parameter?.get("code")
            listener?.onAuthV4AdultConfirm(when {
                answer == null -> userCanceled()
                code == "0" -> ResultAPI()
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFail,
                    "adult confirmation refused (code $code): ${answer.parameter["message"] ?: ""}")
            })
        }
    }

    /**
     * Asks the provision server for the game's maintenance notices and keeps them. With [isShow] the first notice
     * shows in a MaintenanceDialog, and the listener hears once the dialog has closed (its button's action then
     * runs: open the page, end the game, or, with exit events enabled, reset and tell the game); else it hears at once.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        if (!isSetup()) {
            val result = notSetup()
            toMain { listener?.onAuthV4Maintenance(result, arrayListOf()) }
            return
        }
        AuthV4Network.Provision.getMaintenance(did) { result, notices ->
            if (result.isSuccess) {
                maintenanceInfoList.clear()
                maintenanceInfoList.addAll(notices)
            }
            val report = { listener?.onAuthV4Maintenance(result, notices) ?: Unit }
            if (isShow && notices.isNotEmpty()) {
                showMaintenanceDialog(report) { activity, dismissed -> MaintenanceDialog(activity, notices[0], dismissed) }
            } else report()
        }
    }

    /**
     * Asks the sign-in server whether the player (or the device) is blocked; a blocked player's notices come back,
     * and with [isShow] the first shows as a BLACKLIST MaintenanceDialog before the listener hears.
     */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        if (!isSetup()) {
            val result = notSetup()
            toMain { listener?.onAuthV4Maintenance(result, arrayListOf()) }
            return
        }
        AuthV4Network.blacklist(did, currentPlayer) { result, notices ->
            val report = { listener?.onAuthV4Maintenance(result, ArrayList<AuthV4.AuthV4MaintenanceInfo>(notices)) ?: Unit }
            if (isShow && notices.isNotEmpty()) {
                showMaintenanceDialog(report) { activity, dismissed -> MaintenanceDialog(activity, notices[0], dismissed) }
            } else report()
        }
    }

    /** Shows the dialog [create] builds on the game's Activity; [done] runs once it has closed (or when there is no Activity). */
    private fun showMaintenanceDialog(done: () -> Unit, create: (Activity, MaintenanceDialog.OnDismissListener) -> MaintenanceDialog) {
        val activity = try {
            HiveActivity.recentActivity
        } catch (e: IllegalStateException) {
            LoggerImpl.w(TAG, "[AuthV4Impl] no Activity to show the maintenance dialog on")
            return done()
        }
        create(activity, object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) = done()
            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) = done()
        }).show()
    }

    /** Shows the signed-in player's devices over the game (DeviceManagementImpl); answers when the screens close. */
    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        val refused = when {
            !isSetup() -> notSetup()
            currentPlayer == null -> notSignedIn()
            else -> null
        }
        if (refused != null) return toMain { listener.onAuthV4ShowDeviceManagement(refused) }
        DeviceManagementImpl.show(HiveActivity.recentActivity, HiveLifecycle.account) { listener.onAuthV4ShowDeviceManagement(it) }
    }

    /** Opens the inquiry dialog of [type] over the game once AuthV4 is set up; its dismiss result goes to [answer]. */
    private fun showSocialDialog(type: AuthV4SocialDialog.DialogType, additionalInfo: String?, answer: (ResultAPI) -> Unit) {
        if (!isSetup()) return toMain { answer(notSetup()) }
        val dismissed = object : AuthV4SocialDialog.DismissListener {
            override fun onDismiss(result: ResultAPI) = answer(result)
        }
        toMain {
            val activity = HiveActivity.recentActivity
            val dialog = if (additionalInfo == null) AuthV4SocialDialog(activity, type, dismissed)
            else AuthV4SocialDialog(activity, type, additionalInfo, dismissed)
            dialog.show()
        }
    }

    /** Opens an AuthV4 web page over the game; [onFinish] gets the page's answer, or null when it was closed. */
    private fun showPage(url: String, request: JSONObject, answerHost: String?, onFinish: (Scheme?) -> Unit) = toMain {
        AuthV4WebDialog(HiveActivity.recentActivity, url, request, answerHost, onFinish).show()
    }

    private fun userCanceled() = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4UserCanceled, "User Cancel")

    private fun notSupported(api: String, answer: (ResultAPI) -> Unit) {
        val result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedAPI, "$api is not supported")
        LoggerImpl.w(TAG, "[AuthV4Impl] $result")
        toMain { answer(result) }
    }

    private fun finishSignIn(player: AuthV4.PlayerInfo, listener: AuthV4.AuthV4SignInListener?) {
        if (player.did.isBlank()) player.did = did
        currentPlayer = player
        storePlayer(player)
        isSignInInProgress = false
        HiveLifecycle.onSignIn(accountOf(player))
        LoggerImpl.i(TAG, "[AuthV4Impl] signed in: ${player.playerId}")
        listener?.onAuthV4SignIn(ResultAPI(), player)
    }

    /** Logs out, one after another, each provider that is logged in, then runs [done]. */
    private fun logoutProviders(done: () -> Unit) {
        val providers = AuthV4.ProviderType.values().mapNotNull { AuthV4ProviderAdapter.getInstance(it) }.filter { it.isLogIn }
        fun next(index: Int) {
            if (index >= providers.size) return done()
            providers[index].logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {
                    if (!result.isSuccess) LoggerImpl.w(TAG, "[AuthV4Impl] ${providers[index].idpType} logout: $result")
                    next(index + 1)
                }
            })
        }
        if (providers.isEmpty()) toMain(done) else next(0)
    }

    /** The DID stored by an earlier setup, else the one migrated from the v1 SDK (read before setup marks v4). */
    private fun storedDid(): String =
        Property.INSTANCE.getValue(AuthV4Keys.DID)?.takeIf { it.isNotBlank() }
            ?: Property.INSTANCE.getValue(AuthKeys.DID)?.takeIf { it.isNotBlank() } ?: ""

    private fun storedPlayer(): AuthV4.PlayerInfo? =
        AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO))?.takeIf { it.playerToken.isNotBlank() }

    private fun storePlayer(player: AuthV4.PlayerInfo) {
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO, player.serialize())
        Property.INSTANCE.writeProperties()
    }

    private fun removeStoredPlayer() {
        Property.INSTANCE.removeValue(AuthV4Keys.PLAYER_INFO)
        Property.INSTANCE.writeProperties()
    }

    private fun accountOf(player: AuthV4.PlayerInfo) = HiveLifecycle.HiveAccount().apply {
        vid = player.playerId.toString()
        did = player.did.ifBlank { this@AuthV4Impl.did }
        vidType = "v4"
        accessToken = player.playerToken
    }

    /** The hive_config entries of the IdPs the server offers. */
    private fun configProviders(providers: List<AuthV4.ProviderType>): JSONObject = JSONObject().apply {
        providers.filter { it != AuthV4.ProviderType.GUEST }.forEach { type ->
            val entry = ConfigurationImpl.getProviderFromHiveConfig(type.value)
            if (entry.length() > 0) put(type.value.lowercase(), entry)
        }
    }

    private fun notSetup() = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "AuthV4 is not set up: call setup first")

    private fun notSignedIn() = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4InvalidSession, "no player is signed in")

    private fun toMain(block: () -> Unit) {
        mainHandler.post(block)
    }
}
