package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Adds a device (its key, OS, model and name) to the signed-in player's device-management user; the `signature` is one the server issued to the player. */
class DeviceAdd : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.deviceAdd

    lateinit var response: DeviceAddResponse
        private set

    /**
     * Carries no fields of its own. Only result_code and result_msg are read from the answer.
     */
    class DeviceAddResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    override fun toResponse(coreResponse: Response) {
        response = DeviceAddResponse(coreResponse)
    }
}
