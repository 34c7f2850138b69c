package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Creates the signed-in player's device-management user (phone number when sent) with the device `device_key` as its first device. */
class DeviceSetUser : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.deviceSetUser

    lateinit var response: DeviceSetUserResponse
        private set

    /**
     * Nothing beyond the common result fields is read from the answer.
     */
    class DeviceSetUserResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    override fun toResponse(coreResponse: Response) {
        response = DeviceSetUserResponse(coreResponse)
    }
}
