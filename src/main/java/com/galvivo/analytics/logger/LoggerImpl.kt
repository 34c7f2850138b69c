package com.galvivo.analytics.logger

import com.prilerex.hivecore.Logger
import com.galvivo.Logger.HiveLogType

/**기존 Logger와 원격 서버에 로그 전송하는 기능이 추가된 custom logger*/
object LoggerImpl {
    private var onLoggerListener: Logger.OnLoggerListener? = null

    fun setLoggerListener(listener: (HiveLogType, String?, String) -> Unit) {
        // Only one wrapped listener is kept; the previous one is removed first, so calling this
        // twice never delivers each event twice.
        removeLoggerListener()
        onLoggerListener = object : Logger.OnLoggerListener {
            override fun onLogEvent(type: Logger.LogType, tag: String, message: String) {
                when (type) {
                    Logger.LogType.Verbose -> {
                        // Only a "T/" tag tells Trace apart from plain Verbose, so a caller's own
                        // tag that starts with "T/" is also reported as Trace.
                        if (tag.startsWith("T/")) {
                            listener(HiveLogType.Trace, tag, message)
                        } else {
                            listener(HiveLogType.Verbose, tag, message)
                        }
                    }
                    Logger.LogType.Debug -> {
                        listener(HiveLogType.Debug, tag, message)
                    }
                    Logger.LogType.Info -> {
                        listener(HiveLogType.Info, tag, message)
                    }
                    Logger.LogType.Warning -> {
                        listener(HiveLogType.Warning, tag, message)
                    }
                    Logger.LogType.Error -> {
                        listener(HiveLogType.Error, tag, message)
                    }
                    else  -> {}
                }

            }

        }
        Logger.addListener(onLoggerListener!!)
    }

    fun removeLoggerListener() {
        // Runs even when nothing is registered, passing null to Logger.removeListener.
        Logger.removeListener(onLoggerListener)
        onLoggerListener = null
    }

    /**verbose 로컬 전용*/
    fun vL(msg: String?) {
        vL(null, msg)
    }

    /**verbose 로컬 전용*/
    fun vL(tag: String?, msg: String?) {
        logBase(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    /**verbose 원격 전용*/
    fun vR(msg: String?) {
        vR(null, msg)
    }

    /**verbose 원격 전용*/
    fun vR(tag: String?, msg: String?) {
        logBase(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**verbose 로컬 + 원격*/
    fun v(msg: String?) {
        v(null, msg)
    }

    /**verbose 로컬 + 원격*/
    fun v(tag: String?, msg: String?) {
        logBase(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    /**debug 로컬 전용*/
    fun dL(msg: String?) {
        dL(null, msg)
    }

    /**debug 로컬 전용*/
    fun dL(tag: String?, msg: String?) {
        logBase(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    /**debug 원격 전용*/
    fun dR(msg: String?) {
        dR(null, msg)
    }

    /**debug 원격 전용*/
    fun dR(tag: String?, msg: String?) {
        logBase(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**debug 로컬 + 원격*/
    fun d(msg: String?) {
        d(null, msg)
    }

    /**debug 로컬 + 원격*/
    fun d(tag: String?, msg: String?) {
        logBase(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.Both, true)
    }


    /**info 로컬 전용*/
    fun iL(msg: String?) {
        iL(null, msg)
    }

    /**info 로컬 전용*/
    fun iL(tag: String?, msg: String?) {
        logBase(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    /**info 원격 전용*/
    fun iR(msg: String?) {
        iR(null, msg)
    }

    /**info 원격 전용*/
    fun iR(tag: String?, msg: String?) {
        logBase(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**info 로컬 + 원격*/
    fun i(msg: String?) {
        i(null, msg)
    }

    /**info 로컬 + 원격*/
    fun i(tag: String?, msg: String?) {
        logBase(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.Both, true)
    }


    /**warning 로컬 전용*/
    fun wL(msg: String?) {
        wL(null, msg)
    }

    /**warning 로컬 전용*/
    fun wL(tag: String?, msg: String?) {
        logBase(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    /**warning 원격 전용*/
    fun wR(msg: String?) {
        wR(null, msg)
    }

    /**warning 원격 전용*/
    fun wR(tag: String?, msg: String?) {
        logBase(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**warning 로컬 + 원격*/
    fun w(msg: String?) {
        w(null, msg)
    }

    /**warning 로컬 + 원격*/
    fun w(tag: String?, msg: String?) {
        logBase(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.Both, true)
    }


    /**error 로컬 전용*/
    fun eL(msg: String?) {
        eL(null, msg)
    }

    /**error 로컬 전용*/
    fun eL(tag: String?, msg: String?) {
        logBase(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    /**error 원격 전용*/
    fun eR(msg: String?) {
        eR(null, msg)
    }

    /**error 원격 전용*/
    fun eR(tag: String?, msg: String?) {
        logBase(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**error 로컬 + 원격*/
    fun e(msg: String?) {
        e(null, msg)
    }

    /**error 로컬 + 원격*/
    fun e(tag: String?, msg: String?) {
        logBase(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    /**SDK 내부에서 호출되는 모든 api 와 관련된 로깅*/
    fun apiCalledLog(tag: String?, params: String?): String? {
        // Depth 2 skips this method and getCallMethodName itself in the new Throwable's trace, so
        // the name is that of the method that called apiCalledLog, for example
        // "LoginApi.signIn()". Calling this through another helper shifts the frame and names the
        // helper instead.
        val methodName = getCallMethodName(2)
        val message = String.format("\n[API_CALL] === %s ===\n%s\n\n", methodName, params)
        // API trace lines always go to both local and remote output at Trace level.
        logBase(HiveLogType.Trace, tag, message, HiveLogOutputTargetType.Both, true)
        return methodName
    }

    /**SDK 내부에서 호출되는 모든 api 의 결과와 관련된 로깅*/
    fun apiReturnLog(tag: String?, result: String?): String? {
        val methodName = getCallMethodName(2)
        val message = String.format("\n[API_RET] === %s ===\n%s\n\n", methodName, result)
        logBase(HiveLogType.Trace, tag, message, HiveLogOutputTargetType.Both, true)
        return methodName
    }

    /**SDK 내부에서 호출되는 모든 api callback 결과와 관련된 로깅*/
    fun apiCallbackLog(tag: String?, apiName: String, result: String) {
        val message = String.format("\n[API_CB] === %s ===\n%s\n\n", apiName, result)
        logBase(HiveLogType.Trace, tag, message, HiveLogOutputTargetType.Both, true)
    }

    /**로그를 호출한 함수의 이름*/
    @JvmStatic
    fun getCallMethodName(deep: Int): String {
        val stackTrace = Throwable().fillInStackTrace().stackTrace
        // A trace shorter than deep + 1 frames has no frame at index deep, so a fixed placeholder
        // is returned instead of throwing.
        if (stackTrace.size < deep + 1) {
            return "unknown.unknown()"
        }
        val path = stackTrace[deep].className
        // Keeps only the simple class name: "com.a.B" becomes "B"; a name with no dot stays whole
        // because lastIndexOf gives -1.
        val className = path.substring(path.lastIndexOf('.') + 1)
        val methodName = stackTrace[deep].methodName
        return "$className.$methodName()"
    }

    /**로그를 호출한 위치 정보 (스택 프레임의 파일과 라인 넘버)*/
    fun getCallSourceInfo(): String {
        var srcInfo = " [unknown]"
        val stackTrace = Throwable().fillInStackTrace().stackTrace
        // The first frame whose class is neither com.galvivo.Logger nor this object is taken as the
        // caller, so every wrapper layer inside those two classes is skipped. A frame from a
        // lambda or nested class of LoggerImpl has a different class name and is not skipped.
        val elem = stackTrace.find {
            com.galvivo.Logger::class.java.name != it.className && LoggerImpl::class.java.name != it.className
        }
        if (elem != null) {
            // The "\r at" prefix and trailing newline are appended to every message, so both local
            // and remote output carry the caller's frame.
            srcInfo = "\r at $elem\n"
        }
        return srcInfo
    }

    /**Logger 를 기반으로 원격 전송 기능이 추가된 기본 로깅 함수*/
    fun logBase(
        type: HiveLogType,
        tag: String?,
        message: String?,
        targetType: HiveLogOutputTargetType,
        isSdkLog: Boolean
    ) {
        // A null, empty or blank tag is replaced by "Hive", so the tag sent onward is never empty.
        val newTag = tag?.takeIf { it.isNotBlank() } ?: "Hive"
        // A null message is logged as the text "(null)" and is never skipped.
        val newMessage = "${message ?: "(null)"}${getCallSourceInfo()}"
        // Both sends to the local Logger and then to RemoteLoggerV2 with the same tag and message.
        if (targetType == HiveLogOutputTargetType.LocalOnly || targetType == HiveLogOutputTargetType.Both) {
            when (type) {
                HiveLogType.Verbose -> {
                    Logger.v(newTag, newMessage)
                }
                HiveLogType.Debug -> {
                    Logger.d(newTag, newMessage)
                }
                HiveLogType.Info -> {
                    Logger.i(newTag, newMessage)
                }
                HiveLogType.Warning -> {
                    Logger.w(newTag, newMessage)
                }
                HiveLogType.Error -> {
                    Logger.e(newTag, newMessage)
                }
                HiveLogType.Trace -> {
                    // Trace goes out as Verbose with a "T/" prefix on the tag; the listener maps
                    // Verbose tags that start with "T/" back to Trace, so the prefix must stay in
                    // step with the check there.
                    Logger.v("T/$newTag", newMessage)
                }
                else -> {}
            }
        }
        if (targetType == HiveLogOutputTargetType.RemoteOnly || targetType == HiveLogOutputTargetType.Both) {
            // The remote side gets type.value rather than the enum, and the tag without the "T/"
            // prefix added for local Trace output.
            RemoteLoggerV2.log(type.value, newTag, newMessage, isSdkLog)
        }
    }

    /** 원격 서버와 로컬로 로그를 동시에 전송할지를 구분하는 enum*/
    enum class HiveLogOutputTargetType(val value: String) {
        LocalOnly("LocalOnly"),
        RemoteOnly("RemoteOnly"),
        Both("Both")
    }

}
