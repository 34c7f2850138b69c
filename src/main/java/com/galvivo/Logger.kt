package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl

/** The game's entry for the SDK's log: a listener gets every SDK log line with its level. */
object Logger {
    /**
     * [value] is the level's one-letter code, for example "W" for Warning.
     */
    enum class HiveLogType(val value: String) {
        Verbose("V"),
        Debug("D"),
        Info("I"),
        Warning("W"),
        Error("E"),
        Trace("T"),
    }

    fun interface LogListener {
        fun onLogEvent(type: HiveLogType, tag: String?, message: String)
    }

    fun setLogListener(listener: LogListener) {
        // The game's listener is wrapped so it gets the SDK's level, tag and message unchanged;
        // the tag may be null.
        LoggerImpl.setLoggerListener { type, tag, message -> listener.onLogEvent(type, tag, message) }
    }

    fun removeLogListener() {
        LoggerImpl.removeLoggerListener()
    }

    fun log(message: String) {
        // Game lines are logged at Info under the tag "GameLog", to both output targets.
        LoggerImpl.logBase(HiveLogType.Info, "GameLog", message, LoggerImpl.HiveLogOutputTargetType.Both, false)
    }
}
