/*
 * Device-removal call sent to UrlManager.AuthV4.deviceDelete; its answer is read for the common
 * result fields only.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Removes the device `device_key` from the signed-in player's device list. */
class DeviceDelete : AuthV4Request() {
    override val url: String get() = UrlManager.AuthV4.deviceDelete

    /**
     * Set only by toResponse, so reading it before the request completes throws.
     */
    lateinit var response: DeviceDeleteResponse
        private set

    class DeviceDeleteResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    override fun toResponse(coreResponse: Response) {
        response = DeviceDeleteResponse(coreResponse)
    }
}
