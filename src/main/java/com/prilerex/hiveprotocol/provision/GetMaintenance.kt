package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** The game's maintenance notices now (`maintenance`, empty when the game is open), for the device's `did`. */
class GetMaintenance : Provision() {
    override val url: String get() = UrlManager.Provision.getMaintenance

    lateinit var response: ProvisionMaintenanceResponse
        private set

    override fun toResponse(coreResponse: Response) {
        // maintenanceInfoJSONArray is null when the array is missing, which callers must tell
        // apart from an empty one.
        response = ProvisionMaintenanceResponse(coreResponse)
    }
}
