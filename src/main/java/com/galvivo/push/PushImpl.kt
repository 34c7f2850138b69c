/*
 * Manages push notifications for the SDK: one shared object holds the remote push providers,
 * forwards activity lifecycle and login events to each of them, and keeps user consent and
 * foreground settings as string values in Property. Changing consent writes the notice and night
 * keys, saves them, and then asks every provider to register its token with the new setting.
 * Reading consent parses those keys back, and a missing key counts as false. Most public calls
 * first reject age-gated under-13 devices and then an SDK that is neither initialized through
 * AuthImpl nor set up through AuthV4Impl, and report either case through the listener. Local push
 * registration and removal run on a background coroutine scope and hand the work to
 * LocalMessaging.
 */
package com.galvivo.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.Push.LocalPush
import com.galvivo.Push.LocalPushListener
import com.galvivo.Push.PushSetting
import com.galvivo.Push.PushSettingListener
import com.galvivo.Push.RemotePush
import com.galvivo.Push.RemotePushListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.adm.ADM
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.push.local.LocalMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.ArrayList

/**
 * Singleton whose init block runs on first access and reads Configuration.context, so that context
 * must already be set before any member here is touched.
 */
object PushImpl {
    private val TAG = Push.TAG

    /**
     * Chooses which stored registration id getRegisteredId reads and tags each provider created in
     * init.
     */
    enum class RemotePushType {
        FCM,
        ADM
    }

    /**
     * Chooses which stored consent key getRemotePush(infoType) parses.
     */
    enum class RemotePushInfoType {
        Notice,
        Night
    }

    interface PushCallback {
        fun onReceivedGCMPush(pushID: Int, remainPushCallback: Int)
        fun onReceivedLocalPush(pushID: Int, remainPushCallback: Int)
    }

    /**
     * Filled once in init, with FCM first when available and ADM always last; every fan-out method
     * walks it in that order.
     */
    var remotePushList = arrayListOf<BaseRemotePush>()
    /**
     * Null until setC2SPushCallback stores a callback.
     */
    var c2sPushCallback: PushCallback? = null

    /**
     * Null until initialize finishes its migration or setSenderIDs is called.
     */
    var senderIDsList: Array<out String>? = null

    /**
     * A SupervisorJob keeps one failed local push job from cancelling the scope, so later launches
     * still run.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * Dispatchers.Default moves local push work off the caller's thread, so listeners passed to
     * registerLocalPush are invoked on a background thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + supervisorJob)

    /**
     * Order of insertion sets the order in which providers receive lifecycle events and token
     * registrations.
     */
    init {
        // for android
        val push: BaseRemotePush? = BaseRemotePush.getInstance(RemotePushType.FCM)
        // getInstance may return null, in which case only the ADM provider is kept.
        push?.let {
            remotePushList.add(it)
        }

        // for amazon
        remotePushList.add(ADM(Configuration.context.applicationContext, RemotePushType.ADM))
    }

    /**
     * Returns an empty string instead of null when no id has been stored for that provider,
     * because the elvis covers a null from getValue.
     */
    internal fun getRegisteredId(remotePushType: RemotePushType): String {
        return when (remotePushType) {
            RemotePushType.ADM -> {
                Property.INSTANCE.getValue(PushKeys.REGID_AMAZON, "") ?: ""
            }
            RemotePushType.FCM -> {
                Property.INSTANCE.getValue(PushKeys.REGID_FCM, "") ?: ""
            }
        }
    }

    /**
     * The calling method's name is captured before migration, because the migration callback may
     * run later, after a network reply.
     */
    fun initialize(userSenderIDs: Array<out String>?, cachedAccount: HiveLifecycle.HiveAccount?) {
        LoggerImpl.iL(TAG, "[PushImpl::initialize] cachedAccount : $cachedAccount")
        val callMethodName = LoggerImpl.getCallMethodName(2)
        migration(cachedAccount) {
            // Sender IDs are assigned only once migration completes, so until then senderIDsList
            // keeps whatever value it had before.
            senderIDsList = userSenderIDs
            for (push in remotePushList) {
                // Only providers that report a token still needs sending re-register; the null
                // setting means no new consent values are passed.
                if (push.isRequireSendToken()) {
                    push.registerToken(null, "initialize")
                }
            }
            LoggerImpl.apiCallbackLog(TAG, callMethodName, ResultAPI().toString())
        }
    }

    /**
     * Replaces the sender IDs without triggering any token registration.
     */
    fun setSenderIDs(userSenderIDs: Array<out String>?) {
        LoggerImpl.i(TAG, "[setSenderIDs]")
        senderIDsList = userSenderIDs
    }

    /**
     * Login and logout are forwarded to every provider in list order.
     */
    fun onLogin() {
        for (push in remotePushList) {
            push.onLogin()
        }
    }

    fun onLogout() {
        for (push in remotePushList) {
            push.onLogout()
        }
    }

    /**
     * The lifecycle methods below forward the activity events to each provider in list order.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        for (push in remotePushList) {
            push.onCreate(activity, savedInstanceState)
        }
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        for (push in remotePushList) {
            push.onNewIntent(activity, intent)
        }
    }

    fun onStart(activity: Activity) {
        for (push in remotePushList) {
            push.onStart(activity)
        }
    }

    /**
     * Each time an activity resumes, all of the app's shown notifications are cancelled and the
     * badge is cleared before providers are told.
     */
    fun onResume(activity: Activity) {
        val mNotificationManager = activity
            .getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        mNotificationManager?.cancelAll()

        PushConfig.clearBadge(activity)

        for (push in remotePushList) {
            push.onResume(activity)
        }
    }

    fun onPause(activity: Activity) {
        for (push in remotePushList) {
            push.onPause(activity)
        }
    }

    fun onStop(activity: Activity) {
        for (push in remotePushList) {
            push.onStop(activity)
        }
    }

    /**
     * The activity is not passed on; providers get a bare onDestroy.
     */
    fun onDestroy(activity: Activity) {
        for (push in remotePushList) {
            push.onDestroy()
        }
    }

    /**
     * onAgreement (Push)
     * @param showed 수신동의 팝업창 Show/No Show 상태
     * @param remotePush 사용자 푸시동의상태
     */
    fun onAgreement(showed: Boolean, remotePush: RemotePush?) {
        // With showed true the given consent always applies. With showed false it applies only if
        // no consent has ever been stored. For example, a stored "false" notice value is left
        // unchanged.
        LoggerImpl.i(TAG, "[onAgreement] showed : $showed, remotePush : $remotePush")
        if (remotePush == null) {
            return
        }

        if (showed) {
            innerSetRemotePush(remotePush, "agreement")
        } else {
            // The sentinel default tells a missing key apart from a stored "false", which
            // toBoolean-style reads would treat the same way.
            val agreement = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "notFoundKey")
            if (agreement == "notFoundKey") {
                innerSetRemotePush(remotePush, "agreement")
            }
        }
    }

    /**
     * getRemotePush (Push)
     * @param listener 푸시 동의상태를 리턴하기 위한 콜백 객체
     */
    fun getRemotePush(listener: RemotePushListener?) {
        // Captured on the caller's stack so every callback log below names the public caller.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        // Check Age Gate Rule
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            // The age gate is checked before initialization, so an under-13 device gets
            // PushAgeGateUnder13 even if the SDK is not set up.
            LoggerImpl.i(TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.")

            // for agegate for under 13
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushAgeGateUnder13,
                "[getRemotePush] Push can't use because of age gate under 13 rule."
            )
            LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
            listener?.onPushToken(result, null)

            return
        }

        // Check Initialize
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            // Either initialization path is enough. Both failure paths call the listener
            // synchronously on the calling thread.
            LoggerImpl.i(TAG, "[getRemotePush] Need to initialize or setup the SDK first.")
            
            // need to init
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushNotInitialized, ""
            )
            LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
            listener?.onPushToken(result, null)

            return
        }

        // String.toBoolean yields true only for "true" (ignoring case), so a missing or malformed
        // value reads as not agreed.
        val isAgreeNotice =
            Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
        val isAgreeNight =
            Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
        val remotePush = RemotePush(
            isAgreeNotice,
            isAgreeNight
        )

        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())

        // The success callback is posted to the main looper, so it arrives after this method
        // returns and after the token registration loop below has been started.
        Handler(Looper.getMainLooper()).post {
            listener?.onPushToken(ResultAPI(), remotePush)
        }

        // Reading consent also re-sends tokens for providers that still need it, with the
        // logMessage "getPush".
        for (push in remotePushList) {
            if (push.isRequireSendToken()) {
                push.registerToken(null, "getPush")
            }
        }
    }

    /**
     * getRemotePush (Push)
     * @param infoType 푸시수신동의 정보 타입 (Notice : 일반푸시 수신동의, Night : 야간푸시 수신동의)
     * @return 해당 infoType 동의상태 (true/false)
     */
    fun getRemotePush(infoType: RemotePushInfoType): Boolean {
        // Check Age Gate Rule
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.")
            // Returns false both when gated and when not initialized, so callers cannot tell these
            // cases apart from a user who has not agreed.
            return false
        }

        // Check Initialize
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            LoggerImpl.i(TAG, "[getRemotePush] Need to initialize or setup the SDK first.")
            
            // need to init
            return false
        }

        // Token registration happens before the value is read. It does not change the consent
        // keys.
        for (push in remotePushList) {
            if (push.isRequireSendToken()) {
                push.registerToken(null, "getPush")
            }
        }

        // Missing keys default to "false", so an unset consent returns false.
        return when (infoType) {
            RemotePushInfoType.Notice -> {
                Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()

            }
            RemotePushInfoType.Night -> {
                Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
            }
        }
    }

    /**
     * setRemotePush (Push)
     * @param remotePush 사용자 푸시동의상태
     * @param listener 설정 결과 리턴하기 위한 콜백 객체
     */
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener?) {
        // Unlike getRemotePush, the gate failures here call the listener only when it is non-null
        // and log only in that case.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        // Check Age Gate Rule
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(TAG, "[setRemotePush] Push can't use because of age gate under 13 rule.")

            if (listener != null) {
                // for agegate for under 13
                val result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PushAgeGateUnder13,
                    "[setRemotePush] Push can't use because of age gate under 13 rule."
                )
                LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
                listener.onPushToken(result, null)
            }
            return
        }

        // Check Initialize
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            LoggerImpl.i(TAG, "[setRemotePush] Need to initialize or setup the SDK first.")

            if (listener != null) {
                // need to init
                val result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PushNotInitialized, ""
                )
                LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
                listener.onPushToken(result, null)
            }
            return
        }

        // A null setting is reported as INVALID_PARAM, and the listener receives the same null
        // back.
        if (remotePush == null) {
            LoggerImpl.i(TAG, "[setRemotePush] No pushToken")

            // Result Error (No Param)
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.PushInvalidParamRemotePush,
                "Invalid Param (RemotePush)"
            )

            if (listener != null) {
                LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
                listener.onPushToken(result, remotePush)
            }
            return
        }

        // The consent is saved and providers are asked to register before the listener hears
        // success. The listener gets the caller's object rather than a re-read copy.
        innerSetRemotePush(remotePush, "setPush")

        listener?.onPushToken(ResultAPI(), remotePush)
    }

    /**
     * innerSetRemotePush (Push)
     * @param remotePushSetting 사용자 푸시동의상태
     * @param logMessage 처리 로그 메세지
     */
    private fun innerSetRemotePush(remotePushSetting: RemotePush?, logMessage: String) {
        // Check Param
        if (remotePushSetting == null) {
            // Callers pass only non-null values, so this guard is a no-op along the paths shown.
            return
        }

        // Stored as the literal strings "true" and "false", which the consent getters parse back.
        Property.INSTANCE.setValue(
            PushKeys.IS_AGREE_NOTICE,
            if (remotePushSetting.isAgreeNotice) "true" else "false"
        )
        Property.INSTANCE.setValue(
            PushKeys.IS_AGREE_NIGHT,
            if (remotePushSetting.isAgreeNight) "true" else "false"
        )
        // Both keys are saved together in one write. The settings setters further below only call
        // setValue.
        Property.INSTANCE.writeProperties()

        // Unlike the read paths, every provider registers here, whatever isRequireSendToken
        // reports, and each receives the new consent.
        for (push in remotePushList) {
            push.registerToken(remotePushSetting, logMessage)
        }
    }

    /**
     * getForegroundPush (Push)
     * @param listener 푸시동의 설정값을 리턴하기 위한 콜백 객체
     */
    fun getForegroundPush(listener: PushSettingListener?) {
        // Both gate failures return a null PushSetting. Only the age-gate path logs a callback.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        // Check Age Gate Rule
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(
                TAG,
                "[getForegroundPush] Push can't use because of age gate under 13 rule."
            )

            // for agegate for under 13
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushAgeGateUnder13,
                "[getForegroundPush] Push can't use because of age gate under 13 rule."
            )
            LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
            listener?.onPushSetting(result, null)

            return
        }

        // Check Initialize
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            if (listener != null) {
                // need to init
                val result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PushNotInitialized, ""
                )
                listener.onPushSetting(result, null)
            }
            return
        }

        // Defaults are "true", so both foreground options read as enabled until something stores
        // otherwise.
        val isRemote = Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true").toBoolean()
        val isLocal = Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true").toBoolean()

        val setting = PushSetting(isRemote, isLocal)

        listener?.onPushSetting(ResultAPI(), setting)
    }

    /**
     * setForegroundPush (Push)
     * @param pushSetting 푸시동의 설정값
     * @param listener 동의 설정결과 리턴하기 위한 콜백 객체
     */
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener?) {
        // The listener is optional, but pushSetting must be non-null by type.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        // Check Age Gate Rule
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(
                TAG,
                "[setForegroundPush] Push can't use because of age gate under 13 rule."
            )

            // for agegate for under 13
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushAgeGateUnder13,
                "[setForegroundPush] Push can't use because of age gate under 13 rule."
            )
            LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
            listener?.onPushSetting(result, null)

            return
        }

        // Check Initialize
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            if (listener != null) {
                // need to init
                val result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PushNotInitialized, ""
                )
                listener.onPushSetting(result, null)
            }
            return
        }

        // Booleans are written with toString, giving "true" or "false", which is the form
        // getForegroundPush and the Int getters expect.
        Property.INSTANCE.setValue(
            PushKeys.IS_REMOTE_ENABLED_ON_RUNNING,
            pushSetting.isRemotePushEnabledWhileRunning.toString()
        )
        Property.INSTANCE.setValue(
            PushKeys.IS_LOCAL_ENABLED_ON_RUNNING,
            pushSetting.isLocalPushEnabledWhileRunning.toString()
        )
        Property.INSTANCE.writeProperties()

        // Answers by reading the values back through getForegroundPush, which repeats both gates
        // and delivers the saved setting on the calling thread.
        getForegroundPush(listener)
    }

    /**
     * registerLocalpush (Push)
     * @param localPush 등록할 Local Push Data
     * @param listener localPush 등록 결과를 리턴하는 콜백 객체
     */
    fun registerLocalPush(localPush: LocalPush?, listener: LocalPushListener?) {

        // The whole body runs in the background scope, so this returns at once and every listener
        // call happens later on a Default dispatcher thread.
        scope.launch {
            val callMethodName = LoggerImpl.getCallMethodName(2)

            // Check Age Gate Rule
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(
                    TAG,
                    "[registerLocalPush] Push can't use because of age gate under 13 rule."
                )

                // for agegate for under 13
                val result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PushAgeGateUnder13,
                    "[registerLocalPush] Push can't use because of age gate under 13 rule."
                )
                LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
                listener?.onRegisterLocalPush(result, null)

                return@launch
            }

            // Check Initialize
            if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
                // need to init
                val result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PushNotInitialized, ""
                )
                // This failure path calls the listener without a callback log, unlike the other
                // results in this method.
                listener?.onRegisterLocalPush(result, null)

                return@launch
            }

            if (localPush == null) {
                LoggerImpl.i(TAG, "No LocalPush Data")

                val result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.PushInvalidParamLocalPush,
                    "No LocalPush Data"
                )
                LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
                listener?.onRegisterLocalPush(result, null)

                return@launch
            }

            // The push is serialized with toJSON before LocalMessaging stores or schedules it.
            val localPushFormat = localPush.toJSON()
            LocalMessaging.registerLocalpush(localPushFormat)

            val result = ResultAPI()
            LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
            // On success the listener receives the same LocalPush object it passed in.
            listener?.onRegisterLocalPush(result, localPush)
        }
    }

    /**
     * unregisterLocalpush (Push)
     * @param noticeID unregister할 NoticeID
     */
    fun unregisterLocalPush(noticeID: Int) {
        // Only the age gate is checked before removal, not initialization. There is no listener,
        // so a gated call fails without telling the caller.
        scope.launch {
            LoggerImpl.i(TAG, "[unregisterLocalPush]")

            // Check Age Gate Rule
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(
                    TAG,
                    "[unregisterLocalPush] Push can't use because of age gate under 13 rule."
                )

                // for agegate for under 13
                return@launch
            }
            LocalMessaging.unRegisterLocalpush(noticeID)
        }
    }

    /**
     * unregisterLocalPushes (Push)
     * @param noticeIDs unregister할 NoticeID 목록
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>) {
        // Same gate and fire-and-forget behaviour as unregisterLocalPush, applied to a whole list
        // of notice IDs in one LocalMessaging call.
        scope.launch {
            LoggerImpl.i(TAG, "[unregisterLocalPushs]")

            // Check Age Gate Rule
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(
                    TAG,
                    "[unregisterLocalPushs] Push can't use because of age gate under 13 rule."
                )

                // for agegate for under 13
                return@launch
            }
            LocalMessaging.unregisterLocalPushes(noticeIDs)
        }
    }

    fun unregisterAllLocalPush() {
        // Removes every local push through LocalMessaging, again with only the age gate checked
        // and nothing reported back.
        scope.launch {
            LoggerImpl.i(TAG, "[unregisterAllLocalPush]")

            // Check Age Gate Rule
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(
                    TAG,
                    "[unregisterAllLocalPush] Push can't use because of age gate under 13 rule."
                )

                // for agegate for under 13
                return@launch
            }
            LocalMessaging.unRegisterAllLocalPush()
        }
    }

    /**
     * When the notice consent key is null or blank, agreement info is fetched through PushNetwork
     * and the callback runs from that reply. Otherwise the callback runs synchronously, before
     * migration returns.
     */
    private fun migration(hiveAccount: HiveLifecycle.HiveAccount?, callback: () -> Unit) {
        val isAgreeNotice = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE)

        if (isAgreeNotice.isNullOrBlank()) {
            LoggerImpl.i(TAG, "[getRemotePush] migration...")

            PushNetwork.agreementInfo(
                cachedAccount = hiveAccount,
                callback = { callback.invoke() }
            )
        } else {
            callback.invoke()
        }
    }

    /**
     * Returns only the FCM id, and may return null, unlike getRegisteredId, which returns an empty
     * string.
     */
    fun getRegistrationId(): String? {
        LoggerImpl.i(TAG, "[getRegistrationId]")

        return Property.INSTANCE.getValue(PushKeys.REGID_FCM)
    }


    /**
     * Any value other than 1 is stored as "0"; for example, setPush(2) disables push. The value is
     * set but not written out here.
     */
    fun setPush(push: Int) {
        LoggerImpl.i(TAG, "[setPush] set value : $push")

        if (push == 1) {
            Property.INSTANCE.setValue(PushKeys.USE_PUSH, "1")
        } else {
            Property.INSTANCE.setValue(PushKeys.USE_PUSH, "0")
        }
    }

    /**
     * getPush
     * @Notice 백그라운드 푸시 동의 옵션 값 반환
     * @Return 0 or 1 (Int)
     */
    fun getPush(): Int {
        // An unset key reads as 1. toInt would throw for a non-numeric stored value, but setPush
        // writes only "1" or "0".
        LoggerImpl.i(TAG, "[getPush]")
        var ret = Property.INSTANCE.getValue(PushKeys.USE_PUSH)

        if (ret.isNullOrEmpty()) {
            // 기본 옵션은 1
            ret = "1"
        }

        return ret.toInt()
    }

    /**
     * Same mapping as setPush: 1 stores "1", and any other number stores "0".
     */
    fun setSound(sound: Int) {
        LoggerImpl.i(TAG, "[setSound] set value : $sound")

        if (sound == 1) {
            Property.INSTANCE.setValue(PushKeys.USE_SOUND, "1")
        } else {
            Property.INSTANCE.setValue(PushKeys.USE_SOUND, "0")
        }
    }

    /**
     * getSound
     * @Notice sound 동의 옵션 값 반환
     * @Return 0 or 1 (Int)
     */
    fun getSound(): Int {
        // Same defaulting as getPush: missing or empty means 1.
        LoggerImpl.i(TAG, "[getSound]")
        var ret = Property.INSTANCE.getValue(PushKeys.USE_SOUND)

        if (ret.isNullOrEmpty()) {
            // 기본 옵션은 1
            ret = "1"
        }

        return ret.toInt()
    }

    /**
     * Same mapping as setPush, applied to the vibration key.
     */
    fun setVib(vib: Int) {
        LoggerImpl.i(TAG, "[setVib] set value : $vib")

        if (vib == 1) {
            Property.INSTANCE.setValue(PushKeys.USE_VIB, "1")
        } else {
            Property.INSTANCE.setValue(PushKeys.USE_VIB, "0")
        }
    }

    /**
     * getVib
     * @Notice 진동 동의 옵션 값 반환
     * @Return 0 or 1 (Int)
     */
    fun getVib(): Int {
        // Same defaulting as getPush: missing or empty means 1.
        LoggerImpl.i(TAG, "[getVib]")
        var ret = Property.INSTANCE.getValue(PushKeys.USE_VIB)

        if (ret.isNullOrEmpty()) {
            // 기본 옵션은 1
            ret = "1"
        }

        return ret.toInt()
    }

    /**
     * sendPushCallback
     * @Notice 푸시 콜백 설정하는 메소드
     * @Param pushCallback
     */
    fun sendPushCallback(pushCallback: PushCallback?) {
        // The callback goes straight to PushConfig and is not stored in c2sPushCallback.
        LoggerImpl.i(TAG, "[sendPushCallback]")
        PushConfig.sendReceivedPushWithCallback(pushCallback)
    }

    /**
     * Sets both foreground keys to the same value in one call. These are the same keys
     * setForegroundPush uses, but here nothing is written out.
     */
    fun setOperationOnRunning(isOn: Boolean) {
        LoggerImpl.i(TAG, "[setOperationOnRunning] set value : $isOn")

        if (isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    fun setOperationLocalPushOnRunning(isOn: Boolean) {
        LoggerImpl.i(TAG, "[setOperationLocalPushOnRunning] set value : $isOn")

        // Changes only the local key and leaves the remote foreground setting as it is.
        if (isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    fun setOperationRemotePushOnRunning(isOn: Boolean) {
        LoggerImpl.i(TAG, "[setOperationRemotePushOnRunning] set value : $isOn")

        // Changes only the remote key and leaves the local foreground setting as it is.
        if (isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
        }
    }

    fun getOperationLocalPushOnRunning(): Int {
        LoggerImpl.i(TAG, "[getOperationLocalPushOnRunning]")
        // A missing value maps to 1, which matches getForegroundPush's "true" default. "true" maps
        // to 1, and any other stored string, such as "false", maps to 0.
        val value = Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)
        if (value.isNullOrEmpty()) {
            // 기본 옵션은 1
            return 1
        }

        return if (value == "true") 1 else 0
    }

    fun getOperationRemotePushOnRunning(): Int {
        LoggerImpl.i(TAG, "[getOperationRemotePushOnRunning]")
        // Same mapping as the local getter: missing means 1, "true" means 1, and anything else
        // means 0.
        val value = Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING)
        if (value.isNullOrEmpty()) {
            // 기본 옵션은 1
            return 1
        }

        return if (value == "true") 1 else 0
    }

    fun setC2SPushCallback(pushCallback: PushCallback?) {
        LoggerImpl.i(TAG, "[setC2SPushCallback]")
        // Replaces any earlier callback. Passing null clears it.
        c2sPushCallback = pushCallback
    }
}
