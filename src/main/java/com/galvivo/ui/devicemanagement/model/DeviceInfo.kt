/*
 * Holds one registered device read from a JSON object, with identity decided by deviceKey alone
 * and ordering by addDate.
 */
package com.galvivo.ui.devicemanagement.model

import org.json.JSONException
import org.json.JSONObject

data class DeviceInfo constructor(val deviceKey: String,
                                           val os: String,
                                           val deviceModel: String,
                                           val deviceName: String,
                                           var addDate: String) : Comparable<DeviceInfo>{

    /**
     * optString returns an empty string for a missing key, so a partial object still builds a
     * DeviceInfo.
     */
    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this(
        jsonObject.optString("device_key"),
        jsonObject.optString("os"),
        jsonObject.optString("device_model"),
        jsonObject.optString("device_name"),
        jsonObject.optString("add_date")
    )

    /**
     * Two entries with the same deviceKey are equal even if their name, model or date differ, and
     * hashCode follows the same rule.
     */
    override operator fun equals(other: Any?) : Boolean {
        return if (other is DeviceInfo) {
            deviceKey == other.deviceKey
        } else false
    }

    override fun hashCode(): Int {
        return deviceKey.hashCode()
    }

    /**
     * This is a plain character-by-character string comparison of addDate, with no parsing into a
     * time.
     */
    override fun compareTo(other: DeviceInfo): Int {
        return addDate.compareTo(other.addDate)
    }
}
