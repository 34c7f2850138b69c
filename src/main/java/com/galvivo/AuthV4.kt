/*
 * Exposes the SDK's sign-in, account-conflict, profile, inquiry, terms, maintenance and
 * game-service calls as one singleton facade, along with the listener interfaces, enums and data
 * classes those calls use. Nearly every public method follows the same three steps. It logs the
 * call with a formatted argument string through LoggerImpl, forwards the arguments unchanged to
 * AuthV4Impl (or to AuthV4HelperImpl inside the nested Helper), and then logs the return. The
 * facade never invokes a listener itself; it only passes each one on, and it keeps no state beyond
 * its TAG strings. PlayerInfo extends ProfileInfo and holds a map of ProviderInfo keyed by
 * ProviderType, and it can be turned into a string and back through Android.serialize and
 * Android.deserialize.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4HelperImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import java.io.Serializable
import org.json.JSONObject

public object AuthV4 {
    /**
     * The simple class name is "AuthV4", which becomes the log tag for every top-level call.
     * Helper declares its own TAG, so its calls are logged under "Helper" instead.
     */
    val TAG: String = AuthV4::class.java.simpleName

    @Deprecated("4.10.1")
    val ageGateU13: Boolean
        get() {
            // Unlike the other getters, this one reads its flag from Configuration rather than
            // AuthV4Impl. Each read logs both the call and the returned value.
            LoggerImpl.apiCalledLog(TAG, "")
            val result = Configuration.getAgeGateU13()
            LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : $result")
            return result
        }

    /**
     * 자동 로그인 여부를 반환하는 API
     */
    val isAutoSignIn: Boolean
        get() {
            // Every access calls AuthV4Impl again rather than reading a stored field, so repeated
            // reads can differ if the underlying state changes.
            LoggerImpl.apiCalledLog(TAG, "")
            val result = AuthV4Impl.isAutoSignIn()
            LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : $result")
            return result
        }

    /**
     * AuthV4 player data를 반환하는 API
     */
    val playerInfo: PlayerInfo?
        get() {
            // Two log lines are written. The info line prints the whole PlayerInfo through its
            // toString, which masks playerToken. The return line shows only the playerId, or the
            // text "null" when AuthV4Impl returns no player.
            LoggerImpl.apiCalledLog(TAG, "")
            val data = AuthV4Impl.getPlayerInfo()
            LoggerImpl.iL(TAG, "PlayerInfo : $data")
            LoggerImpl.apiReturnLog(TAG, "getPlayerInfo : " + (data?.playerId ?: "null"))
            return data
        }

    /**
     * IdP 리스트를 반환하는 API
     */
    val idpList: List<ProviderType>
        get() {
            LoggerImpl.apiCalledLog(TAG, "")
            // Only the fact of the call is logged, not the list contents. The list comes straight
            // from AuthV4Impl and no copy is made here.
            val data = AuthV4Impl.getIdpList()
            LoggerImpl.apiReturnLog(TAG, "getIDPList")
            return data
        }

    /**
     * AuthV4 초기화를 위한 setup API
     *
     * @param listener 결과 리턴을 받을 리스너
     */
    fun setup(listener: AuthV4SetupListener?) {
        // Unlike the other calls, setup writes no apiCalledLog entry before forwarding, so only
        // the return is logged. The listener, which may be null, is handed over as is.
        AuthV4Impl.setup(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * AuthV4 로그인 API
     *
     * @param providerType 로그인 타입
     * @param listener     listener 결과 리턴을 받을 리스너
     */
    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?) {
        // Logs the enum's string value and the listener's toString, for example "ProviderType =
        // GOOGLE, listener = null" when no listener is passed, because %s prints a null argument
        // as "null".
        val args = String.format(
            "ProviderType = %s, listener = %s",
            providerType.value, listener
        )
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.signIn(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * AuthV4 로그아웃 API
     *
     * @param listener 결과 리턴을 받을 리스너
     */
    fun signOut(listener: AuthV4SignOutListener?) {
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.signOut(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 유저의 Provider Account를 Connect하는 API
     *
     * @param providerType 로그인 타입
     * @param listener     listener 결과 리턴을 받을 리스너
     */
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        // The message is built by string concatenation, so providerType prints through the enum's
        // default toString, which is its name. For every ProviderType constant that name equals
        // value. A null providerType prints as "null".
        val args = String.format("ProviderType = " + providerType + ", listener = " + listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.connect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 유저의 Provider Account를 Disconnect하는 API
     *
     * @param providerType 로그인 타입
     * @param listener     listener 결과 리턴을 받을 리스너
     */
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        val args = String.format("ProviderType = " + providerType + ", listener = " + listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.disconnect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 유저의 connectConflict를 해결하는 API
     *
     * @param selectedPlayerId 선택한 플레이어 아이디
     * @param listener     listener 결과 리턴을 받을 리스너
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        // The chosen player id is a Long, and %s prints it in decimal form. It is forwarded
        // together with the listener that receives the sign-in result.
        val args = String.format("PlayerInfo = %s, listener = %s", selectedPlayerId, listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.selectConflict(selectedPlayerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 유저의 connectConflict를 해결하는 API
     *
     * @param listener     listener 결과 리턴을 받을 리스너
     */
    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.resolveConflict(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * playerId로 기본 프로파일을 얻어오는 기능
     *
     * @param listener         listener 결과 리턴을 받을 리스너
     * @param playerIdList 플레이어 ID
     */
    fun getProfile(
        playerIdList: ArrayList<Long>?,
        listener: AuthV4GetProfileListener?
    ) {
        // Only the listener is logged. The id list, which may be null, goes to AuthV4Impl unlogged
        // and unchanged.
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.getProfile(playerIdList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 다이얼로그로 로그인 화면을 보여주는 기능
     *
     * @param listener 결과 리턴을 받을 리스너
     */
    fun showSignIn(listener: AuthV4SignInListener?) {
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.showSignIn(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 다이얼로그로 계정정보 선택창을 보여주는 기능
     *
     * @param currentPlayerData 현재 플레이어 데이터
     * @param conflictPlayerData 충돌하는 플레이어 데이터
     * @param listener 결과 리턴을 받을 리스너
     */
    fun showConflictSelection(
        currentPlayerData: Map<String, Any>?,
        conflictPlayerData: Map<String, Any>?,
        listener: AuthV4SignInListener?
    ) {
        // Neither player data map is logged. Both may be null and are forwarded exactly as given.
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 다이얼로그로 프로파일 창을 보여주는 기능
     *
     * @param playerId     인자로 넘어온 ID로 필요한 데이터를 조회해서 보여준다.
     * @param listener     결과 리턴을 받을 리스너
     */
    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?) {
        // Both the player id and the listener appear in the log line before the id is passed on.
        val args = String.format("playerId = %s, listener = %s", playerId, listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.showProfile(playerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 다이얼로그로 1:1 문의 창을 보여주는 기능
     *
     * @param listener     결과 리턴을 받을 리스너
     */
    fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.showInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 다이얼로그로 나의 문의 내역 조회하는 기능
     *
     * @param listener     결과 리턴을 받을 리스너
     */
    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?) {
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.showMyInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 다이얼로그로 1:1 문의 챗봇 창을 보여주는 기능
     *
     * @param additionalInfo 게임에서 전달할 추가 정보
     * @param listener     결과 리턴을 받을 리스너
     */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        // additionalInfo is forwarded to AuthV4Impl but left out of the log line, which records
        // only the listener.
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.showChatbotInquiry(additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 다이얼로그로 약관 화면을 보여주는 기능
     *
     * @param listener 결과 리턴을 받을 리스너
     */
    fun showTerms(listener: AuthV4ShowTermsListener?) {
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.showTerms(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 다이얼로그로 연령인증 화면을 보여주는 기능
     *
     * @param listener 결과 리턴을 받을 리스너
     */
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.showAdultConfirm(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 디바이스의 프로바이더 정보를 조회하는 기능
     *
     * @param providerType 로그인 타입
     * @param listener     listener 결과 리턴을 받을 리스너
     */
    fun checkProvider(
        providerType: ProviderType?,
        listener: AuthV4CheckProviderListener?
    ) {
        val args = String.format("ProviderType = " + providerType + ", listener = " + listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.checkProvider(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 서버 점검 상태를 체크하는 기능
     *
     * @param isShow 서버 점검창을 자동으로 띄울지 여부
     * @param listener     결과 리턴을 받을 리스너
     */
    fun checkMaintenance(
        isShow: Boolean,
        listener: AuthV4MaintenanceListener?
    ) {
        // %b prints the flag as "true" or "false". The same flag is then passed on to decide
        // whether a maintenance popup is shown automatically.
        val args = String.format("isShow = %b, listener = %s", isShow, listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Permission 관련 데이터를 가져오는 기능
     *
     * @param listener 결과 리턴을 받을 리스너
     */
    @Deprecated("kotlin version")
    fun requestPermissionViewData(
        listener: Permission.PermissionViewDataListener
    ) {
        // Unlike most methods here, the listener is a non-null
        // Permission.PermissionViewDataListener, so a listener must always be supplied.
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 블랙리스트 상태를 체크하는 기능
     *
     * @param isShow 서버 점검창을 자동으로 띄울지 여부
     * @param listener     결과 리턴을 받을 리스너
     */
    fun checkBlacklist(
        isShow: Boolean,
        listener: AuthV4MaintenanceListener?
    ) {
        // Logged the same way as checkMaintenance and takes the same AuthV4MaintenanceListener.
        // Blacklist results therefore come back through onAuthV4Maintenance as an ArrayList of
        // AuthV4MaintenanceInfo.
        val args = String.format("isShow = %b, listener = %s", isShow, listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.checkBlacklist(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 프로바이더 정보가 변경되었을 때 콜백을 받는 기능
     *
     * @param listener 결과 리턴을 받을 리스너
     */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        // Shares AuthV4CheckProviderListener with checkProvider, so both report through
        // onDeviceProviderInfo. The registration itself is left to AuthV4Impl.
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.setProviderChangedListener(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Logs empty argument strings on both sides and leaves all of the work to AuthV4Impl.reset.
     */
    fun reset() {
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.reset()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The permission list is forwarded without being logged, and it cannot be null.
     */
    fun setFacebookPermission(permission: List<String>) {
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.setFacebookPermission(permission)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getProviderFriendsList(
        providerType: ProviderType,
        listener: AuthV4ProviderFriendsListener?
    ) {
        // providerType is forwarded but only the listener is written to the log.
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.getProviderFriendsList(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showDeviceManagement(
        listener: AuthV4ShowDeviceManagementListener
    ) {
        // The listener here is non-null, unlike most top-level methods, so callers must always
        // pass one.
        val args = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, args)
        AuthV4Impl.showDeviceManagement(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Mirrors the facade pattern but forwards to AuthV4HelperImpl. All of its callbacks share one
     * shape, AuthV4HelperListener, which receives a result plus an optional PlayerInfo.
     */
    object Helper {
        val TAG: String = Helper::class.java.simpleName

        /**
         * Accepts a nullable listener, whereas signOut, connect, disconnect and the other Helper
         * screens require a non-null one.
         */
        fun signIn(listener: AuthV4HelperListener?) {
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.signIn(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun signOut(listener: AuthV4HelperListener) {
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.signOut(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
            // Only the listener is logged; the provider type is passed on without appearing in the
            // log.
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.connect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.disconnect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showLeaderboard(listener: AuthV4HelperListener) {
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.showLeaderboard(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * This overload passes null as the listener to AuthV4HelperImpl, so no callback object is
         * available for the submission. The log line carries only the leaderboard id, not the
         * score.
         */
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Same as the overload above, but the non-null listener is forwarded. The score is still
         * left out of the log.
         */
        fun leaderboardsSubmitScore(
            leaderboardId: String,
            score: Long,
            listener: AuthV4HelperListener
        ) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showAchievements(listener: AuthV4HelperListener) {
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.showAchievements(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Passes a null listener, like the short leaderboardsSubmitScore overload. Only the
         * achievement id is logged.
         */
        fun achievementsReveal(achievementId: String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsReveal(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * The listener may still be null here. Passing null behaves the same as calling the
         * one-argument overload.
         */
        fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsReveal(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Passes a null listener and logs only the achievement id.
         */
        fun achievementsUnlock(achievementId: String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsUnlock(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsUnlock(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
            // Logs the id and the amount joined by a comma, so incrementing "ach_1" by 5 logs
            // "ach_1, 5". The listener is null.
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            AuthV4HelperImpl.achievementsIncrement(incrementalAchievementId, value, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsIncrement(
            incrementalAchievementId: String,
            value: Int,
            listener: AuthV4HelperListener?
        ) {
            // Same log format as the overload above, with the caller's nullable listener
            // forwarded.
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            AuthV4HelperImpl.achievementsIncrement(incrementalAchievementId, value, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showConflict(listener: AuthV4HelperListener) {
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.showConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Takes a ConflictSingleViewInfo built by the caller, while the one-argument overload
         * leaves the conflict data to AuthV4HelperImpl.
         */
        fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.showConflict(conflictData, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun switchAccount(listener: AuthV4HelperListener) {
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.switchAccount(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun resolveConflict(listener: AuthV4HelperListener) {
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.resolveConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Only the listener is logged, although providerType is also forwarded.
         */
        fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
            val args = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, args)
            AuthV4HelperImpl.syncAccount(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Returns an ArrayList, whereas the top-level idpList is typed as List. Like that getter,
         * it logs the call but not the contents.
         */
        val idpList: ArrayList<ProviderType>
            get() {
                LoggerImpl.apiCalledLog(TAG, "")
                val data: ArrayList<ProviderType> = AuthV4HelperImpl.getIdpList()
                LoggerImpl.apiReturnLog(TAG, "getIDPList")
                return data
            }

        /**
         * One callback serves every Helper operation. Both arguments are nullable, so handlers
         * must check them before use.
         */
        interface AuthV4HelperListener {
            fun onAuthV4Helper(result: ResultAPI?, playerInfo: PlayerInfo?)
        }

        /**
         * Describes one player in a conflict. playerId is fixed at construction. Game values
         * accumulate in gameData, and playerData becomes the outer map only once getPlayerData
         * nests gameData under "game_data".
         */
        class ConflictSingleViewInfo(val playerId: Long) {
            /**
             * Starts empty, and in this class it only ever gains the "game_data" entry.
             */
            private var playerData: MutableMap<String, Any> = mutableMapOf<String, Any>()
            private var gameData: MutableMap<String, Any> = mutableMapOf<String, Any>()

            /**
             * Doubles and ints are stored in their string form, so setValue("gold", 2.0) stores
             * "2.0" and setValue("level", 7) stores "7". Setting a key that already exists
             * overwrites the earlier value.
             */
            fun setValue(key: String, value: Double) {
                setValue(key, value.toString())
            }

            fun setValue(key: String, value: String) {
                gameData[key] = value
            }

            fun setValue(key: String, value: Int) {
                setValue(key, value.toString())
            }

            /**
             * Replaces the map by reference, without copying. Later setValue calls write into the
             * caller's map, and values set earlier on the old map are no longer held by this
             * object.
             */
            fun setGameData(gameData: MutableMap<String, Any>) {
                this.gameData = gameData
            }

            /**
             * Puts gameData under "game_data" again on each call, so the entry reflects whichever
             * map is current at that moment. It returns the internal map itself, so changes the
             * caller makes are visible to ToJSONObject.
             */
            fun getPlayerData(): MutableMap<String, Any> {
                playerData["game_data"] = gameData
                return playerData
            }

            /**
             * Produces {"playerId": id, "conflictSingleViewInfo": {...}}, where the inner object
             * copies playerData. playerData gets "game_data" only inside getPlayerData, so calling
             * this first yields an empty inner object. An exception stops the loop, and the object
             * built so far is still returned.
             */
            fun ToJSONObject(): JSONObject {
                val json = JSONObject()
                try {
                    json.put("playerId", playerId)
                    val conflictSingleViewInfoObject = JSONObject()
                    for (key in playerData.keys) {
                        // JSONObject.wrap turns the nested game_data map into a JSONObject, so its
                        // string values end up as JSON strings inside it.
                        conflictSingleViewInfoObject.put(key, JSONObject.wrap(playerData.get(key)))
                    }
                    json.put("conflictSingleViewInfo", conflictSingleViewInfoObject)
                } catch (ignore: java.lang.Exception) {
                }
                return json
            }
        }

    }

    /**
     * AuthV4.setup을 위한 리스너
     */
    interface AuthV4SetupListener {
        /**
         * The setup result arrives together with the auto sign-in flag, a nullable did string and
         * a non-null list of provider types.
         */
        fun onAuthV4Setup(
            result: ResultAPI?,
            isAutoSignIn: Boolean,
            did: String?,
            providerTypeList: ArrayList<ProviderType>
        )
    }

    /**
     * AuthV4.signIn을 위한 리스너
     */
    interface AuthV4SignInListener {
        fun onAuthV4SignIn(result: ResultAPI?, playerInfo: PlayerInfo?)
    }

    /**
     * AuthV4.signOut을 수행 후 호출되는 콜백
     */
    interface AuthV4SignOutListener {
        fun onAuthV4SignOut(result: ResultAPI?)
    }

    /**
     * AuthV4.connect를 위한 리스너
     */
    interface AuthV4ConnectListener {
        fun onAuthV4Connect(result: ResultAPI?, conflictPlayer: PlayerInfo?)
    }

    /**
     * AuthV4.disconnect를 위한 리스너
     */
    interface AuthV4DisconnectListener {
        fun onAuthV4Disconnect(result: ResultAPI?)
    }

    /**
     * AuthV4.resolveConflict를 위한 리스너
     */
    interface AuthV4ResolveConflictListener {
        fun onAuthV4ResolveConflict(result: ResultAPI?)
    }

    /**
     * AuthV4.getProfile 인터페이스
     */
    interface AuthV4GetProfileListener {
        /**
         * Unlike most callbacks in this object, result is non-null here. The same holds for
         * AuthV4CheckProviderListener, AuthV4MaintenanceListener and
         * AuthV4ProviderFriendsListener.
         */
        fun onAuthV4GetProfile(
            result: ResultAPI,
            profileInfoList: ArrayList<ProfileInfo>
        )
    }

    /**
     * AuthV4.showProfile 인터페이스
     */
    interface AuthV4ShowProfileListener {
        fun onAuthV4ShowProfile(result: ResultAPI?)
    }

    /**
     * AuthV4.showInquiry 인터페이스
     */
    interface AuthV4ShowInquiryListener {
        fun onAuthV4ShowInquiry(result: ResultAPI?)
    }

    /**
     * AuthV4.showMyInquiry 인터페이스
     */
    interface AuthV4ShowMyInquiryListener {
        fun onAuthV4ShowMyInquiry(result: ResultAPI?)
    }

    /**
     * AuthV4.showChatbotInquiry 인터페이스
     */
    interface AuthV4ShowChatbotInquiryListener {
        fun onAuthV4ShowChatbotInquiry(result: ResultAPI?)
    }

    /**
     * AuthV4.showTerms 인터페이스
     */
    interface AuthV4ShowTermsListener {
        fun onAuthV4ShowTerms(result: ResultAPI?)
    }

    /**
     * AuthV4.showAdultConfirm 인터페이스
     */
    interface AuthV4AdultConfirmListener {
        fun onAuthV4AdultConfirm(result: ResultAPI?)
    }

    /**
     * AuthV4.checkProvider 인터페이스
     */
    interface AuthV4CheckProviderListener {
        /**
         * result is non-null, but providerInfo may be null, so handlers must check it.
         */
        fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?)
    }

    /**
     * AuthV4.checkMaintenance 인터페이스
     */
    interface AuthV4MaintenanceListener {
        /**
         * maintenanceInfo is a non-null list. Both checkMaintenance and checkBlacklist report
         * through this one method.
         */
        fun onAuthV4Maintenance(
            result: ResultAPI,
            maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>
        )
    }

    interface AuthV4ProviderFriendsListener {
        fun onGetProviderFriendsList(
            result: ResultAPI,
            providerType: ProviderType,
            providerUserIdList: MutableMap<String, Long>
        )
    }

    /**
     * AuthV4.showDeviceManagement 인터페이스
     */
    interface AuthV4ShowDeviceManagementListener {
        fun onAuthV4ShowDeviceManagement(result: ResultAPI?)
    }

    /**
     * Each constant carries a string value identical to its name. Serializable lets the enum
     * travel inside Serializable objects such as PlayerInfo, whose provider map uses it as its
     * key.
     */
    enum class ProviderType(
            val value: String):
            Serializable {
        GUEST(
                "GUEST"
        ),
        HIVE(
                "HIVE"
        ),
        FACEBOOK(
                "FACEBOOK"
        ),
        GOOGLE(
                "GOOGLE"
        ),
        QQ(
                "QQ"
        ),
        WEIBO(
                "WEIBO"
        ),
        VK(
                "VK"
        ),
        WECHAT(
                "WECHAT"
        ),
        APPLE(
                "APPLE"
        ),
        SIGNIN_APPLE(
                "SIGNIN_APPLE"
        ),
        LINE(
                "LINE"
        ),
        TWITTER(
                "TWITTER"
        ),
        WEVERSE(
                "WEVERSE"
        ),
        AUTO(
                "AUTO"
        );

        companion object {
            /**
             * Filled once, in the companion's init block, with one entry per constant. Because
             * values are unique, there are as many entries as constants.
             */
            private val map = HashMap<String, ProviderType>()

            init {
                for (item in ProviderType.values()) {
                    map[item.value] = item
                }
            }

            /**
             * Exact, case-sensitive lookup on value. "GOOGLE" returns GOOGLE, while "google" or
             * any unknown name returns null.
             */
            fun getProviderType(key: String): ProviderType? {
                return map.get(key)
            }
        }
    }

    enum class AuthV4MaintenanceActionType(val value: Int){
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        /**
         * Returns the integer code as text, so OPEN_URL gives "1" and UNDEFINED gives "-1".
         */
        fun getStringValue(): String {
            return value.toString()
        }

        companion object {

            /**
             * Only codes 0 through 3 map to constants. Every other number, including -1, returns
             * null rather than UNDEFINED, so callers must handle null.
             */
            fun findValue(value: Int): AuthV4MaintenanceActionType? {
                return when (value) {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else -> null
                }
            }

        }
    }

    /**
     * The primary constructor takes the eight fields every maintenance notice has. customerButton,
     * customerLink and exButtons are optional extras that default to "", "" and null.
     */
    open class AuthV4MaintenanceInfo(
            var title: String,
            var message: String,
            var button: String,
            var action: AuthV4MaintenanceActionType,
            var url: String,
            var remainingTime: Int,
            var startDate: String,
            var endDate: String
    ):DataModel() {
        var customerButton: String = ""
        var customerLink: String = ""
        var exButtons: List<AuthV4MaintenanceExtraButton>? = null

        /**
         * Fills the customer button and link and leaves exButtons null.
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthV4MaintenanceActionType,
            url: String,
            remainingTime: Int,
            startDate: String,
            endDate: String,
            customerButton: String,
            customerLink: String
        ) : this(title, message, button, action, url, remainingTime, startDate, endDate) {
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        /**
         * Fills exButtons and leaves the customer button and link empty. No constructor sets both
         * kinds of extras at once.
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthV4MaintenanceActionType,
            url: String,
            remainingTime: Int,
            startDate: String,
            endDate: String,
            exButtons: List<AuthV4MaintenanceExtraButton>
        ) : this(title, message, button, action, url, remainingTime, startDate, endDate) {
            this.exButtons = exButtons
        }

        /**
         * The output lists every field except exButtons, so extra buttons never appear in this
         * text.
         */
        override fun toString(): String {
            return "AuthV4MaintenanceInfo: \n" +
                    "    title: " + title + "\n" +
                    "    message: " + message + "\n" +
                    "    button: " + button + "\n" +
                    "    action: " + action + "\n" +
                    "    url: " + url + "\n" +
                    "    remainingTime: " + remainingTime + "\n" +
                    "    startDate: " + startDate + "\n" +
                    "    endDate: " + endDate + "\n" +
                    "    customerButton: " + customerButton + "\n" +
                    "    customerLink: " + customerLink + "\n\n"
        }
    }

    /**
     * One extra button: its action type, its url and its button text, all mutable.
     */
    class AuthV4MaintenanceExtraButton(var action: AuthV4MaintenanceActionType, var url: String, var button: String)

    /**
     * ProfileInfo 클래스 구조
     */
    open class ProfileInfo: DataModel, Serializable {
        companion object {
            private const val serialVersionUID: Long = 4839752348329L
        }

        /**
         * Defaults are 0 and empty strings when the no-argument constructor is used.
         */
        var playerId: Long = 0
        var playerName: String = ""
        var playerImageUrl: String = ""

        constructor() : super()
        constructor(playerId: Long, playerName: String, playerImageUrl: String) {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
        }

        override fun toString(): String {
            return javaClass.getSimpleName() + " =\n" +
                    "    playerId: " + playerId + "\n" +
                    "    playerName: " + playerName + "\n" +
                    "    playerImageUrl: " + playerImageUrl + "\n\n"
        }
    }

    /**
     * PlayerInfo 클래스 구조
     */
    class PlayerInfo : ProfileInfo, Serializable {
        companion object {
            private const val serialVersionUID: Long = 3738492374234L

            /**
             * Returns null for null, empty or blank input, for any exception thrown by
             * Android.deserialize, and when the decoded object is not a PlayerInfo. A failed
             * decode therefore never throws to the caller.
             */
            fun deserialize(hexString: String?): PlayerInfo?{
                if(hexString.isNullOrBlank()) return null

                return try{
                    val decoded = Android.deserialize(hexString)
                    if(decoded is PlayerInfo) decoded else null
                } catch (e: Exception){
                    null
                }
            }
        }

        /**
         * playerToken and did start empty. providerInfoData starts as a new, empty HashMap for
         * each instance.
         */
        var playerToken: String = ""
        var did: String = ""
        var providerInfoData = HashMap<ProviderType, ProviderInfo>()

        constructor() : super()

        /**
         * Sets the three inherited ProfileInfo fields directly, then the PlayerInfo fields. The
         * given providerInfoData map is stored by reference, not copied.
         */
        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String,
                    did: String, providerInfoData: HashMap<ProviderType, ProviderInfo>) {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
        }

        /**
         * Hands this object to Android.serialize and returns its string. deserialize accepts such
         * a string and yields a PlayerInfo only if Android.deserialize produces one.
         */
        fun serialize():String{
            return Android.serialize(this)
        }

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append(javaClass.getSimpleName())
                    .append(" =\n")
                    .append("    playerId : ")
                    .append(playerId)
                    .append("\n")
                    .append("    playerName : ")
                    .append(playerName)
                    .append("\n")
                    .append("    playerImageUrl : ")
                    .append(playerImageUrl)
                    .append("\n")
                    .append("    playerToken : ")
                    // the token is masked so it never ends up in logs
                    .append(if (playerToken.isEmpty()) "" else "****")
                    .append("\n")
                    .append("    did : ")
                    .append(did)
                    .append("\n")
                    .append("    providerInfoData : ")
                    .append("\n\n")
            // Each entry prints as four spaces, the ProviderType name and " : ", followed by
            // ProviderInfo.toString. That text starts with a newline, so its fields land on
            // further-indented lines of their own. HashMap iteration order is not fixed, so entry
            // order can vary.
            for (key in providerInfoData.keys) {
                sb.append("    ").append(key).append(" : ").append(providerInfoData[key])
                        .append("\n")
            }
            return sb.toString()
        }
    }

    /**
     * ProviderInfo 클래스 구조
     */
    class ProviderInfo : DataModel, Serializable {
        companion object {
            @JvmStatic
            private val serialVersionUID: Long = 9834592837492L
        }

        /**
         * providerType is required by every constructor. providerUserId is "" in the one-argument
         * form, and providerAppId stays null unless the three-argument form is used.
         */
        var providerType: ProviderType
        var providerUserId: String
        var providerAppId: String? = null

        constructor(providerType: ProviderType) {
            this.providerType = providerType
            providerUserId = ""
        }

        constructor(providerType: ProviderType, providerUserId: String) {
            this.providerType = providerType
            this.providerUserId = providerUserId
        }

        constructor(providerType: ProviderType, providerUserId: String, providerAppId: String?) {
            this.providerType = providerType
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        /**
         * An unset providerAppId prints as "null" because the string concatenation renders null
         * that way.
         */
        override fun toString(): String {
            return "\n" +
                    "      providerType: " + providerType + "\n" +
                    "      providerUserId: " + providerUserId + "\n" +
                    "      providerAppId: " + providerAppId + "\n"
        }
    }

}
