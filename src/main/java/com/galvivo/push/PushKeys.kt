package com.galvivo.push

/** The keys under which Push keeps its settings in the SDK's store (base Property). */
object PushKeys {
    /**
     * Device tokens, one per remote service; BaseRemotePush picks one by type.
     */
    const val REGID_FCM = "push.regid_fcm"
    const val REGID_AMAZON = "push.regid_amazon"
    /**
     * Stored as strings. Push, sound and vibration are off only when the value is "0".
     */
    const val USE_PUSH = "push.use_push"
    const val USE_SOUND = "push.use_sound"
    const val USE_VIB = "push.use_vib"
    const val IS_AGREE_NOTICE = "push.is_agree_notice"
    const val IS_AGREE_NIGHT = "push.is_agree_night"
    const val IS_LOCAL_ENABLED_ON_RUNNING = "push.is_local_enabled_on_running"
    const val IS_REMOTE_ENABLED_ON_RUNNING = "push.is_remote_enabled_on_running"
}
