package com.galvivo.analytics.logger

import com.galvivo.analytics.AnalyticsImpl
import org.json.JSONObject

/**
 * Sends the SDK's log lines to the analytics server while remote logging is on (the server turns it on for a
 * player); while it is off nothing leaves the device.
 */
object RemoteLoggerV2 {
    /**
     * Off by default, so no log line leaves the device until it is turned on.
     */
    var isEnableRemoteLogging: Boolean = false

    fun log(type: String, tag: String, message: String, isSdkLog: Boolean) {
        // The flag is checked on each line, so lines logged while it is off are dropped, not kept
        // for later.
        if (!isEnableRemoteLogging) return
        // Lines go through the analytics queue, so its send and queue limits apply, and the oldest
        // lines can be dropped.
        AnalyticsImpl.sendAnalyticsLog(JSONObject().apply {
            put("category", "hive_remote_log")
            put("logType", type)
            put("tag", tag)
            put("message", message)
            put("isSdkLog", isSdkLog)
        })
    }
}
