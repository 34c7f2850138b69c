package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Changes the signed-in player's device-management user: the phone number when sent, and the name of the device `device_key`. */
class DeviceModifyUser : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.deviceModifyUser

    lateinit var response: DeviceModifyUserResponse
        private set

    /**
     * Reads only result_code and result_msg. A caller checks isSuccess.
     */
    class DeviceModifyUserResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    override fun toResponse(coreResponse: Response) {
        response = DeviceModifyUserResponse(coreResponse)
    }
}
