package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * The signed-in player's device-management user: `data.has_user`, `data.device_list` (objects with `device_key`,
 * `os`, `device_model`, `device_name`, `add_date`), the masked `data.phone_number`, `data.max_device_count` and a
 * `data.signature` the server issues to the player for the calls that take one.
 */
class DeviceGet : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.deviceGet

    lateinit var response: DeviceGetResponse
        private set

    class DeviceGetResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * A missing data object is read as an empty one. Every field below then falls back to
         * false, an empty list, empty strings or 0.
         */
        private val data: JSONObject = contentJSONObject.optJSONObject("data") ?: JSONObject()

        /** False until the player has agreed to device management and a user was set. */
        val hasUser: Boolean = data.optBoolean("has_user")
        /**
         * Entries that are not objects are dropped, so positions may not match the server's array.
         */
        val deviceList: List<JSONObject> = data.optJSONArray("device_list")?.let { list ->
            (0 until list.length()).mapNotNull { list.optJSONObject(it) }
        } ?: emptyList()
        /** The user's phone number with most digits hidden (empty when none was given). */
        val phoneNumber: String = data.optString("phone_number")
        val maxDeviceCount: Int = data.optInt("max_device_count")
        /**
         * Empty when absent, so test it before passing it to a call.
         */
        val signature: String = data.optString("signature")
    }

    override fun toResponse(coreResponse: Response) {
        response = DeviceGetResponse(coreResponse)
    }
}
