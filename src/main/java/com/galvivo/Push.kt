package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.push.PushImpl
import java.io.Serializable
import org.json.JSONObject

/**
 * The public entry point of Push. Each call writes a "called" log, hands the work to PushImpl and then writes a
 * "return" log; results arrive through the listeners.
 */
public object Push {
    /**
     * This is "Push", the object's simple name, and it tags every called and return log below.
     */
    val TAG: String = Push::class.java.simpleName

    /**
     * 리모트 푸시 수신 동의 상태를 조회하는 API
     *
     * @param listener 결과 리턴을 받을 리스너
     */
    fun getRemotePush(listener: RemotePushListener?) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        PushImpl.getRemotePush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 리모트 푸시 수신 동의 상태를 설정하는 API
     *
     * @param remotePush 수신 동의 상태
     * @param listener   결과 리턴을 받을 리스너
     */
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener?) {
        LoggerImpl.apiCalledLog(TAG, "remotePush = $remotePush, listener = $listener")
        // A null remotePush or listener is passed on to PushImpl as is; this entry checks neither.
        PushImpl.setRemotePush(remotePush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 앱 실행 중 푸시 표시 설정을 조회하는 API
     */
    fun getForegroundPush(listener: PushSettingListener?) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        PushImpl.getForegroundPush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 앱 실행 중 푸시 표시 설정을 바꾸는 API
     */
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener?) {
        LoggerImpl.apiCalledLog(TAG, "pushSetting = $pushSetting, listener = $listener")
        // pushSetting is non-null here, unlike the other setters' models.
        PushImpl.setForegroundPush(pushSetting, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로컬 푸시를 등록하는 API
     */
    fun registerLocalPush(localPush: LocalPush?, listener: LocalPushListener?) {
        LoggerImpl.apiCalledLog(TAG, "localPush = $localPush, listener = $listener")
        // The noticeId set in localPush is the id that unregisterLocalPush takes later.
        PushImpl.registerLocalPush(localPush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로컬 푸시 하나를 해제하는 API
     */
    fun unregisterLocalPush(noticeId: Int) {
        // noticeId is the LocalPush.noticeId given when the push was registered.
        LoggerImpl.apiCalledLog(TAG, "noticeId = $noticeId")
        PushImpl.unregisterLocalPush(noticeId)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 여러 로컬 푸시를 해제하는 API
     */
    fun unregisterLocalPushes(noticeIds: ArrayList<Int>) {
        LoggerImpl.apiCalledLog(TAG, "noticeIds = $noticeIds")
        // The whole list is logged, so a long list makes a long log line.
        PushImpl.unregisterLocalPushes(noticeIds)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 등록된 모든 로컬 푸시를 해제하는 API
     */
    fun unregisterAllLocalPush() {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.unregisterAllLocalPush()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /** Legacy option: whether pushes are shown at all (1) or not (0). */
    fun setPush(push: Int) {
        LoggerImpl.apiCalledLog(TAG, "push = $push")
        // The option takes 1 or 0; other values are passed on unchecked.
        PushImpl.setPush(push)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getPush(): Int {
        LoggerImpl.apiCalledLog(TAG, "")
        // The value is kept so it can be logged before it is returned.
        val result = PushImpl.getPush()
        LoggerImpl.apiReturnLog(TAG, "getPush : $result")
        return result
    }

    /** Legacy option: whether a shown push plays the default sound (1) or not (0). */
    fun setSound(sound: Int) {
        LoggerImpl.apiCalledLog(TAG, "sound = $sound")
        PushImpl.setSound(sound)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getSound(): Int {
        LoggerImpl.apiCalledLog(TAG, "")
        val result = PushImpl.getSound()
        LoggerImpl.apiReturnLog(TAG, "getSound : $result")
        return result
    }

    /** Legacy option: whether a shown push vibrates (1) or not (0). */
    fun setVib(vib: Int) {
        LoggerImpl.apiCalledLog(TAG, "vib = $vib")
        PushImpl.setVib(vib)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getVib(): Int {
        LoggerImpl.apiCalledLog(TAG, "")
        val result = PushImpl.getVib()
        LoggerImpl.apiReturnLog(TAG, "getVib : $result")
        return result
    }

    /**
     * 리모트 푸시 수신 동의 상태
     */
    class RemotePush(var isAgreeNotice: Boolean, var isAgreeNight: Boolean) : DataModel(), Serializable {
        /**
         * Both flags go to the log, so the log shows the whole agreement state.
         */
        override fun toString(): String = "RemotePush { isAgreeNotice: $isAgreeNotice, isAgreeNight: $isAgreeNight }"
    }

    /**
     * 앱 실행 중 푸시 표시 설정: 리모트 푸시, 로컬 푸시 순서
     */
    class PushSetting(var isRemotePushEnabledWhileRunning: Boolean, var isLocalPushEnabledWhileRunning: Boolean) :
        DataModel(), Serializable {
        override fun toString(): String =
            "PushSetting { isRemotePushEnabledWhileRunning: $isRemotePushEnabledWhileRunning, " +
                    "isLocalPushEnabledWhileRunning: $isLocalPushEnabledWhileRunning }"
    }

    /**
     * 로컬 푸시: [after] 초 뒤에 [title], [msg]로 표시되며 [noticeId]로 해제한다.
     */
    class LocalPush(var noticeId: Int, var title: String, var msg: String, var after: Long) : DataModel(), Serializable {
        /**
         * The keys repeat the field names, and after stays a Long of seconds. For example,
         * LocalPush(7, "Hi", "Come back", 3600) gives noticeId 7, title "Hi", msg "Come back" and
         * after 3600.
         */
        fun toJSON(): JSONObject = JSONObject()
            .put("noticeId", noticeId)
            .put("title", title)
            .put("msg", msg)
            .put("after", after)

        /**
         * The log shows the same JSON that toJSON builds.
         */
        override fun toString(): String = "LocalPush ${toJSON()}"
    }

    /**
     * Push.getRemotePush / setRemotePush를 위한 리스너
     */
    interface RemotePushListener {
        fun onPushToken(result: ResultAPI, remotePush: RemotePush?)
    }

    /**
     * Push.getForegroundPush / setForegroundPush를 위한 리스너
     */
    interface PushSettingListener {
        fun onPushSetting(result: ResultAPI, setting: PushSetting?)
    }

    /**
     * Push.registerLocalPush를 위한 리스너
     */
    interface LocalPushListener {
        fun onRegisterLocalPush(result: ResultAPI, localPush: LocalPush?)
    }
}
