package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Deletes the signed-in player's device-management user (its phone number and device list); the `signature` is one the server issued to the player. */
class DeviceDeleteUser : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.deviceDeleteUser

    lateinit var response: DeviceDeleteUserResponse
        private set

    /**
     * Has no fields of its own. isSuccess tells whether the user was deleted.
     */
    class DeviceDeleteUserResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    override fun toResponse(coreResponse: Response) {
        response = DeviceDeleteUserResponse(coreResponse)
    }
}
